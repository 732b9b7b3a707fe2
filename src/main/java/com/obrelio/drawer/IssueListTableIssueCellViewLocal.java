/*
 * Issue list cell that splits an issue title on pipe characters and shows the first two parts in
 * two title views. It also fills the teaser view and applies Util.setFontsForItem to each view it
 * fills.
 */
package com.obrelio.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;

public class IssueListTableIssueCellViewLocal extends IssueListTableIssueCellView {

    Typeface titleTypeface;

    public IssueListTableIssueCellViewLocal(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/lato/Lato-Regular.ttf");
    }

    @Override
    public void setIssueTitle(String title) {

        // title must not be null. Example: "Spring | Special" gives "Spring" and "Special" after
        // trimming. "Spring|" gives only one part because split drops trailing empty strings, so
        // the second view is cleared.
        String[] components = title.split("[|]");

        TextView titleTxt = (TextView) findViewById(R.string.issueListTable_Cell_TitleTxtId);
        if (titleTxt != null && components.length > 0) {
            titleTxt.setText(components[0].trim());
            Util.setFontsForItem(titleTxt);
        } else if (titleTxt != null) {
            titleTxt.setText("");
        }

        titleTxt = (TextView) findViewById(R.string.issueListTable_Cell_Title2TxtId);
        if (titleTxt != null && components.length > 1) {
            titleTxt.setText(components[1].trim());
            Util.setFontsForItem(titleTxt);
        } else if (titleTxt != null) {
            titleTxt.setText("");
        }
    }

    @Override
    public void setTeaserText(String teaser) {
        // The teaser is shown as given, and a missing view is skipped silently.
        TextView teaserTxt = (TextView) findViewById(R.string.issueListTable_Cell_TeaserTxtId);
        if (teaserTxt != null) {
            teaserTxt.setText(teaser);
            Util.setFontsForItem(teaserTxt);
        }
    }
}
