// Stand-in for the host platform's class kd.bos.dataentity.metadata.IComplexProperty.
package kd.bos.dataentity.metadata;

/**
 * A property holding one referenced data entity.
 */
public interface IComplexProperty extends IDataEntityProperty {
}
