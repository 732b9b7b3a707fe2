/*
 * Parses hand-written JSON feeds into the application's root feed with FeedJsonParser and checks
 * what they leave behind. rootFeed builds a root with one group and one issue, and can leave out
 * the AdvertGroupDefinitions array to show that the issues are then skipped and the root still
 * needs parsing. ISSUE_FEED is parsed into the issue to check that children are sorted and get
 * their URLs. The second test calls setupRootFeed to begin afresh, then parses the root again to
 * show that the issue is downloaded again only when its Updated value differs from the one stored.
 */
package com.bramelin.reader.lib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the feeds the server sends: the fields the root feed must carry, and the issue's
 * Updated stamp, which alone decides whether an issue feed is downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJsonParserTest {

    static final String ISSUE = "9b1d5f0a-1c2e-4d3f-8a4b-000000000001";
    static final String ISSUE_URL = "http://reader-content.example/Content/Feed/dpcdemo/" + ISSUE;

    /**
     * The updated argument becomes the issue's Updated value; withAdverts adds an empty
     * AdvertGroupDefinitions array.
     */
    static String rootFeed(String updated, boolean withAdverts) {
        return "{\"Groups\":[{\"Id\":\"g1\",\"Title\":\"Magazine\",\"SortOrder\":1}],"
                + (withAdverts ? "\"AdvertGroupDefinitions\":[]," : "")
                + "\"Issues\":[{\"Id\":\"" + ISSUE + "\",\"ContentUrl\":\"" + ISSUE_URL + "\",\"Name\":\"Spring 2024\","
                + "\"Updated\":\"" + updated + "\",\"SortOrder\":1,\"Groups\":[\"g1\"]}]}";
    }

    /**
     * The children are listed out of order: a1 has SortOrder 2 and a2 has 1, so "First" must come
     * first after parsing.
     */
    static final String ISSUE_FEED = "{\"Updated\":\"x\",\"Toc\":{\"ContentType\":\"Issue\",\"Children\":["
            + "{\"Id\":\"a1\",\"ContentType\":\"Article\",\"Title\":\"Welcome\",\"Updated\":\"u1\",\"SortOrder\":2},"
            + "{\"Id\":\"a2\",\"ContentType\":\"Article\",\"Title\":\"First\",\"Updated\":\"u2\",\"SortOrder\":1}]}}";

    @Test
    public void rootFeedWithoutAdvertGroupDefinitionsKeepsItsGroupsButNoIssues() {
        ContentFeed root = ReaderLibApplicationBase.getInstance().rootFeed;
        // Without AdvertGroupDefinitions the groups are read, but no issue is added and
        // needsParsing stays true.
        new FeedJsonParser(root, rootFeed("v1", false)).run(true);
        assertEquals("Magazine", root.getPublicationGroups().get(0).title);
        assertTrue(root.getAtomArray_AvailableOnly().isEmpty());
        assertTrue(root.needsParsing);

        // The same root parsed again with the array gains its issue and clears needsParsing.
        new FeedJsonParser(root, rootFeed("v1", true)).run(true);
        assertEquals(1, root.getAtomArray_AvailableOnly().size());
        ContentFeed issue = (ContentFeed) root.getAtomArray_AvailableOnly().get(0);
        assertEquals("Spring 2024", issue.getTitle());
        assertEquals("g1", issue.getIssueGroups());
        assertFalse(root.needsParsing);

        // The issue's own feed: children in SortOrder, article URLs built from their Id.
        issue.startParsingJsonTweets(ISSUE_FEED);
        assertEquals("First", issue.getAtomArray_AvailableOnly().get(0).getTitle());
        // The article at index 1 is a1, whose URL is the dpcdemo article path followed by its Id.
        assertEquals("http://reader-content.example/Content/Article/dpcdemo/a1",
                issue.getAtomArray_AvailableOnly().get(1).getUrl());
    }

    @Test
    public void issueFeedIsDownloadedAgainOnlyWhenItsUpdatedChanges() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        new FeedJsonParser(app.rootFeed, rootFeed("v1", true)).run(true);
        ContentFeed issue = app.rootFeed.getIssueDcsm().getContentFeed(ISSUE_URL);
        // A newly parsed issue needs its feed downloaded, until that feed has been parsed.
        assertTrue(issue.needsDownload());
        issue.startParsingJsonTweets(ISSUE_FEED);
        assertFalse(issue.needsDownload());

        // A new start: the stored status is compared with the Updated the root feed sends.
        app.setupRootFeed();
        new FeedJsonParser(app.rootFeed, rootFeed("v1", true)).run(true);
        // The same Updated value "v1" as before, so no new download is needed.
        assertFalse(app.rootFeed.getIssueDcsm().getContentFeed(ISSUE_URL).needsDownload());

        app.setupRootFeed();
        new FeedJsonParser(app.rootFeed, rootFeed("v2", true)).run(true);
        // The Updated value changed to "v2", so the issue is downloaded again.
        assertTrue(app.rootFeed.getIssueDcsm().getContentFeed(ISSUE_URL).needsDownload());
    }
}
