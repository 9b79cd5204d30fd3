package kd.bos.form.operate.imptapi;

/**
 * Converter of a field that references the master record of base data. It is looked up, checked
 * and set like other base data.
 */
class ApiMasterPropConverter extends ApiBasedataPropConverter {
}
