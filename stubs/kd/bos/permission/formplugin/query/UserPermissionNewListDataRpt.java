// Stand-in for the host platform's class kd.bos.permission.formplugin.query.UserPermissionNewListDataRpt.
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;

/** The report of users' permissions; the stand-in keeps no permission data, so it is empty. */
public class UserPermissionNewListDataRpt {
	public DataSet query(ReportQueryParam param, Object selectedObj) {
		return new DataSet(new ArrayList<Row>());
	}
}
