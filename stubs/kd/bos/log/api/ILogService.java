// Stand-in for the host platform's class kd.bos.log.api.ILogService.
package kd.bos.log.api;

public interface ILogService {
	void addLog(AppLogInfo logInfo);
}
