/*
 * Writes one imported value into a field of an entity row through the context's data model, after
 * a field-permission check. A caller binds the context and property, calls beginParseValue to bind
 * the row mapper, then setValue per value, and endParseValue at the end, which does nothing here.
 * Blank input is skipped when adding and clears the field when modifying. Fields barred by the
 * merged control rules get a row error, and business exceptions from the model become row errors
 * instead of aborting the import.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;

public class ApiPropConverter implements IApiPropConverter {
	private ApiPropConvertContext context;
	private IDataEntityProperty prop;
	protected RowMapper rowMapper;

	public ApiPropConvertContext getContext() {
		return this.context;
	}

	public void setContext(ApiPropConvertContext context) {
		this.context = context;
	}

	public RowMapper getRowMapper() {
		return this.rowMapper;
	}

	public void setRowMapper(RowMapper rowMapper) {
		this.rowMapper = rowMapper;
	}

	public IDataEntityProperty getProp() {
		return this.prop;
	}

	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	/**
	 * The cast assumes the bound property implements IFieldHandle.
	 */
	public IFieldHandle getFieldHandle() {
		return (IFieldHandle) getProp();
	}

	/**
	 * Simple properties use the SimpleProp order; subclasses return other ApiPropConvertSeq
	 * values.
	 */
	public int getConvertSeq() {
		return ApiPropConvertSeq.SimpleProp.getValue();
	}

	/**
	 * Only stores the row mapper for later calls; the value is not read here.
	 */
	public void beginParseValue(RowMapper rowMapper, Object value) {
		this.rowMapper = rowMapper;
	}

	public void endParseValue() {
	}

	public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		Object fldValue = value;
		// Blank input does nothing in add mode; in modify mode it becomes null so the field is
		// cleared.
		if (StringUtils.isBlank(value)) {
			if (!getContext().isModify()) {
				return;
			}
			fldValue = null;
		}
		// The permission check runs after blank handling, so blank input in add mode returns
		// before any check.
		if (!hasFieldWriteControl()) {
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(),
					String.format(ResManager.loadKDString("“%s”无字段导入权限。", "ApiPropConverter_0", "bos-import", new Object[0]),
							new Object[] { getProp().getDisplayName().toString() }));
			return;
		}
		execSetValue(rowMapper, activeRow, fldValue);
	}

	/**
	 * A KDBizException is logged against the row's Excel index and the import goes on; any other
	 * exception propagates.
	 */
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		try {
			getContext().getModel().setFieldValueForWebApi(getProp(), activeRow, value,
					getContext().isCheckImportable());
		} catch (Exception e) {
			if ((e instanceof KDBizException)) {
				getContext().addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns null when the context has no rules, which callers treat as no restriction. With no
	 * org (null or 0) every DTO's rule is merged; otherwise only DTOs whose main org equals orgId,
	 * or that include sub-orgs listing orgId. Example: orgId 100, A main 100, B main 200 with
	 * sub-orgs {100}, C main 300 gives A plus B.
	 */
	private FieldControlRule getFieldControl(Long orgId) {
		FieldControlRules fieldControlRules = this.context.getFieldControlRules();
		if (fieldControlRules == null) {
			return null;
		}
		// Empty collections are filled first so the addAll merges below never hit a null
		// collection.
		FieldControlRule fieldControlRule = new FieldControlRule();
		fieldControlRule.setCanNotReadRuleFields(new ArrayList());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList());
		fieldControlRule.setCanNotReadFields(new HashSet());
		fieldControlRule.setCanNotWriteFields(new HashSet());
		if ((orgId == null) || (orgId.longValue() == 0L)) {
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule temp = listField.getFieldControlRule();
				if (temp != null) {
					fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
					fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
					fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
					fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
				}
			}
		} else {
			for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
				if ((Objects.equals(listField.getMainOrgId(), orgId))
						|| ((listField.getIncludeSubOrg()) && (listField.getSubOrgId().contains(orgId)))) {
					FieldControlRule temp = listField.getFieldControlRule();
					if (temp != null) {
						fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
						fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
						fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
						fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
					}
				}
			}
		}
		return fieldControlRule;
	}

	/**
	 * A field is writable only if its name is in neither the can-not-write nor the can-not-read
	 * set; the rule-field lists are not consulted.
	 */
	protected boolean hasFieldWriteControl() {
		IDataEntityProperty fieldProp = getProp();
		if (fieldProp == null) {
			return true;
		}
		Long mainOrgId = this.context.getMainOrgId();
		FieldControlRule fieldControlRule = getFieldControl(mainOrgId);
		if (fieldControlRule == null) {
			return true;
		}
		String fieldName = fieldProp.getName();

		return (!fieldControlRule.getCanNotWriteFields().contains(fieldName))
				&& (!fieldControlRule.getCanNotReadFields().contains(fieldName));
	}
}
