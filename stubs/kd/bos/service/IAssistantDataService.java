// Stand-in for the host platform's class kd.bos.service.IAssistantDataService.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IAssistantDataService {
	/** The filter limiting assistant data of a type to what the org may use, or null. */
	QFilter getAssistantDataFilter(long asstTypeId, Long orgId);
}
