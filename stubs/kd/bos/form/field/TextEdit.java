// Stand-in for the host platform's class kd.bos.form.field.TextEdit.
package kd.bos.form.field;

/**
 * The edit control of a text field.
 */
public class TextEdit extends FieldEdit {
}
