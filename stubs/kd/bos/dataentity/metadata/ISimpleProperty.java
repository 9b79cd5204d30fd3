// Stand-in for the host platform's class kd.bos.dataentity.metadata.ISimpleProperty.
package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value (text, number, date ...).
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
