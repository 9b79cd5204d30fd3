// Stand-in for the host platform's class kd.bos.metadata.form.control.EntryFieldAp.
package kd.bos.metadata.form.control;

/**
 * The layout of a field in an entry grid column.
 */
public class EntryFieldAp extends FieldAp {
}
