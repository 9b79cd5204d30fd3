// Stand-in for the host platform's class kd.bos.util.ConfigurationChangeListener.
package kd.bos.util;

public interface ConfigurationChangeListener {
	void onChange(Object key, Object newValue);
}
