/*
 * Tests for the My topics tag group in the drawer, run against the content server that WithServer
 * provides. The first test opens the group and waits for its feed. It then edits the tags in the
 * manager by adding, dragging and deleting, and checks the list saved in SharedPreferencesManager
 * after each step. Finally it reopens the manager from the manage screen and clears it. The second
 * test reads the JavaScript handed to the article list page and follows its latest-issue link.
 * openMyTopics is package-visible and reused by MyTagsNothingFollowedTest.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.application.TagsManageScreenBase;
import com.bramelin.reader.application.TagsManagerBase;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.tags.TagsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/**
 * The "My topics" tag group in the drawer opens a feed of the articles carrying the user's
 * saved tags; "Manage my tags" opens TagsManagerBase, whose changes are saved for the group and
 * shown again when the manager opens anew.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTagsJobTest extends WithServer {

    /**
     * Used both as the drawer header's view tag and as the key under which the group's chosen tags
     * are saved.
     */
    private static final String MY_TOPICS = "5e0c9c8e-6a51-4c39-9d0e-0f6f3f6a0003";
    /**
     * Found as a view tag on a row of the manager's choice list.
     */
    private static final String CULTURE = "7a1b2c3d-0000-4000-8000-000000000312";

    @Test
    public void myTopicsShowsTheArticlesOfTheTagsChosenInTheManager() throws Exception {
        Activity reader = openMyTopics();
        // Only the compulsory tag News is saved at first.
        Host.waitFor(() -> feedTitles(2) != null, 30000);
        // feedTitles(2) only returns non-null once the feed holds exactly two articles, so this
        // compares a complete list.
        assertEquals("[Welcome to Spring, Listen and watch]", feedTitles(2).toString());

        manageTagsFooter(reader).performClick();
        TagsManagerBase manager = (TagsManagerBase) Host.next(reader, 30000);
        ViewGroup choice = manager.getChoiceContent();
        choice.findViewWithTag(CULTURE).findViewById(R.id.tags_list_item_plus).performClick();
        // The expected list shows Culture first, then the other tags the header's plus adds, all
        // appended after News.
        choice.findViewById(R.id.tags_list_header_plus).performClick();
        assertEquals("[News, Culture, Science, Travel]", saved());

        manager.findViewById(R.id.tags_tab_manage).performClick();
        // Switching tabs lays out the manage list asynchronously; without settling,
        // findViewByPosition below can return null.
        Host.settle(300);
        RecyclerView list = (RecyclerView) manager.findViewById(android.R.id.list);
        // Dragging row 3 (Travel) onto row 1 inserts it there and shifts Culture and Science down
        // one place.
        drag(list, 3, 1);
        assertEquals("[News, Travel, Culture, Science]", saved());
        // After the move, position 3 holds Science.
        View science = list.getLayoutManager().findViewByPosition(3);
        // The minus reveals the row's delete button, which the next line taps.
        science.findViewById(R.id.tags_item_minus).performClick();
        science.findViewById(R.id.tags_item_delete).performClick();
        assertEquals("[News, Travel, Culture]", saved());

        // An app's route to the explanation screen leads to the manager anew, which shows the
        // saved order again.
        manager.finish();
        // setup() runs the screen through create, start and resume, so its button exists.
        Activity screen = Robolectric.buildActivity(TagsManageScreenBase.class).setup().get();
        screen.findViewById(R.id.tags_manage_info_btn).performClick();
        manager = (TagsManagerBase) Host.next(screen, 30000);
        // Reads the adapter's data rather than the saved preferences, so this checks what the
        // reopened manager displays.
        assertEquals("[News, Travel, Culture]", Host.tagNames(((TagsAdapter) ((RecyclerView) manager.findViewById(android.R.id.list)).getAdapter()).getData()));
        manager.findViewById(R.id.tags_clear_all).performClick();
        // News stays after clearing, as the compulsory tag noted at the start of the test.
        assertEquals("[News]", saved());
        assertEquals(4, manager.getChoiceContent().getChildCount());
    }

    @Test
    public void myTopicsPageGetsItsArticlesAndTheLatestIssue() throws Exception {
        Activity reader = openMyTopics();
        Host.waitFor(() -> feedTitles(2) != null, 30000);
        // The list template finishes loading and the app hands it the feed.
        Host.waitFor(() -> ShareCommentsTest.articleList(reader.getWindow().getDecorView()) != null, 30000);
        WebView page = ShareCommentsTest.articleList(reader.getWindow().getDecorView());
        // Robolectric's WebView never loads the page, so the client's onPageFinished is called by
        // hand to make the app evaluate its script.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("Welcome to Spring") && js.contains("Listen and watch"));
        // The latest issue with News articles.
        assertTrue(js, js.endsWith("{\"latestIssueData\":{\"id\":\"9b1d5f0a-1c2e-4d3f-8a4b-000000000001\",\"title\":\"Spring 2024\"},\"navigateToArticleId\":\"\"})"));

        // The template's Latest issue link opens that issue's contents.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "implereissuearticle:9b1d5f0a-1c2e-4d3f-8a4b-000000000001"));
        // Polls until the tapped link has made the selected issue the named one with available
        // articles.
        Host.waitFor(() -> {
            ContentFeed issue = ReaderLibApplicationBase.getInstance().currentSelectedIssue;
            return "Spring 2024".equals(issue.getTitle()) && issue.getAtomArray_AvailableOnly().size() > 0;
        }, 30000);
    }

    /** Starts the app and taps the My topics group in the drawer. */
    static Activity openMyTopics() throws Exception {
        // Host.next yields the activity that StartActivity starts.
        Activity reader = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 30000);
        Host.waitFor(() -> header(reader, MY_TOPICS) != null, 30000);
        View header = header(reader, MY_TOPICS);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at (5,5) in the header's own coordinates reach its touch
        // handling as a tap.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        return reader;
    }

    /** Drags the row at from by its handle over the row at to, as the list sees the gesture. */
    private static void drag(RecyclerView list, int from, int to) {
        View handle = list.getLayoutManager().findViewByPosition(from).findViewById(R.id.tags_item_drag);
        // Both arrays receive window coordinates, so their difference puts the handle's centre in
        // list coordinates. For example, a 48 x 48 handle at (600,400) in a list at (0,200) gives
        // (624,224).
        int[] h = new int[2];
        int[] l = new int[2];
        handle.getLocationInWindow(h);
        list.getLocationInWindow(l);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                h[0] - l[0] + handle.getWidth() / 2f, h[1] - l[1] + handle.getHeight() / 2f, 0));
        View target = list.getLayoutManager().findViewByPosition(to);
        // getX/getY are relative to the list, so the drop point is 10 px inside the target row's
        // left edge, at its vertical middle.
        float x = target.getX() + 10;
        float y = target.getY() + target.getHeight() / 2f;
        // The full drag lifecycle of started, location, drop and ended is sent in order as the
        // list expects it.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(x).setY(y).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y).build());
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        // Lets the reorder be applied and saved before the caller asserts.
        Host.settle(100);
    }

    private static String saved() {
        // Reads the stored tag list for the My topics group and formats it as names, such as
        // "[News]".
        return Host.tagNames(SharedPreferencesManager.getSharedInstance().getTagsList(MY_TOPICS));
    }

    /** The titles of the selected My Tags feed once it holds count articles. */
    private static List<String> feedTitles(int count) {
        IContent feed = ReaderLibApplicationBase.getInstance().currentSelectedIssue;
        // Returns null while the selection is not a My Tags feed or holds a different count, which
        // keeps Host.waitFor polling.
        if (!(feed instanceof ContentMyTagFeed) || ((ContentMyTagFeed) feed).getAtomArrayWithPaidOnly().size() != count) {
            return null;
        }
        List<String> titles = new ArrayList<String>();
        for (IContent article : ((ContentMyTagFeed) feed).getAtomArrayWithPaidOnly()) {
            titles.add(article.getTitle());
        }
        return titles;
    }

    private static View header(Activity reader, String groupId) {
        SliderLayout slider = (SliderLayout) reader.findViewById(R.id.slider_layout);
        // Null before the drawer is inflated, which also lets the caller poll.
        return slider == null ? null : slider.findViewWithTag(groupId);
    }

    private static View manageTagsFooter(Activity reader) {
        SliderLayout slider = (SliderLayout) reader.findViewById(R.id.slider_layout);
        // Only ListViews directly under the slider are searched, and only their currently laid-out
        // rows.
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i) instanceof ListView) {
                ListView group = (ListView) slider.getChildAt(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j).findViewById(R.id.tags_manage_info_txt) != null) {
                        return group.getChildAt(j);
                    }
                }
            }
        }
        // Fails the test if no such row is found.
        throw new AssertionError("no Manage my tags footer");
    }
}
