/*
 * Collects query filters for an import lookup together with display descriptions of those filters.
 * Callers fill the returned lists and maps directly, then read the filters back as an array or as
 * one combined filter.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.orm.query.QFilter;

public class ApiFilter {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<String> commonfilterDesc = new ArrayList<>();
    private final Map<BasedataItem, String> filterDesc = new HashMap<>();
    private Map<BasedataItem, String> searchName = new HashMap<>();

    public List<QFilter> getFilters() {
        return filters;
    }

    public Map<BasedataItem, String> getFilterDesc() {
        return filterDesc;
    }

    public List<String> getCommonfilterDesc() {
        return commonfilterDesc;
    }

    /**
     * The array keeps any null entries that were added to the list.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /**
     * ANDs the non-null filters in list order. Returns null when the list is empty or holds only
     * nulls.
     */
    public QFilter toQFilter() {
        QFilter filter = null;
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            if (filter == null) {
                filter = f;
            } else {
                filter = filter.and(f);
            }
        }
        return filter;
    }

    public Map<BasedataItem, String> getSearchName() {
        return searchName;
    }

    /**
     * Replaces the whole map rather than copying entries into it.
     */
    public void setSearchName(Map<BasedataItem, String> searchName) {
        this.searchName = searchName;
    }
}
