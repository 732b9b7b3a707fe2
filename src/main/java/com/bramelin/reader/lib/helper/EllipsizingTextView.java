/*
 * Keeps the untruncated text in fullText and rebuilds the shown text at the next draw whenever the
 * text or keyword changes. The text is cut to maxLines at a word boundary using the current width.
 * Its own setText runs under the programmaticChange flag so that fullText is not overwritten.
 */
package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text at a word boundary to fit maxLines and ends it with "...". With a
 * keyword set, every match in the visible text is highlighted, and so are the dots when the
 * keyword only occurs in the cut-off part.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "...";

    private String fullText;
    private String keyword;
    /**
     * isStale marks that the shown text must be rebuilt at the next onDraw; programmaticChange is
     * true only while resetText sets the text itself.
     */
    private boolean isStale;
    private boolean programmaticChange;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        isStale = true;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Without this guard the shortened text set in resetText would replace fullText, and the
        // hidden part could never be shown again.
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Truncation needs the laid-out width, which is known only once the view is measured, so
        // it waits until drawing.
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        isStale = false;
        if (fullText == null) {
            return;
        }
        String workingText = fullText;
        boolean ellipsized = false;
        int maxLines = getMaxLines();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // When maxLines is not positive or the width is still zero, the text is shown whole
        // without an ellipsis.
        if (maxLines > 0 && width > 0) {
            Layout layout = createWorkingLayout(workingText, width);
            if (layout.getLineCount() > maxLines) {
                // getLineEnd(maxLines - 1) is the offset just past the last line that fits; with
                // maxLines 2, the text is cut at the end of the second line.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops trailing words until the text plus "..." fits. If no space is left, it
                // stops with one long word, which may still overflow.
                while (createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                ellipsized = true;
            }
        }

        // setText calls onTextChanged, and the flag keeps that call from treating the shortened
        // text as new user text.
        programmaticChange = true;
        try {
            setText(ellipsized ? workingText + ELLIPSIS : workingText);
            if (!TextUtils.isEmpty(keyword)) {
                // keywordHidden can be true only when the text was cut, and it is then passed with
                // the keyword to Util.searchFor.
                boolean keywordHidden = ellipsized
                        && Util.searchWordExistInEllipsizedText(workingText, fullText, keyword.toLowerCase());
                Util.searchFor(getContext(), keyword, this, keywordHidden);
            }
        } finally {
            programmaticChange = false;
        }
    }

    private Layout createWorkingLayout(String text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), false);
    }
}
