package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SearchActivityBase;
import com.bramelin.reader.lib.model.VarsBase;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search in the drawer (SearchDrawerBase) and in the library's search screen
 * (SearchActivityBase), through loopj against the content stand-in's search. The word "demo" is
 * in six sample articles, so its results come in two pages of five; "members" is only in the
 * article of the issue that needs the premium permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest extends WithServer {

    static final String AUTUMN_ISSUE = "9b1d5f0a-1c2e-4d3f-8a4b-000000000003";
    static final String AUTUMN_ARTICLE = "a7c3e1d2-5b4a-4f6e-8d9c-000000000021";

    ReaderLibApplicationBase app;

    @Before
    public void pointSearchAtServer() {
        // loopj ignores the JVM proxy; the app constructor has set the domain by now.
        VarsBase.domain = "127.0.0.1:" + server.getPort();
        VarsBase.firstDomain = VarsBase.domain;
        app = ReaderLibApplicationBase.getInstance();
    }

    /** Runs StartActivity until it asks for the next screen, the main screen, and starts that. */
    static Activity startMainScreen() throws Exception {
        Activity activity = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 60000);
        assertTrue("main screen reached", activity instanceof ContentWebViewBase);
        return activity;
    }

    static SearchView.OnQueryTextListener queryListener(SearchView searchView) throws Exception {
        Field f = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        f.setAccessible(true);
        return (SearchView.OnQueryTextListener) f.get(searchView);
    }

    /** The first visible result row shows a loaded cover, not the placeholder. */
    static boolean coverShown(ListView list) {
        View cell = list.getChildAt(0);
        if (cell == null || !(cell.getTag() != null)) {
            return false;
        }
        ImageView image = cell.findViewById(R.id.item_image);
        return image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_action_picture;
    }

    /** Result rows, without the loading spinner at the end. */
    static int results(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.bramelin.reader.lib.model.SearchResult
                    && ((com.bramelin.reader.lib.model.SearchResult) item).articleId.equals(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void drawerSearchListsPagesOpensArticleOrLogin() throws Exception {
        Activity main = startMainScreen();
        main.findViewById(R.id.btnSearch).performClick();
        assertTrue(app.isSearchOpen);
        SearchView searchView = main.findViewById(R.id.drawer_search);
        ListView list = main.findViewById(R.id.drawer_search_result_list);
        TextView found = main.findViewById(R.id.drawer_search_result_count);

        // An empty query sends nothing: no "0 results found" answer ever arrives.
        queryListener(searchView).onQueryTextSubmit("");
        Host.settle(500);
        assertEquals(0, results(list));
        assertNotEquals(View.VISIBLE, found.getVisibility());

        searchView.setQuery("demo", true);
        assertEquals("demo", app.searchText);
        // Five results come first; the list's scroll callback then asks for page 2.
        Host.waitFor(() -> results(list) == 6, 15000);
        Host.waitFor(() -> coverShown(list), 10000);
        assertEquals("spinner gone once all results are in", 0, list.getFooterViewsCount());

        int row = rowOf(list, AUTUMN_ARTICLE);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Host.waitFor(() -> app.currentSelectedArticle != null, 5000);
        assertTrue(app.currentSelectedIssue.getUrl().endsWith(AUTUMN_ISSUE));
        assertTrue(app.currentSelectedArticle.getUrl().endsWith(AUTUMN_ARTICLE));
        assertEquals(4, app.clickHolder.getOpenOperation());

        // The premium issue's article opens the login page for a reader without permissions.
        searchView.setQuery("members", true);
        Host.waitFor(() -> results(list) == 1, 10000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginWebBase.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("login_from_app", false));
    }

    @Test
    public void searchScreenListsPagesAndOpensArticle() throws Exception {
        SearchActivityBase search = Robolectric.buildActivity(SearchActivityBase.class).setup().get();
        // The issue list that opens this screen has the root feed loaded.
        app.rootFeed.startLoadingWithDisplayTarget(Host.NO_LOADER, false, 0);
        Host.waitFor(() -> app.rootFeed.getAtomArrayWithPaidOnly() != null
                && !app.rootFeed.getAtomArrayWithPaidOnly().isEmpty(), 30000);
        SearchView searchView = search.findViewById(R.id.et_search);
        ListView list = search.findViewById(R.id.lv_found);
        TextView found = search.findViewById(R.id.tv_found);

        searchView.setQuery("demo", true);
        Host.waitFor(() -> results(list) == 6, 15000);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("6 " + search.getString(R.string.search_msg_found), found.getText().toString());
        Host.waitFor(() -> coverShown(list), 10000);

        int row = rowOf(list, AUTUMN_ARTICLE);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Intent article = shadowOf(search).getNextStartedActivity();
        assertEquals(app.getArticleWebViewClass().getName(), article.getComponent().getClassName());
        assertTrue(app.currentSelectedIssue.getUrl().endsWith(AUTUMN_ISSUE));
        assertTrue(app.currentSelectedArticle.getUrl().endsWith(AUTUMN_ARTICLE));
        assertTrue(search.isFinishing());
    }

    /**
     * The pages that a query of "demo" asks for before its first page arrives, from a search server
     * that takes the requests and answers none, once a first query listed its one result.
     */
    static String pagesAskedByASecondQuery(SearchView searchView, ListView list) throws Exception {
        searchView.setQuery("members", true);
        Host.waitFor(() -> results(list) == 1, 15000);
        List<String> pages = new CopyOnWriteArrayList<>();
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/Search/", ex -> {
            Matcher page = Pattern.compile("(?:^|&)page=(\\d+)").matcher(ex.getRequestURI().getQuery());
            pages.add(page.find() ? page.group(1) : "");
        });
        held.start();
        VarsBase.domain = "127.0.0.1:" + held.getAddress().getPort();
        try {
            searchView.setQuery("demo", true);
            Host.settle(1000);
            // The loading row at the end of the list opens nothing.
            list.performItemClick(null, list.getCount() - 1, 0);
            return pages.toString();
        } finally {
            held.stop(0);
        }
    }

    @Test
    public void aSecondQueryAsksForItsFirstPageFirst() throws Exception {
        Activity main = startMainScreen();
        main.findViewById(R.id.btnSearch).performClick();
        assertEquals("[1]", pagesAskedByASecondQuery(main.findViewById(R.id.drawer_search), main.findViewById(R.id.drawer_search_result_list)));
        pointSearchAtServer();
        SearchActivityBase search = Robolectric.buildActivity(SearchActivityBase.class).setup().get();
        assertEquals("[1]", pagesAskedByASecondQuery(search.findViewById(R.id.et_search), search.findViewById(R.id.lv_found)));
    }

    /** A search the server doesn't answer shows the server-error message and the Retry dialog. */
    @Test
    public void failedSearchShowsServerError() throws Exception {
        int closedPort = Host.closedPort();
        SearchActivityBase search = Robolectric.buildActivity(SearchActivityBase.class).setup().get();
        VarsBase.domain = "127.0.0.1:" + closedPort;
        TextView found = search.findViewById(R.id.tv_found);
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("demo", true);

        String error = search.getString(R.string.search_msg_server_error);
        // loopj retries a refused connection a few times before it gives up.
        Host.waitFor(() -> error.equals(found.getText().toString()), 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(error, shadowOf(dialog).getMessage().toString());
        assertEquals(0, ((ListView) search.findViewById(R.id.lv_found)).getFooterViewsCount());
        assertFalse(search.isFinishing());
    }
}
