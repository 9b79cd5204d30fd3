// Stand-in for the host platform's class kd.bos.lang.Lang.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, zh_TW, en_US;

	/** The language of the current request, zh_CN without one. */
	public static Lang get() {
		RequestContext rc = RequestContext.get();
		return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
	}
}
