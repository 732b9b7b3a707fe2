/*
 * Provides a GridView subclass for the issue list table that adds no behaviour and only passes its
 * constructor arguments to GridView.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
  GridView used for the issue list table.
 */
public class IssueListTable_GridView extends GridView
{
  public IssueListTable_GridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public IssueListTable_GridView(Context context)
  {
    super(context);
  }
}
