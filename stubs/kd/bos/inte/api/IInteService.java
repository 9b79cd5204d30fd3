// Stand-in for the host platform's class kd.bos.inte.api.IInteService.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
	List<EnabledLang> getMultiLangEnabledLang();
}
