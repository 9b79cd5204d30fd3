/*
 * Arguments of the event raised after base data lookup during import. The row mapper is the event
 * source. The search result map is exposed as the same object, so a plugin edits the found ids in
 * place.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.form.operate.imptapi.RowMapper;

/**
 * 引入时查询基础资料后事件：插件可改写每个基础资料项查到的内码列表
 */
public class QueryImportBasedataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<BasedataItem, List<Object>> searchResult;

	public QueryImportBasedataEventArgs(RowMapper rowMapper, Map<BasedataItem, List<Object>> searchResult) {
		super(rowMapper);
		this.searchResult = searchResult;
	}

	public RowMapper getRowMapper() {
		return (RowMapper) getSource();
	}

	public Map<BasedataItem, List<Object>> getSearchResult() {
		return searchResult;
	}
}
