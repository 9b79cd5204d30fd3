// Stand-in for the host platform's class kd.bos.entity.param.CustomParam.
package kd.bos.entity.param;

/**
 * Names the custom system parameters to read; with no settings, all of them.
 */
public class CustomParam {

	public CustomParam() {
	}
}
