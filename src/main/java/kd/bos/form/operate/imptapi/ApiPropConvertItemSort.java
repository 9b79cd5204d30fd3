package kd.bos.form.operate.imptapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ApiPropConvertItemSort implements Comparator<ApiPropConvertItem>, Serializable {
    private static final long serialVersionUID = 1L;
    // 字段默认顺序
    private final List<String> propConvertOrder;

    public ApiPropConvertItemSort() {
        propConvertOrder = new ArrayList<>();
    }

    public ApiPropConvertItemSort(List<String> propConvertOrder) {
        this.propConvertOrder = propConvertOrder;
    }

    @Override
    public int compare(final ApiPropConvertItem o1, final ApiPropConvertItem o2) {
        // A converter with no property, such as a header attachment panel, gets index -1 and
        // is ordered among the unlisted converters by convert sequence.
        int index1 = (o1.getPropConverter().getProp() == null) ? -1 : propConvertOrder.indexOf(o1.getPropConverter().getProp().getName());
        int index2 = (o2.getPropConverter().getProp() == null) ? -1 : propConvertOrder.indexOf(o2.getPropConverter().getProp().getName());
        // Listed converters come first in explicit order; unlisted ones follow by convert sequence.
        if (index1 != -1 && index2 != -1) {
            return index1 - index2;
        } else if (index1 != -1) {
            return -1;
        } else if (index2 != -1) {
            return 1;
        } else {
            return o1.getPropConverter().getConvertSeq() - o2.getPropConverter().getConvertSeq();
        }
    }

}
