// Stand-in for the host platform's class kd.bos.mservice.svc.expt.IExportService.
package kd.bos.mservice.svc.expt;

public interface IExportService {
	/** Whether exporting all data writes an error log for failed rows. */
	boolean getSettingOfExportAllDataDataWithErrLog(String entityNum);
}
