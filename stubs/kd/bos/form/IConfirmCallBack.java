// Stand-in for the host platform's class kd.bos.form.IConfirmCallBack.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Receives the answer of a confirm box.
 */
public interface IConfirmCallBack {

	void confirmCallBack(MessageBoxClosedEvent e);
}
