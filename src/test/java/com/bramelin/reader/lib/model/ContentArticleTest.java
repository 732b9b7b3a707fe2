/*
 * At class start, writes a banner advert with its own group into the publication, copies an
 * existing image as the banner's image, switches one article's media type to a mixed-case YouTube
 * value, and serves the result. Each test loads the root feed through Host, reaches an article
 * either through its issue or through an Atom entry parsed into a folder, loads that article, and
 * inspects its HTML. The banner test places the article in the banner group only through the
 * entry's advertGroups, which must name the same group id that the advert carries.
 */
package com.bramelin.reader.lib.model;

import static org.junit.Assert.assertTrue;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.FeedParser;
import com.obrelio.drawer.Host;
import com.obrelio.drawer.WithServer;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Banner adverts: an article that an Atom feed puts in a banner group of the root feed's
 * AdvertGroupDefinitions reports loaded once the banner is in, with the banner after its head; a
 * YouTube video gets its player whatever the case of its media type.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentArticleTest extends WithServer {

    /**
     * This id ties the advert in publication.json to the advertGroups of the parsed entry; the two
     * must match.
     */
    private static final String BANNER_GROUP = "d1e2f3a4-0000-4000-8000-000000000502";
    /**
     * The banner's image id is used both for the copied png file name and for the img path that
     * the regex looks for.
     */
    private static final String BANNER = "3f6e2b7c-0a1b-4c2d-9e3f-000000000502";
    /**
     * The entry links this URL; it is also used to look up the article and must appear as nodeId
     * in the banner link.
     */
    private static final String ARTICLE = "http://reader-content.example/Content/Article/dpcdemo/a7c3e1d2-5b4a-4f6e-8d9c-000000000011";

    /** The sample publication with a banner advert in a group of its own and a YouTube video. */
    @BeforeClass
    public static void startServer() throws Exception {
        File content = Host.sample("");
        // The advert is inserted right after the array's opening bracket, and its trailing comma
        // keeps the existing entries valid JSON.
        Host.replace(content, "dpcdemo/publication.json", "\"adverts\": [",
                "\"adverts\": [{\"group\": \"" + BANNER_GROUP + "\", \"name\": \"Spring banner\", \"image\": \"" + BANNER
                + "\", \"type\": \"banner\", \"links\": [{\"url\": \"http://www.publisher.example/banner\", \"loc\": \"\"}]},");
        File images = new File(content, "dpcdemo/images");
        // The banner reuses an existing image's bytes under its own id, so a file exists for the
        // banner to be downloaded from.
        Files.copy(new File(images, "3f6e2b7c-0a1b-4c2d-9e3f-000000000501.png").toPath(), new File(images, BANNER + ".png").toPath());
        Host.replace(content, "dpcdemo/issues/9b1d5f0a-1c2e-4d3f-8a4b-000000000001/a7c3e1d2-5b4a-4f6e-8d9c-000000000013.html",
                "mediatype=\"uploadmp4\"", "mediatype=\"YouTube\"");
        // The server field is inherited from WithServer.
        server = Host.startServer(content);
    }

    @Test
    public void youTubeVideoGetsItsPlayer() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        // The root feed is loaded first so that its content set knows the issue feed looked up
        // next.
        Host.load(app.rootFeed, false);
        ContentFeed spring = app.rootFeed.getDcsm().getContentFeed("http://reader-content.example/Content/Feed/dpcdemo/9b1d5f0a-1c2e-4d3f-8a4b-000000000001");
        Host.load(spring, false);
        ContentArticle article = spring.getIssueDcsm().getContentArticle("http://reader-content.example/Content/Article/dpcdemo/a7c3e1d2-5b4a-4f6e-8d9c-000000000013");
        Host.load(article, false);
        // The HTML is passed as the message, so a failure prints it.
        assertTrue(article.getContentString(), article.getContentString().contains("<iframe class=\"youtube-player\""));
    }

    @Test
    public void articleInABannerGroupLoadsWithTheBannerAfterItsHead() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        Host.load(app.rootFeed, false);
        ContentFeed folder = app.rootFeed.getDcsm().getContentFeed("http://reader-content.example/Content/Feed/dpcdemo/f01de500-0000-4000-8000-000000000001");
        // A single-entry Atom feed puts the article into the folder with advertGroups naming the
        // banner group.
        new FeedParser().Parse(folder, "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:bramelin=\"http://www.bramelin.com\"><entry>"
                + "<id>a7c3e1d2-5b4a-4f6e-8d9c-000000000011</id><title>Welcome to Spring</title><category term=\"article\"/>"
                + "<link href=\"" + ARTICLE + "\"/><updated>1</updated><advertGroups>{\"" + BANNER_GROUP + "\":\"1\"}</advertGroups>"
                + "</entry></feed>");
        ContentArticle article = folder.getIssueDcsm().getContentArticle(ARTICLE);

        Host.load(article, false);
        String html = article.getContentString();
        // The banner div must come between </head> and <body>, its link carries the prefix, the
        // node id and an issue id, and group 1 captures the image's src path.
        Matcher banner = Pattern.compile("(?s).*</head><div name=\"hyperlink\" style=\"width:100%; text-align:center;\">"
                + "<a href=\"REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:http://www.publisher.example/banner&nodeId=" + ARTICLE
                + "&issId=[^\"]*\"><img style=\"width:100%;\" src=\"([^\"]*/img" + BANNER + "/[^\"]*)\"/></a></div> <body>.*").matcher(html);
        assertTrue(html, banner.matches());
        // The captured src is a local file path, and the file must exist once the article has
        // loaded.
        assertTrue(new File(banner.group(1)).isFile());
    }
}
