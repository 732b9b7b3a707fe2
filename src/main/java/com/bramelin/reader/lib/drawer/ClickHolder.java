/*
 * Records one click in the drawer list: the row's view, position, id and group id, plus the scroll
 * state (first visible position and top padding) captured alongside it. It also carries a pending
 * open operation, taken from the OPEN_* codes, with the content or article it should open. A
 * second code can be stored and later restored by backOperation. Setting OPEN_ALL_ISSUE through
 * the single-argument setter moves position to -1, which is the only case where shouldBeCleared
 * returns false. Holders are compared by group id and position rather than by identity.
 */
package com.bramelin.reader.lib.drawer;

import android.view.View;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;

public class ClickHolder {
    /**
     * Operation codes stored in openOperation and openOperationToBack; OPEN_OPERATION_NOT_SET (0)
     * means no operation is pending.
     */
    public static final int OPEN_OPERATION_NOT_SET = 0;
    public static final int OPEN_ALL_ISSUE = 1;
    public static final int OPEN_TAGS_MANAGER = 2;
    public static final int OPEN_DIFFERENT_CONTENT = 3;
    public static final int OPEN_SEARCH_CONTENT = 4;
    public static final int OPEN_PRINT_PAGE_CONTENT = 5;

    int topPadding = 0;
    int firstVisiblePosition = 0;
    int openOperation = OPEN_OPERATION_NOT_SET;
    /**
     * Operation that backOperation restores; OPEN_OPERATION_NOT_SET means there is nothing to
     * restore.
     */
    int openOperationToBack = OPEN_OPERATION_NOT_SET;
    boolean isTagsManager = false;
    boolean isOpened = false;
    boolean isExpanded = false;

    View view;
    int position;
    long id;
    String groupId;
    Content contentToOpen;

    ContentArticle articleToOpen;

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public void changeExpandState() {
        if (isExpanded) {
            isExpanded = false;
        } else {
            isExpanded = true;
        }
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isTagsManager() {
        return isTagsManager;
    }

    public void setIsTagsManager(boolean isTagsManager) {
        this.isTagsManager = isTagsManager;
    }

    /**
     * A null contentToOpen does not mean there is nothing to open: the application's currently
     * selected issue is returned instead.
     */
    public Content getContentToOpen() {
        if (contentToOpen == null) {
            return ReaderLibApplicationBase.getInstance().currentSelectedIssue;
        } else {
            return contentToOpen;
        }
    }

    public ContentArticle getArticleToOpen() {
        return articleToOpen;
    }


    public int getOpenOperationToBack() {
        return openOperationToBack;
    }

    public void setOpenOperationToBack(int openOperationToBack) {
        this.openOperationToBack = openOperationToBack;
    }

    /**
     * This overload leaves articleToOpen as it was and does not reset position, unlike the
     * single-argument setter.
     */
    public void setOpenOperation(Content contentToOpen, int openOperation) {
        this.contentToOpen = contentToOpen;
        this.openOperation = openOperation;
    }

    public void setOpenOperation(Content contentToOpen, ContentArticle articleToOpen, int openOperation) {
        this.contentToOpen = contentToOpen;
        this.openOperation = openOperation;
        this.articleToOpen = articleToOpen;
    }

    int currentSearchPage;

    public String getGroupId() {
        return groupId;
    }

    public int getOpenOperation() {
        return openOperation;
    }

    /**
     * Only OPEN_ALL_ISSUE changes position. It sets position to -1, so shouldBeCleared then
     * returns false until setPosition assigns a real row again.
     */
    public void setOpenOperation(int openOperation) {

        if (openOperation == OPEN_ALL_ISSUE) {
            position = -1;
        }
        this.openOperation = openOperation;
    }


    public int getCurrentSearchPage() {
        return currentSearchPage;
    }

    public void setCurrentSearchPage(int currentSearchPage) {
        this.currentSearchPage = currentSearchPage;
    }


    /**
     * Every instance starts with no open operation and nothing saved for backOperation.
     */
    public ClickHolder(View view, int position, long id, String groupId, int firstVisiblePosition, int topPadding) {
        this.view = view;
        this.position = position;
        this.id = id;
        this.groupId = groupId;
        this.firstVisiblePosition = firstVisiblePosition;
        this.topPadding = topPadding;


    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getId() {
        return id;
    }

    /**
     * Two holders match when both the group id and the position are equal. For example, the same
     * group at positions 2 and 3 gives false, and a null holder gives false. This instance's
     * groupId must not be null, because equals is called on it.
     */
    public boolean isThisSame(ClickHolder holder) {
        if (holder == null) {
            return false;
        }
        if (this.groupId.equals(holder.getGroupId()) && this.position == holder.getPosition()) {
            return true;
        }
        return false;
    }

    /**
     * Only the group ids are compared, so any two rows of the same group match.
     */
    public boolean isThisSameGroup(ClickHolder holder) {
        if (holder == null) {
            return false;
        }

        if (this.groupId.equals(holder.getGroupId())) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only for position -1, the value set by setOpenOperation(OPEN_ALL_ISSUE).
     */
    public boolean shouldBeCleared() {
        if (position == -1) {
            return false;
        }
        return true;
    }

    /**
     * The saved operation is restored once and then cleared, so a second call does nothing until
     * setOpenOperationToBack stores a new code. Position and content are left unchanged.
     */
    public void backOperation() {
        if (openOperationToBack != OPEN_OPERATION_NOT_SET) {
            openOperation = openOperationToBack;
            openOperationToBack = OPEN_OPERATION_NOT_SET;

        }
    }


}
