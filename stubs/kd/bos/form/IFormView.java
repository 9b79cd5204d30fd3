// Stand-in for the host platform's class kd.bos.form.IFormView.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/**
 * An open page: its show parameter, data model, page cache and controls, and what it shows to the
 * user.
 */
public interface IFormView {

	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	/** Keeps the changes made to the form's show parameter for the page's later requests. */
	void cacheFormShowParameter();

	void initialize(FormShowParameter parameter);

	IDataModel getModel();

	IPageCache getPageCache();

	<T> T getService(Class<T> type);

	<T extends Control> T getControl(String key);

	void addPlugin(IFormPlugin plugin);

	IFormView getParentView();

	IFormView getMainView();

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setFormTitle(LocaleString title);

	void updateView();

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void sendFormAction(IFormView view);

	void showForm(FormShowParameter parameter);

	void activate();

	void close();

	void returnDataToParent(Object data);

	void invokeOperation(String operateKey);

	void download(String url);

	void hideLoading();

	void showMessage(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void showErrMessage(String message, String detail);

	void showFormValidMsg(List<FieldPos> fieldPositions);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

	void showTipNotification(String message);

	void showTipNotification(String message, int duration);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, int duration);

	void showErrorNotification(String message);
}
