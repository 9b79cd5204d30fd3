// Stand-in for the host platform's class kd.bos.servicehelper.inte.InteServiceHelper.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class InteServiceHelper {
	public static List<EnabledLang> getMultiLangEnabledLang() {
		return ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
	}
}
