// Stand-in for the host platform's class kd.bos.service.IBaseDataService.
package kd.bos.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
	/** The filter limiting base data to what the org may use, or null when nothing limits it. */
	QFilter getBaseDataFilter(String entityNum, Long orgId);

	DynamicObjectCollection queryBaseData(String entityNum, Long orgId, QFilter filter, String selectFields);

	/** As queryBaseData; the date picks the version of versioned base data. */
	DynamicObjectCollection queryBaseDataByDate(String entityNum, Long orgId, QFilter filter, String selectFields,
			Date date);
}
