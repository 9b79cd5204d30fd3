// Stand-in for the host platform's class kd.bos.servicehelper.basedata.AssistantDataServiceHelper.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;

public class AssistantDataServiceHelper {
	public static QFilter getAssistantDataFilter(long asstTypeId, Long orgId) {
		return ServiceFactory.getService(IAssistantDataService.class).getAssistantDataFilter(asstTypeId, orgId);
	}
}
