// Stand-in for the host platform's class kd.bos.devportal.api.BizAppService.
package kd.bos.devportal.api;

public interface BizAppService {
	String getAppIdByFormNum(String formNum);
}
