/*
 * Builds a single tab that shows its title in two TextViews, one for each state, and switches
 * their visibility when its selected state changes. The text views are looked up after inflation,
 * so setText, setColor and the visibility switch do nothing before onFinishInflate or if the ids
 * are absent. A click reports the tab to its listener, which is how TabBar learns of the
 * selection.
 */
package com.bramelin.reader.ui.parts.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;

public class TabBarItem extends FrameLayout implements View.OnClickListener {
	private TextView txtUnselected;
	private TextView txtSelected;

	private TabBarItemListener _tabBarItemListener = null;
	
	private String _itemKey = null;
	
	public TabBarItem(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		setOnClickListener(this);
	}

	public TabBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (_tabBarItemListener != null) {
			_tabBarItemListener.onTabBarItemSelected(this);
		}
		setPressed(true);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// INVISIBLE rather than GONE keeps both views taking up space, so the tab's width does not
		// change when its state flips.
		if (txtSelected != null && txtUnselected != null) {
			txtSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			txtUnselected.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		txtUnselected = (TextView) findViewById(R.string.issueListTable_tabBarItem_UnselectedTxtId);
		txtSelected = (TextView) findViewById(R.string.issueListTable_tabBarItem_SelectedTxtId);
	}
	public void setText(String text) {
		if (txtUnselected != null) {
			txtUnselected.setText(text);
		}
		if (txtSelected != null) {
			txtSelected.setText(text);	
		}
	}
	/**
	 * Only the unselected text gets the background colour, so the colour shows only while the tab
	 * is not selected.
	 */
	public void setColor(int color) {
		if (txtUnselected != null) {
			txtUnselected.setBackgroundColor(color);
		}
	}
	public String getItemKey()
	{
		return _itemKey;
	}

	public void setItemKey(String itemKey)
	{
		this._itemKey = itemKey;
	}
	
	public void setTabBarItemListener(TabBarItemListener tabBarItemListener) {
		_tabBarItemListener = tabBarItemListener;
	}
	public interface TabBarItemListener {
		public void onTabBarItemSelected(TabBarItem selectedItem);
	}
}
