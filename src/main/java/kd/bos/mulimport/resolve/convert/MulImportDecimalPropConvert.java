/*
 * Converts a spreadsheet cell into a decimal field value through three checks in order. First it
 * obtains a BigDecimal, taking the cell's parsed number and falling back to the cell text. Then it
 * checks the field's min/max bounds, and finally the integer digits and decimal places. Each
 * failing check records an error through addErrorInfo and returns, leaving the field unset. For
 * amount and quantity fields the allowed decimal places come from a basedata record named by the
 * field's control property. That record is read from the same row, a containing entry row, or the
 * header.
 */
package kd.bos.mulimport.resolve.convert;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulImportConvertData;

import org.apache.commons.collections4.CollectionUtils;

public class MulImportDecimalPropConvert extends MulImportPropConvert {

    private static final Log log = LogFactory.getLog(MulImportDecimalPropConvert.class);

    public MulImportDecimalPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		// Blank text leaves the field untouched and reports no error.
		if(StringUtils.isBlank(value)){
			return;
		}

		// 优先使用单元格解析出的数值，没有时再按文本转换
		BigDecimal numberValue = getCellData().getNumberValue();
		if (numberValue == null) {
            try {
                // Text such as "1,234" or "abc" makes the constructor throw; the exception is
                // logged, a format error is reported against the column, and conversion stops.
                numberValue = new BigDecimal(value);
            } catch (Exception e) {
                log.error(e);
                addErrorInfo(String.format(
                        ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的格式要求。", "MulImportDecimalPropConvert_0", "bos-import"),
                        getPropColMapping().getColName(), value, getProperty().getDisplayName().getLocaleValue()));
                return;
            }
        }

		if(! checkScope(numberValue)){
			addErrorInfo(String.format(
					ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”数值范围为“%4$s”的要求。", "MulImportDecimalPropConvert_1", "bos-import"),
					getPropColMapping().getColName(), value,getProperty().getDisplayName().getLocaleValue(),getProperty().getDataScope()));
			return;
		}

        // Only numberValue from above is stored; the rescaled copy inside convertPrecision is
        // local, so 1.5 is stored at scale 1 even when the field allows 2.
        if (convertPrecision(numberValue, data)) {
            getProperty().setValue(data, numberValue);
        }
    }

	/**
	 * A null min or max leaves that side open; the incl flags decide whether the bound itself
	 * passes, so with min 0, value 0 passes only when isInclMin() is true.
	 */
	private boolean checkScope(BigDecimal numberValue) {
		DecimalProp property = getProperty();
		if (property.getMin() != null) {
			if (property.isInclMin()) {
				if (numberValue.compareTo(property.getMin()) < 0) {
					return false;
				}
			} else {
				if (numberValue.compareTo(property.getMin()) <= 0) {
					return false;
				}
			}
		}
		if (property.getMax() != null) {
			if (property.isInclMax()) {
				return numberValue.compareTo(property.getMax()) <= 0;
			}
			return numberValue.compareTo(property.getMax()) < 0;
		}
		return true;
	}

    private boolean convertPrecision(BigDecimal value, DynamicObject data) {
        DecimalProp property = getProperty();
        // Integer digits are the BigDecimal's precision minus scale: 12345.6 has precision 6 and
        // scale 1, giving 5, which fails a field with precision 10 and scale 6 (4 allowed). Plain
        // zero is exempt because it counts as one integer digit, which would fail a field whose
        // precision equals its scale.
        if (value.precision() - value.scale() > (property.getPrecision() - property.getScale())
            && !value.equals(BigDecimal.valueOf(0)) ) {
            addErrorInfo(String.format(
                    ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”整数部分不能大于%4$s位，小数部分不能大于%5$s位的要求。", "MulImportDecimalPropConvert_2", "bos-import"),
                    getPropColMapping().getColName(), value, getProperty().getDisplayName().getLocaleValue(), property.getPrecision() - property.getScale(), property.getScale()));
            return false;
        }

        // 处理精度是另外一个属性的值
        int scale = property.getScale();
        String controlPropName = property.getControlPropName();
        // Amount and quantity fields take their decimal places from the control basedata record; a
        // blank, unfound or non-basedata control property, or a value that is not a DynamicObject,
        // keeps the field's own scale.
        if (isControlField()) {
            // 只有数量和货币才有精度问题
            if (StringUtils.isNotBlank(controlPropName)) {
                IDataEntityProperty controlProp = getControlProp(controlPropName);
                if (controlProp instanceof BasedataProp) {
                    Object controlPropValue = getControlPropData(controlProp, data);
                    if (controlPropValue instanceof DynamicObject) {
                        scale = ((DynamicObject)controlPropValue).getInt(getPrecisionPropName());
                    }
                }
            }
        }

        // A scale mismatch passes only if rescaling loses nothing: with scale 2, 1.5 becomes 1.50
        // and compareTo reports equal, while 1.234 rounds to 1.23 and is rejected. compareTo is
        // used because equals treats 1.5 and 1.50 as different.
        if (value.scale() != scale) {
            BigDecimal oldValue = new BigDecimal(value.toString());
            value = value.setScale(scale, property.getRoundingMode());
            if (oldValue.compareTo(value) != 0) {
                addErrorInfo(String.format(
                        ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”整数部分不能大于%4$s位，小数部分不能大于%5$s位的要求。", "MulImportDecimalPropConvert_2", "bos-import"),
                        getPropColMapping().getColName(), value, getProperty().getDisplayName().getLocaleValue(), property.getPrecision() - property.getScale() + scale, scale));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the field's own entity type, then its parent, then the grandparent, and stops at the
     * first hit; returns null if none of the three has the name.
     */
    private IDataEntityProperty getControlProp(String controlPropName) {
        // 先在当前实体上取，取不到再依次到上级实体上取
        IDataEntityType entityType = getProperty().getParent();
        IDataEntityProperty controlProp = entityType.getProperties().get(controlPropName);
        if (controlProp == null && entityType.getParent() != null) {
            entityType = entityType.getParent();
            controlProp = entityType.getProperties().get(controlPropName);
        }
        if (controlProp == null && entityType.getParent() != null) {
            entityType = entityType.getParent();
            controlProp = entityType.getProperties().get(controlPropName);
        }
        return controlProp;
    }

    /**
     * Returns the control value for data. It reads from data itself when data's type has the
     * property or the control property belongs to a subentry. For an entry-level property it reads
     * from the converted entry row whose child collection, named after data's type, contains data.
     * In every other case it reads from the header of the converted package.
     */
    private Object getControlPropData(IDataEntityProperty controlProp, DynamicObject data) {
        IDataEntityProperty property = data.getDynamicObjectType().getProperties().get(controlProp.getName());
        if (property != null) {
            return controlProp.getValueFast(data);
        }

        IDataEntityType controlEntity = controlProp.getParent();
        String curDataEntity = data.getDynamicObjectType().getName();
        if (controlEntity instanceof SubEntryType) {
            return controlProp.getValueFast(data);
        }

        if (controlEntity instanceof EntryType) {
            Map<String, Map<String, MulImportConvertData>> entryContactData = getConvertedData().getEntryContactData();
            // 控制属性实体的转换值
            Map<String, MulImportConvertData> convertDataMap = entryContactData.get(controlEntity.getName());
            // 寻找包含当前数据的分录
            for (MulImportConvertData entryDatum : convertDataMap.values()) {
                DynamicObject entryData = entryDatum.getData();
                // 当前实体不在该分录下时跳过
                if (entryData.getDynamicObjectType().getProperties().get(curDataEntity) == null) {
                    continue;
                }
                DynamicObjectCollection dynamicObjectCollection = entryData.getDynamicObjectCollection(curDataEntity);
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)
                        && dynamicObjectCollection.contains(data)) {
                    return controlProp.getValueFast(entryData);
                }
            }
        }

        // 导入数据包里面的属性属于单据头
        return controlProp.getValueFast(getConvertedData().getData());
    }

    /**
     * Maps the field class to the precision property read from the control basedata; any other
     * class yields an empty name.
     */
    private String getPrecisionPropName() {
        DecimalProp property = getProperty();
        if (property instanceof PriceProp) {
            return "priceprecision";
        }

        if (property instanceof AmountProp) {
            return "amtprecision";
        }

        if (property instanceof QtyProp) {
            return "precision";
        }

        return "";
    }

    private boolean isControlField() {
        DecimalProp property = getProperty();
        // 只有数量和货币才有精度问题
        return (property instanceof AmountProp) || (property instanceof QtyProp);
    }

    /**
     * The range and digit checks all read the bounds through this cast, so a non-decimal property
     * makes them throw ClassCastException.
     */
    @Override
	public DecimalProp getProperty() {
		return (DecimalProp) super.getProperty();
	}

}
