package com.bramelin.reader.ui.parts.tabbar;

/**
 * Told by TabBar which item the user selected: its index in the bar and its key.
 */
public interface TabBarListener {
	void onItemSelected(int itemIndex, String itemKey);
}
