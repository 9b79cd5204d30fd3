// Stand-in for the host platform's class kd.bos.form.cardentry.CardEntry.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

/**
 * An entry shown as cards. Styles and visibility of controls inside a card are shown by the
 * client only.
 */
public class CardEntry extends EntryGrid {

	public void setCustomProperties(String key, int row, Map<String, Object> properties) {
	}

	public void setChildVisible(boolean visible, int row, String... keys) {
	}
}
