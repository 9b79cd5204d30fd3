// Stand-in for the host platform's class kd.bos.form.field.MulComboEdit.
package kd.bos.form.field;

/**
 * The edit control of a multi-select combo field.
 */
public class MulComboEdit extends ComboEdit {
}
