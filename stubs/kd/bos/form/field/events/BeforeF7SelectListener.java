// Stand-in for the host platform's class kd.bos.form.field.events.BeforeF7SelectListener.
package kd.bos.form.field.events;

/**
 * Listens for base-data lookups about to open.
 */
public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent evt);
}
