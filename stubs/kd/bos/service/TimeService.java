// Stand-in for the host platform's class kd.bos.service.TimeService.
package kd.bos.service;

import java.util.Date;

public class TimeService {
	public Date now() {
		return new Date();
	}
}
