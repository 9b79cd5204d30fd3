// Stand-in for the host platform's class kd.bos.inte.api.EnabledLang.
package kd.bos.inte.api;

/** A language enabled for multilingual texts: its number (such as zh_CN) and name. */
public class EnabledLang {
	private final String number;
	private final String name;

	public EnabledLang(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
