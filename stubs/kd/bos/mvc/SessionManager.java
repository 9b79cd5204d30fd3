// Stand-in for the host platform's class kd.bos.mvc.SessionManager.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * The open views of the session, by page id. One session is shared by all threads, so a worker
 * thread finds the views opened by the request that started it.
 */
public class SessionManager {

	private static final SessionManager CURRENT = new SessionManager();

	private final Map<String, IFormView> views = new ConcurrentHashMap<>();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	/**
	 * Marks the current thread as one that serves a request of the session. All threads see the
	 * same views here, so nothing changes.
	 */
	public void setRequestThread(boolean requestThread) {
	}

	public void addView(IFormView view) {
		views.put(view.getPageId(), view);
	}

	public void removeView(String pageId) {
		views.remove(pageId);
	}

	/**
	 * The open view of the page, or null.
	 */
	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}
}
