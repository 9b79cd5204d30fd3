// Stand-in for the host platform's class kd.bos.entity.property.ITreeEntryProp.
package kd.bos.entity.property;

/**
 * Marks the entry property of a tree entry, whose rows point to their parent row by "pid".
 */
public interface ITreeEntryProp {
}
