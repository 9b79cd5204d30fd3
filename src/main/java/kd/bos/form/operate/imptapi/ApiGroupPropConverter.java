package kd.bos.form.operate.imptapi;

/**
 * Converter of a group field. A group is base data and is looked up, checked and set like other
 * base data.
 */
class ApiGroupPropConverter extends ApiBasedataPropConverter {
}
