/*
 * Lays out a horizontally scrolling strip of tabs, each inflated from a layout into an inner
 * LinearLayout that is looked up by id. Tabs are kept in a list in the order they are added, and
 * that order gives the index reported to the listener. A tap on a tab first makes it the only
 * selected tab, then reports its index and key.
 */
package com.bramelin.reader.ui.parts.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bramelin.reader.application.R;

import java.util.ArrayList;

public class TabBar extends HorizontalScrollView
{
	private ArrayList<TabBarItem> _items = new ArrayList<TabBarItem>();
	
	public TabBarItem _selectedItem;
	
	private LinearLayout _contentContainer;
	
	private Context _ctx;
	
	private TabBarListener _tabBarListener;
	
	public TabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_ctx = context;
	}
	
	/**
	 * The lookup is cached once found. While no child with that id exists, it returns null, and
	 * addTabItem and clearItems then do nothing to views.
	 */
	protected LinearLayout getContentContainer()
	{
		if (_contentContainer == null)
		{
			_contentContainer = (LinearLayout)findViewById (R.string.issueListTable_tabBarContentId);
		}
		return _contentContainer;
	}
	
	/**
	 * Passing an item that is not in the list leaves every tab deselected.
	 */
	public void setSelectedItem (TabBarItem newSelectedItem)
	{
		_selectedItem = newSelectedItem;
		
		for (TabBarItem item : _items)
		{
			item.setSelected(item == newSelectedItem);
		}
	}

	/**
	 * The index must lie within the list, or List.get throws.
	 */
	public void setSelectedItemAtIndex (int index)
	{
		setSelectedItem(_items.get(index));
	}
	
	public void addTabItem(String title, String key, int color)
	{
		if (getContentContainer() != null)
		{
			LayoutInflater li = LayoutInflater.from(_ctx);
			TabBarItem item = (TabBarItem)li.inflate(R.layout.tabbar_item, this, false);
			item.setText(title);
			item.setItemKey(key);
			// A colour of 0 leaves the inflated layout's background as it is.
			if (color != 0)
			{
				item.setColor(color);
			}
			item.setTabBarItemListener(new TabBarItem.TabBarItemListener()
			{
				@Override
				public void onTabBarItemSelected(TabBarItem selectedItem)
				{
					setSelectedItem(selectedItem);
					if (_tabBarListener != null)
					{
						_tabBarListener.onItemSelected(_items.indexOf(selectedItem), selectedItem.getItemKey());
					}
				}
			});
			// Adding to the container and to the list in the same order keeps list indexes equal
			// to on-screen positions.
			getContentContainer().addView(item);
			_items.add(item);
		}
	}

	public void setTabBarListener(TabBarListener tabBarListener)
	{
		_tabBarListener = tabBarListener;
	}
	
	public void clearItems()
	{
		for (TabBarItem tabItem: _items)
		{
			if (getContentContainer() != null)
			{
				getContentContainer().removeView(tabItem);
			}
		}
		_items.clear();
	}
}
