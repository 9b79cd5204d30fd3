package kd.bos.form.operate.imptapi;

/**
 * Converter of an organisation field. Organisations are not assigned to a use organisation, so
 * they are looked up without one (org id 0), and before other base data.
 */
class ApiOrgPropConverter extends ApiBasedataPropConverter {

	@Override
	public int getConvertSeq() {
		return ApiPropConvertSeq.OrgProp.getValue();
	}

	@Override
	public Long getUseOrgId(RowMapper row) {
		// The same for every row; the row is not read.
		return 0L;
	}
}
