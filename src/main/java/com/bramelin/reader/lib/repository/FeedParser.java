/*
 * Turns an Atom-style XML feed held in a string into the content model of one ContentFeed, in a
 * single forward pass of an XmlPullParser. Most start tags either fill per-entry fields on this
 * parser instance or create and update content objects at once through the feed's content set
 * managers: page previews, PDFs, boxes, style sheets, list templates, publication groups and
 * adverts. When an entry element closes, the fields gathered so far go to saveContentFeed or
 * saveContentArticle, depending on the last category term read. Parse holds the feed's monitor for
 * the whole pass and clears the feed's arrays first. It sets needsParsing to false and marks the
 * feed downloaded only if the pass reaches its end without an exception.
 */
package com.bramelin.reader.lib.repository;

import android.os.Build;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedParser {

    static final String NS = "http://www.w3.org/2005/Atom"; // The namespace
    static final String IMP_NS = "http://www.bramelin.com"; // The namespace
    /*elements*/
    static final String FEED = "feed";
    /**
     * Serves three purposes: the element name matched at a start tag, the marker searched for in
     * the raw input string to cut out that element's XML, and the key under which that XML is
     * stored in the feed's extra data.
     */
    public static final String MULTIMEDIA_ITEMS = "multimediaItems";
    /**
     * Constants with the "bramelin:" prefix are compared against prefix plus local name. The others
     * are compared against the local name alone.
     */
    static final String MULTIMEDIA = "bramelin:multimedia";
    static final String CATEGORIES = "bramelin:categories";
    static final String ENTRY = "entry";
    static final String ITEM = "item";
    static final String LINK = "link";
    static final String DATA = "bramelin:data";
    static final String PAIDONLY = "paidonly";
    /**
     * Any of the three box element names is handled by the same branch, so the three are treated
     * the same in every way.
     */
    static final String BOX = "box";
    static final String BOX2 = "box2";
    static final String BOX3 = "box3";
    static final String MM_ITEM = "mmItem";
    static final String MM_ARTICLE = "mmArticle";
    static final String CONTENT = "content";
    static final String TITLE = "title";
    static final String SUMMARY = "summary";
    static final String ITUNES_PRODUCT_ID = "bramelin:androidProductID";
    static final String CATEGORY = "category";
    static final String IMG = "img";
    static final String USE_PDF_PRINT_PAGE = "usePdfPrintPages";
    /**
     * The element text is kept per entry and stored in a saved feed's extra data under this same
     * string as the key.
     */
    static final String ISSUE_TYPE = "issueType";
    static final String UPDATED = "updated";
    static final String REQUIRED_PERMISSIONS = "bramelin:requiredPermissions";
    static final String PAGE_PREVIEW = "pagePreview";
    static final String DEVICE_CSS_STYLE = "deviceCssStyle";
    static final String ISSUE_CSS_STYLE = "issueCssStyle";
    /**
     * Honoured only when the application reports canUseTemplates() and the feed being parsed is an
     * issue.
     */
    static final String ISSUE_TEMPLATE = "template";
    static final String ISSUE_GROUP = "bramelin:group";
    static final String PADI_ITEM = "bramelin:paidItem";
    static final String PADI_ITEMS = "bramelin:paidItems";
    static final String PREVIEW_ITEM = "bramelin:previewItem";
    static final String PREVIEW_ITEMS = "bramelin:previewItems";
    static final String TEST_DEVICE_UUID = "testDeviceUuid";
    static final String ADVERT_GROUPS = "advertGroups";
    static final String ADVERT_GROUP_DEFINITION = "advertGroupDefinition";
    static final String ADVERT_GROUP_DEFINITIONS = "advertGroupDefinitions";
    static final String ADVERT_DEFINITION = "advertDefinition";

    /*part of the content */
    static final String TYPE = "type";
    /**
     * Created when an advertGroupDefinitions element opens. Each definition is added to it when
     * that definition's end tag is read, and the whole list is handed to the application when the
     * container closes.
     */
    private ArrayList<ContentAdvertGroup> parsingAdvertGroupDefinitions;
    /**
     * Holds the definition currently open, and is null between definitions. Advert definitions are
     * attached to a group only while this is non-null.
     */
    ContentAdvertGroup parsingAdvertGroupDefinition;

    /**
     * Set by a page preview only when that page also produced a PDF. Box elements attach to it as
     * well as to the page.
     */
    private IContent lastContentPDFWritten;
    /**
     * Holds the page image written by the most recent pagePreview. Box elements that follow are
     * recorded as children of this page.
     */
    private IContent lastContentPageWritten;
    private String parsingProduct;
    /**
     * Boxed Boolean, set to false at the start and end of each entry. It only becomes true when a
     * paidonly element's text equals "true" in any case.
     */
    private Boolean parsingPaidOnly;
    private String parsingId;
    /**
     * Semicolon-separated tokens. saveContentArticle turns the v_, a_ and g_ prefixes into the
     * article's video, audio and gallery flags.
     */
    private String parsingMultimedia;
    /**
     * Passed as the issue groups of each feed entry saved by saveContentFeed.
     */
    private String parsingCategories;
    private String parsingImgUrl = "", parsingRequiredPermissions = "", currentElementName = "", parentUrl = "", currentText = "", parsingTitle = "", parsingSummary = "",
            parsingUpdated = "",
            parsingEntryUrl = "";
    /**
     * A value of 0 stands for an imageWidth or imageHeight attribute that is absent or empty. Only
     * saveContentFeed uses these values.
     */
    private int parsingImgWidth = 0, parsingImgHeight = 0;
    /**
     * Set with Boolean.valueOf, so it becomes true only for the text "true" in any case. Any other
     * text, including an empty one, gives false.
     */
    private boolean parsingUsePDFPrintPage = false;
    private String parsingIssueType = "";
    private String parsingAdvertGroups = "";

    /**
     * Chosen from the term of the last category element. It is not reset per entry, so an entry
     * with no category, or with an unknown term, is saved under the type left by the entry before
     * it.
     */
    private ContentType parsingContentType = null;
    private String parsingContentTypeString = null;


    /**
     * Reads inputString and rebuilds the feed's children, download list and arrays from it. Each
     * start tag is matched against the element names in turn, and the first matching branch
     * handles it. Entry end tags trigger the save methods, and fillFreeContentArrays runs once the
     * pass ends.
     */
    public void Parse(ContentFeed currentContentFeed, String inputString) {
        // Locking on the feed makes two threads that parse the same feed run one after the other.
        // The second then finds needsParsing false and returns without parsing again.
        synchronized (currentContentFeed) {
            if (!currentContentFeed.needsParsing) {
                return;
            }
            // Starts a fresh download list and drops the upsell article and preview list, because
            // the document may no longer contain them.
            currentContentFeed.childItemsToDownload = new ArrayList<>();
            currentContentFeed.Upsell_GooglePlay = null;
            currentContentFeed.previewOnlyItemUrls = null;
            // Clears every array the pass refills, so a re-parse does not add duplicates to what
            // an earlier parse left behind.
            currentContentFeed.getAtomArray_AvailableOnly().clear();
            currentContentFeed.getIssuePagesArray_AvailableOnly().clear();
            currentContentFeed.getAtomArrayWithPaidOnly().clear();
            currentContentFeed.getIssuePagesArrayWithPaidOnly().clear();
            currentContentFeed.getPublicationGroups().clear();
            // Reset so that box elements appearing before any pagePreview in this document attach
            // to nothing, instead of to a page from an earlier parse.
            lastContentPageWritten = null;
            lastContentPDFWritten = null;
            // Any exception is printed and ends the pass early. needsParsing then stays true and
            // the feed is not marked downloaded, so the next call parses it again from the start.
            try {
                //Delete current content feed's children relationships so that they can be re-recorded with the latest entries
                currentContentFeed.deleteChildRelationships();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace processing must stay on. The "bramelin:" branches compare getPrefix() +
                // ":" + name, and with namespaces off getPrefix() returns null, so those elements
                // would stop matching. The match depends on the literal prefix "bramelin" in the
                // document, not on the URI bound to it.
                factory.setNamespaceAware(true);
                XmlPullParser xmlParser = factory.newPullParser();
                // The whole document is already in memory as a string. The raw string is also
                // searched directly in the multimediaItems branch.
                xmlParser.setInput(new StringReader(inputString));

                // A new parser reports START_DOCUMENT first. The loop body handles the current
                // event and only then calls next().
                int eventType = xmlParser.getEventType();
                boolean done = false;
                String name = null;

                //Start the parse
                do {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // With namespace processing on, getName() returns the local name without
                        // any prefix. The prefixed branches add the prefix back themselves.
                        name = xmlParser.getName();
                        if (name == null) {
                            break;
                        }
                        // Clears the per-entry fields so values from the previous entry do not
                        // carry into this one.
                        if (name.equalsIgnoreCase(ENTRY)) {
                            parsingImgUrl = "";
                            parsingRequiredPermissions = "";
                            parsingTitle = "";
                            parsingSummary = "";
                            parsingUpdated = "";
                            parsingProduct = "";
                            parsingPaidOnly = false;
                            parsingId = "";
                            parsingAdvertGroups="";
                            parsingMultimedia="";
                        } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITIONS)) {
                            parsingAdvertGroupDefinitions = new ArrayList<>();
                        } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITION)) {
                            // Attributes are read with an empty namespace, which matches
                            // unprefixed attributes under namespace processing.
                            String id = xmlParser.getAttributeValue("", "id");
                            // The group is looked up on the feed's own content set manager, not on
                            // the issue manager used for pages and boxes.
                            parsingAdvertGroupDefinition = currentContentFeed.getDcsm().GetContentAdvertGroup(id);
                        } else if (name.equalsIgnoreCase(ADVERT_DEFINITION)) {
                            ContentImage advert = currentContentFeed.getDcsm().getContentImage(xmlParser.getAttributeValue("", "imageUrl"));
                            advert.setTitle(xmlParser.getAttributeValue("", "name"));
                            String contentType = xmlParser.getAttributeValue("", "type");
                            // Only these two type values change the advert's content type. Any
                            // other value leaves the type the image already had.
                            if (contentType.equalsIgnoreCase("intersitial")) {
                                advert.setContentType(ContentType.interstitialAdvert);
                            } else if (contentType.equalsIgnoreCase("banner")) {
                                advert.setContentType(ContentType.bannerAdvert);
                            }
                            // A missing or non-numeric height or width throws
                            // NumberFormatException. That exception ends the whole parse through
                            // the outer catch.
                            advert.setImageHeight(Integer.parseInt(xmlParser.getAttributeValue("", "height")));
                            advert.setImageWidth(Integer.parseInt(xmlParser.getAttributeValue("", "width")));
                            advert.setUpdated(xmlParser.getAttributeValue("", "updated"));
                            // The links attribute is stored as a raw string in extra data, without
                            // being parsed.
                            advert.getExtraData().put(Content.EXTRA_DATA_LINK_MAP, xmlParser.getAttributeValue("", "links"));
                            // An advert definition outside any open group definition is still
                            // created and configured, but it is added to no group.
                            if (parsingAdvertGroupDefinition != null) {
                                parsingAdvertGroupDefinition.adverts.add(advert);
                            }
                        } else if (name.equalsIgnoreCase(ADVERT_GROUPS)) {
                            // nextText() reads the element's text and leaves the parser on that
                            // element's END_TAG. The next() call at the bottom of the loop then
                            // moves past it, so the end-tag branch never sees this element close.
                            // The same holds for every branch that calls nextText().
                            parsingAdvertGroups = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(TITLE)) {
                            parsingTitle = xmlParser.nextText();
                        }else if (name.equalsIgnoreCase(PAIDONLY)) {
                            // Only the text "true", in any case, sets the flag. Anything else
                            // leaves the false value set when the entry opened.
                            String paid = xmlParser.nextText();
                            if (paid != null) {
                                if (paid.equalsIgnoreCase("true")) {
                                    parsingPaidOnly = true;
                                }
                            }
                        } else if (name.equalsIgnoreCase(LINK)) {
                            // If an entry has more than one link, the href of the last one is used
                            // as the entry URL when the entry is saved.
                            parsingEntryUrl = xmlParser.getAttributeValue("", "href");
                        } else if (name.equalsIgnoreCase(CATEGORY)) {
                            parsingContentTypeString = xmlParser.getAttributeValue("", "term");
                            if (parsingContentTypeString.equalsIgnoreCase("issue")) {
                                parsingContentType = ContentType.issue;
                            } else if (parsingContentTypeString.equalsIgnoreCase("folder")) {
                                parsingContentType = ContentType.feed;
                            } else if (parsingContentTypeString.equalsIgnoreCase("article")) {
                                parsingContentType = ContentType.article;
                            } else if (parsingContentTypeString.equalsIgnoreCase("javascriptapp")) {
                                // A javascriptapp term is saved exactly like an article.
                                parsingContentType = ContentType.article;
                            } else if (parsingContentTypeString.equalsIgnoreCase("intersitialadvertarticle")) {
                                parsingContentType = ContentType.interstitialAdvert;
                            }
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(DATA)) {
                            // The data element describes the feed being parsed rather than an
                            // entry, so its parentUrl is written straight onto the feed.
                            parentUrl = xmlParser.getAttributeValue("", "parentUrl");
                            currentContentFeed.setParentUrl(parentUrl);
                            currentContentFeed.checkParentRelationshipExists();
                        } else if (name.equalsIgnoreCase(SUMMARY)) {
                            parsingSummary = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(UPDATED)) {
                            parsingUpdated = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase("id")) {
                            parsingId = xmlParser.nextText();
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(ITUNES_PRODUCT_ID)) {
                            parsingProduct = xmlParser.nextText();
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(REQUIRED_PERMISSIONS)) {
                            parsingRequiredPermissions = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(TEST_DEVICE_UUID)) {
                            // The device flag on the application is set only when this device's id
                            // matches the element text, ignoring case.
                            String testDeviceUUID = xmlParser.nextText();
                            if (ReaderLibApplicationBase.getDeviceID().equalsIgnoreCase(testDeviceUUID)) {
                                ReaderLibApplicationBase.getInstance().isTestDevice = true;
                            }
                            currentContentFeed.setIsTestDevice(true);
                        } else if (name.equalsIgnoreCase(ISSUE_TYPE)) {
                            parsingIssueType = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(USE_PDF_PRINT_PAGE)) {
                            parsingUsePDFPrintPage = Boolean.valueOf(xmlParser.nextText());
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(CATEGORIES)) {
                            parsingCategories = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(MM_ARTICLE)) {
                            // An mmArticle without a src attribute is ignored. A src already in
                            // the list is not added a second time.
                            String articleStr = xmlParser.getAttributeValue("", "src");
                            if (articleStr != null) {
                                ContentArticle newMmArticle = currentContentFeed.getIssueDcsm().getContentArticle(articleStr);
                                if (!currentContentFeed.multimediaItems.contains(newMmArticle)) {
                                    currentContentFeed.multimediaItems.add(newMmArticle);
                                }
                            }
                        } else if (name.equalsIgnoreCase(MM_ITEM)) {
                            // An mmItem always attaches to whichever article is last in
                            // multimediaItems. The items must therefore follow their mmArticle,
                            // and a repeated mmArticle that was skipped leaves them on the earlier
                            // last article.
                            ContentArticle lastMmArticle = null;
                            if (currentContentFeed.multimediaItems.size() > 0) {
                                lastMmArticle = currentContentFeed.multimediaItems.get(currentContentFeed.multimediaItems.size() - 1);
                            }
                            if (lastMmArticle != null) {
                                String mmItemType = xmlParser.getAttributeValue("", "type");
                                String mmItemSrc = xmlParser.getAttributeValue("", "src");

                                if (lastMmArticle != null && mmItemType != null && mmItemSrc != null) {
                                    Content mmContentItem = null;
                                    // Only the Audio and Video types create an item. Any other
                                    // type is ignored.
                                    if (mmItemType.equalsIgnoreCase("Audio")) {
                                        mmContentItem = currentContentFeed.getIssueDcsm().getContentExternalAudio(mmItemSrc);
                                    } else if (mmItemType.equalsIgnoreCase("Video")) {
                                        mmContentItem = currentContentFeed.getIssueDcsm().getContentExternalVideo(mmItemSrc);
                                    }
                                    if (mmContentItem != null) {
                                        mmContentItem.setTitle(xmlParser.getAttributeValue("", "name"));
                                        mmContentItem.setUpdated(xmlParser.getAttributeValue("", "updated"));
                                        if (!lastMmArticle.getMultimediaItems().contains(mmContentItem)) {
                                            lastMmArticle.getMultimediaItems().add(mmContentItem);
                                        }
                                        // Also adding the item to the cacheable children makes it
                                        // part of what is cached with the article. The contains
                                        // checks keep a re-parse from adding it twice.
                                        if (!lastMmArticle.getCacheableContentChildItems().contains(mmContentItem)) {
                                            lastMmArticle.getCacheableContentChildItems().add(mmContentItem);
                                        }
                                    }
                                }
                            }
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(MULTIMEDIA)) {
                            parsingMultimedia = xmlParser.nextText();
                        } else if (name.equalsIgnoreCase(DEVICE_CSS_STYLE)) {
                            //only record the device css style if we are on a rootFeed.
                            if (currentContentFeed.getContentType() == ContentType.rootfeed) {
                                // The sheet is added to the download list and the queue and stored
                                // on the feed. It is then started with the feed as its display
                                // target, so its download begins while parsing continues.
                                ContentCssStyleSheet cssStyle = currentContentFeed.getIssueDcsm().getContentCssStyleSheet(xmlParser
                                        .getAttributeValue("", "url"));
                                cssStyle.setUpdated(xmlParser.getAttributeValue("", "updated"));
                                cssStyle.initLocalFilePath("");
                                currentContentFeed.childItemsToDownload.add(cssStyle);
                                currentContentFeed.addObjectToQueue(cssStyle);
                                currentContentFeed.contentCssStyleSheet = cssStyle;
                                cssStyle.startLoadingWithDisplayTarget(currentContentFeed, false, 0);
                            }
                        } else if (name.equalsIgnoreCase(ISSUE_CSS_STYLE)) {
                            //only record the issue css style if we are on an issue
                            if (currentContentFeed.getContentType() == ContentType.issue) {
                                // Follows the same steps as the device style sheet, but only for
                                // issues. Both branches write to the same contentCssStyleSheet
                                // field.
                                ContentCssStyleSheet cssStyle = currentContentFeed.getIssueDcsm().getContentCssStyleSheet(xmlParser
                                        .getAttributeValue("", "url"));
                                cssStyle.setUpdated(xmlParser.getAttributeValue("", "updated"));
                                cssStyle.initLocalFilePath("");
                                currentContentFeed.childItemsToDownload.add(cssStyle);
                                currentContentFeed.addObjectToQueue(cssStyle);
                                currentContentFeed.contentCssStyleSheet = cssStyle;
                                cssStyle.startLoadingWithDisplayTarget(currentContentFeed, false, 0);
                            }
                        } else if (name.equalsIgnoreCase(ISSUE_TEMPLATE) && currentContentFeed.readerLibApplication.canUseTemplates()) {
                            //only record the list template if we are on an issue.
                            if (currentContentFeed.getContentType() == ContentType.issue) {
                                String url = xmlParser.getAttributeValue("", "url");
                                ContentListTemplate listTemplate = currentContentFeed.getIssueDcsm().getContentListTemplate(url);
                                listTemplate.initLocalFilePath(currentContentFeed.getIssueDcsm().getListTemplateFilename(url));
                                // For a url such as a/templates/v12/list.html, group 1 is v12 and
                                // becomes the updated value. A url with fewer than two path
                                // segments after a slash does not match, and updated is left as it
                                // was.
                                Pattern pattern =
                                        Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)$"); //the second-to-last path segment is used as the update version
                                Matcher matcher = pattern.matcher(url);
                                if (matcher.find()) {
                                    String updated = matcher.group(1);
                                    listTemplate.setUpdated(updated);
                                }
                                currentContentFeed.childItemsToDownload.add(listTemplate);
                                currentContentFeed.addObjectToQueue(listTemplate);
                                currentContentFeed.contentListTemplate = listTemplate;
                                // The url attribute was read before this call on purpose.
                                // nextText() moves the parser past the start tag, after which its
                                // attributes can no longer be read.
                                String dataJson = xmlParser.nextText();
                                currentContentFeed.loadDataJson(dataJson);
                                // Loading starts only after the data JSON is in place on the feed.
                                listTemplate.startLoadingWithDisplayTarget(currentContentFeed, false, 0);
                            }
                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(ISSUE_GROUP)) {
                            //only record publication groups if we are on a rootFeed.
                            if (currentContentFeed.getContentType() == ContentType.rootfeed) {
                                ContentFeed.PublicationGroup group = currentContentFeed.new PublicationGroup();
                                group.groupId = xmlParser.getAttributeValue("", "id");
                                group.title = xmlParser.getAttributeValue("", "title");
                                group.description = xmlParser.getAttributeValue("", "desc");
                                group.colorString = xmlParser.getAttributeValue("", "color");
                                // Defaults to 0. Integer.parseInt throws NumberFormatException for
                                // a missing or non-numeric sortOrder, and the empty catch keeps
                                // that default instead of ending the parse.
                                group.sortOrder = 0;
                                try {

                                    group.sortOrder = Integer.parseInt(xmlParser.getAttributeValue("", "sortOrder"));

                                } catch (NumberFormatException e) {
                                }

                                ArrayList<ContentFeed.PublicationGroup> groups = currentContentFeed.getPublicationGroups();
                                groups.add(group);
                            }
                        } else if (name.equalsIgnoreCase(IMG)) {
                            parsingImgUrl = xmlParser.getAttributeValue("", "src");
                            String attr = xmlParser.getAttributeValue("", "imageWidth");

                            // For example, imageWidth="640" gives 640, while an absent or empty
                            // attribute gives 0. A non-numeric value throws and ends the whole
                            // parse.
                            parsingImgWidth = attr != null && !attr.equalsIgnoreCase("") ? Integer.valueOf(attr) : 0;
                            attr = xmlParser.getAttributeValue("", "imageHeight");
                            parsingImgHeight = attr != null && !attr.equalsIgnoreCase("") ? Integer.valueOf(attr) : 0;
                        } else if (name.equalsIgnoreCase(PAGE_PREVIEW)) {
                            String namePage = xmlParser.getAttributeValue("", "name");
                            String src = xmlParser.getAttributeValue("", "src");
                            String pdfUrl = xmlParser.getAttributeValue("", "pdfUrl");

                            // Width and height are required. Integer.valueOf throws
                            // NumberFormatException for a missing or non-numeric value, and that
                            // ends the parse.
                            int pageWidth = Integer.valueOf(xmlParser.getAttributeValue("", "width"));
                            int pageHeight = Integer.valueOf(xmlParser.getAttributeValue("", "height"));

                            // Cleared for every page so that a page without a PDF does not pass
                            // its boxes to the previous page's PDF.
                            lastContentPDFWritten = null;
                            // A PDF is created only when pdfUrl is non-empty, the platform is API
                            // level 21 or above, and VarsBase.usePDFControlIfCan is set.
                            if (pdfUrl != null && !pdfUrl.isEmpty() && Build.VERSION.SDK_INT >= 21
                                    && VarsBase.usePDFControlIfCan) { //pdf view only available in 5.0 and above
                                ContentPDF contentPDF = currentContentFeed.getIssueDcsm().getContentPDF(pdfUrl);

                                contentPDF.setTitle(namePage);
                                contentPDF.setUrl(pdfUrl);
                                contentPDF.setImageWidth(pageWidth);
                                contentPDF.setImageHeight(pageHeight);
                                contentPDF.setImageSrc(src);
                                // When a local copy already exists on disk, the PDF counts as
                                // downloaded and is not fetched again.
                                if (!contentPDF.getLocalFilePath().equals("") && new File(contentPDF.getLocalFilePath()).exists()) {
                                    contentPDF.markContentAsDownloaded();
                                }

                                currentContentFeed.recordPDFChild(contentPDF);
                                // Box elements that follow are attached to the most recently
                                // written page and to that page's PDF, if it has one.
                                lastContentPDFWritten = contentPDF;
                            }

                            // A page image keyed by src is always created, whether or not a PDF
                            // was made for the page.
                            ContentImagePage contentPageImage = currentContentFeed.getIssueDcsm().getContentImagePage(src);
                            Boolean paid;
                            String paidOnlyStr = xmlParser.getAttributeValue("", "paidonly");
                            if (paidOnlyStr != null) {
                                paid = paidOnlyStr.equalsIgnoreCase("true") ? true : false;
                            } else {
                                paid = false;
                            }
                            contentPageImage.setTitle(namePage);
                            contentPageImage.setUrl(src);
                            contentPageImage.setImageWidth(pageWidth);
                            contentPageImage.setImageHeight(pageHeight);
                            // Clears the page's existing children, so the box elements that follow
                            // record them again from this document without duplicates.
                            contentPageImage.deleteChildRelationships();


                            currentContentFeed.recordImageChild(contentPageImage);

                            lastContentPageWritten = contentPageImage;
                        } else if (name.equalsIgnoreCase(BOX) || name.equalsIgnoreCase(BOX2) || name.equalsIgnoreCase(BOX3)) {

                            String boxType = xmlParser.getAttributeValue("", "type");
                            String boxUrl = xmlParser.getAttributeValue("", "url");
                            Content boxContent = null;
                            DownloadedContentSetManager dcsm = currentContentFeed.getIssueDcsm();
                            // Type matching ignores case. The Audio and Image types also need
                            // their VarsBase switches on. An unknown type, or a disabled one,
                            // leaves boxContent null, and the box is skipped.
                            if (boxType.equalsIgnoreCase("Article")) {
                                boxContent = dcsm.getContentArticle(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Telephone")) {
                                boxContent = dcsm.getContentExternalTel(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Url")) {
                                boxContent = dcsm.getContentExternalUrl(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Email")) {
                                boxContent = dcsm.getContentExternalEmail(boxUrl);
                            } else if (boxType.equalsIgnoreCase("PageImage")) {
                                boxContent = dcsm.getContentImagePage(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Folder")) {
                                boxContent = dcsm.getContentFeed(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Audio") && VarsBase.enableAudio) {
                                boxContent = dcsm.getContentExternalAudio(boxUrl);
                            } else if (boxType.equalsIgnoreCase("Video")) {
                                // When additionalUrl ends in .mp4, a video is created from it only
                                // if mp4 video is enabled. Otherwise the box url is used, and only
                                // if web video is enabled. For example, additionalUrl clip.mp4
                                // with mp4 disabled gives no box.
                                String additionalUrl = xmlParser.getAttributeValue("", "additionalUrl");
                                if (additionalUrl != null && additionalUrl.endsWith(".mp4")) {
                                    if (VarsBase.enableMp4Video) {
                                        boxContent = dcsm.getContentExternalVideo(additionalUrl);
                                    }
                                } else {
                                    if (VarsBase.enableWebVideo) {
                                        boxContent = dcsm.getContentExternalVideo(boxUrl);
                                    }
                                }
                            } else if (boxType.equalsIgnoreCase("Image") && VarsBase.enableGallery) {
                                //in extra data we store the url of the article that the image is in.
                                String additionalUrl = xmlParser.getAttributeValue("", "additionalUrl");
                                // The image's extra data always gets an articleUrl key, empty when
                                // the attribute is absent.
                                if (additionalUrl == null) {
                                    additionalUrl = "";
                                }
                                boxContent = dcsm.getContentImage(boxUrl);
                                JSONObject extraData = boxContent.getExtraData();
                                extraData.put("articleUrl", additionalUrl);
                                boxContent.setExtraData(extraData);
                            }

                            //try and write the new item to the box, if it exists:
                            if (boxContent != null) {

                                // Both values are 1 only when the attribute parses as true,
                                // ignoring case. An absent attribute or any other value gives 0,
                                // so autoplay="TRUE" gives 1 and autoplay="yes" gives 0.
                                int autoPlay = 0;
                                int visibility = 0;
                                if (xmlParser.getAttributeValue("", "autoplay") != null) {
                                    if (Boolean.parseBoolean(xmlParser.getAttributeValue("", "autoplay"))) {
                                        autoPlay = 1;
                                    } else {
                                        autoPlay = 0;
                                    }
                                }

                                if (xmlParser.getAttributeValue("", "visible") != null) {
                                    if (Boolean.parseBoolean(xmlParser.getAttributeValue("", "visible"))) {
                                        visibility = 1;
                                    } else {
                                        visibility = 0;
                                    }
                                }

                                // The box title fills in only an empty title, so a title the
                                // content already has is kept.
                                if (boxContent.getTitle() == null || boxContent.getTitle().length() == 0) {
                                    boxContent.setTitle(xmlParser.getAttributeValue("", "title"));
                                }

                                // The box content is synced with the database before it is
                                // recorded as a child of the page or PDF.
                                boxContent.syncContentObjectWithDatabase();

                                String locationString = xmlParser.getAttributeValue("", "loc");
                                // The same box is recorded on the last page and, if that page had
                                // one, on its PDF. Both records get the same location string,
                                // visibility and autoplay values.
                                if (lastContentPageWritten != null) {
                                    ((ContentImagePage) lastContentPageWritten).recordBoxChild(boxContent, lastContentPageWritten.getDcsm(), locationString, visibility, autoPlay);
                                }
                                if (lastContentPDFWritten != null) {
                                    ((ContentPDF) lastContentPDFWritten).recordBoxChild(boxContent, lastContentPDFWritten.getDcsm(), locationString, visibility, autoPlay);
                                }

                            }

                        } else if (name.equalsIgnoreCase(MULTIMEDIA_ITEMS)) {
                            //create an array to store these
                            currentContentFeed.multimediaItems = new ArrayList<ContentArticle>();
                            // Cuts the raw XML of this element out of the input string. For input
                            // containing <multimediaItems><mmArticle src="a"/></multimediaItems>,
                            // startLoc points at the opening name and endLoc at the closing name.
                            // The stored string is then the opening tag with the bramelin
                            // namespace declaration, followed by ><mmArticle src="a"/></ and the
                            // closing multimediaItems>. With only one occurrence in the input,
                            // endLoc equals startLoc and nothing is stored. The child elements are
                            // still parsed by the branches above.
                            int startLoc = inputString.indexOf(MULTIMEDIA_ITEMS);
                            int endLoc = inputString.lastIndexOf(MULTIMEDIA_ITEMS);
                            if (endLoc >= startLoc + MULTIMEDIA_ITEMS.length()) {
                                String mmItemsXmlElement = "<multimediaItems xmlns:bramelin=\"http://www.bramelin.com\" " +
                                        inputString.substring(startLoc + MULTIMEDIA_ITEMS.length(), endLoc) + MULTIMEDIA_ITEMS + ">";
                                JSONObject extraData = currentContentFeed.getExtraData();
                                extraData.put(MULTIMEDIA_ITEMS, mmItemsXmlElement);
                                currentContentFeed.setExtraData(extraData);
                            }

                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(PADI_ITEMS)) {

                            // Opening the container starts a new list. Each paidItem that follows
                            // appends its src attribute to it.
                            currentContentFeed.paidOnlyItemUrls = new ArrayList<String>();

                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(PADI_ITEM)) {

                            currentContentFeed.paidOnlyItemUrls.add(xmlParser.getAttributeValue("", "src"));

                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(PREVIEW_ITEMS)) {

                            // Replaces the list cleared at the start of Parse. Each previewItem
                            // that follows appends its src attribute to it.
                            currentContentFeed.previewOnlyItemUrls = new ArrayList<String>();

                        } else if ((xmlParser.getPrefix() + ":" + name).equalsIgnoreCase(PREVIEW_ITEM)) {

                            currentContentFeed.previewOnlyItemUrls.add(xmlParser.getAttributeValue("", "src"));

                        }
                        break;
                    // Text events are ignored. Text is read only through nextText() in the
                    // start-tag branches.
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        if (name.equalsIgnoreCase(currentElementName)) {
                            if (currentText == null) {
                                currentText = "";
                            }
                        } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITION)) {
                            // Only a group that was found when its start tag opened is added to
                            // the list.
                            if (parsingAdvertGroupDefinition != null) {
                                parsingAdvertGroupDefinitions.add(parsingAdvertGroupDefinition);
                                parsingAdvertGroupDefinition = null;
                            }
                        } else if (name.equalsIgnoreCase(ADVERT_GROUP_DEFINITIONS)) {
                            // Makes the parsed list the application's advert group definitions.
                            ReaderLibApplicationBase.getInstance().advertGroupDefinitions = parsingAdvertGroupDefinitions;
                        } else if (name.equalsIgnoreCase(ENTRY)) {

                            // Issue and folder entries are saved as feeds, and article and
                            // javascriptapp entries as articles. Interstitial adverts are saved
                            // only when adverts are enabled, and entries of any other type are
                            // dropped.
                            if (parsingContentType == ContentType.issue || parsingContentType == ContentType.feed) {
                                saveContentFeed(currentContentFeed);
                            } else if (parsingContentType == ContentType.article || (VarsBase.enableAdverts && parsingContentType == ContentType.interstitialAdvert)) {
                                saveContentArticle(currentContentFeed);
                            }
                            // Resets the per-entry fields after saving. Width, height, content
                            // type, categories, multimedia and the pdf-print flag are not among
                            // them.
                            parsingImgUrl = "";
                            parsingId = "";
                            parsingProduct = "";
                            parsingRequiredPermissions = "";
                            parsingTitle = "";
                            parsingSummary = "";
                            parsingUpdated = "";
                            parsingIssueType = "";
                            parsingPaidOnly = false;
                            parsingAdvertGroups="";
                        }
                        break;
                    }
                    // Checking stopParsing after every event lets the application end the pass
                    // early. The code after the loop still runs, so the feed is marked parsed with
                    // whatever was read up to that point.
                    eventType = xmlParser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT || done || currentContentFeed.readerLibApplication.stopParsing) {
                        done = true;


                        break;
                    }

                }
                while (!done) ;

                //after parsing, fill the arrays of parsed content
                currentContentFeed.fillFreeContentArrays();


                // Reached only when the loop ends without an exception.
                currentContentFeed.markContentAsDownloaded();
                currentContentFeed.needsParsing = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds or updates an article, or an interstitial advert, from the fields gathered for the
     * entry that just closed. It records the result as a child of the feed, unless it is the
     * upsell article.
     */
    private void saveContentArticle(ContentFeed currentContentFeed) {

        ContentArticle ca;

        // Articles are keyed by the entry's link URL, while interstitial adverts are keyed by the
        // entry's id.
        if (parsingContentType == ContentType.article) {
            ca = currentContentFeed.getIssueDcsm().getContentArticle(parsingEntryUrl);
        } else {
            ca = currentContentFeed.getIssueDcsm().getContentIntersitialAdvert(parsingId);
        }

        ca.setUsePdfPrintPages(parsingUsePDFPrintPage);
        ca.setImageUrl(parsingImgUrl);
        ca.setProduct(parsingProduct);
        ca.setSummary(WhichMiscHelpers.replaceRupeeSign(parsingSummary));
        ca.setTitle(WhichMiscHelpers.replaceRupeeSign(parsingTitle));
        ca.setContentType(parsingContentType);
        ca.setParentUrl(currentContentFeed.getUrl());
        ca.setUpdated(parsingUpdated);
        ca.setContentTypeString(parsingContentTypeString);
        // The article is synced with the database after the plain fields are set, and the advert
        // groups are written to its extra data afterwards.
        ca.syncContentObjectWithDatabase();
        JSONObject extraData = ca.getExtraData();
        try {
            extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, parsingAdvertGroups);
            ca.setExtraData(extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //if there's an upsell_googleplay atom, record this in the publication
        if (ca.getTitle().trim().equalsIgnoreCase("Upsell_GooglePlay")) {
            currentContentFeed.Upsell_GooglePlay = ca;
        } else {

            currentContentFeed.recordChild(ca);
        }

        if (parsingMultimedia != null) {
            // For example, "v_1;g_2" sets the video and gallery flags, while an empty string
            // splits into one empty token and sets nothing. These flags are only ever set to true
            // here, never cleared.
            String[] multimediaItems = parsingMultimedia.split(";");
            for (String mmItem : multimediaItems) {
                if (mmItem.startsWith("v_")) {
                    ca.hasVideoMultimedia = true;
                } else if (mmItem.startsWith("a_")) {
                    ca.hasAudioMultimedia = true;
                } else if (mmItem.startsWith("g_")) {
                    ca.hasGalleryMultimedia = true;
                }
            }
        }

    }

    /**
     * Builds or updates a child feed or issue from the entry's fields and records it on the feed.
     * An issue that still shares its parent's content set manager is given one of its own.
     */
    private void saveContentFeed(ContentFeed currentContentFeed) {

        ContentFeed cf = currentContentFeed.getIssueDcsm().getContentFeed(parsingEntryUrl);
        // Unlike saveContentArticle, this syncs with the database before the entry's fields are
        // applied.
        cf.syncContentObjectWithDatabase();
        cf.setImageUrl(parsingImgUrl);
        cf.setImageWidth(parsingImgWidth);
        cf.setImageHeight(parsingImgHeight);
        cf.setProduct(parsingProduct);
        cf.setUsePdfPrintPages(parsingUsePDFPrintPage);
        cf.setRequiredPermissions(parsingRequiredPermissions);
        cf.setSummary(WhichMiscHelpers.replaceRupeeSign(parsingSummary));
        cf.setTitle(WhichMiscHelpers.replaceRupeeSign(parsingTitle));
        cf.setContentType(parsingContentType);
        cf.setParentUrl(currentContentFeed.getUrl());
        cf.setUpdated(parsingUpdated);
        cf.setIssueGroups(parsingCategories);
        cf.setContentTypeString(parsingContentTypeString);
        JSONObject extraData = cf.getExtraData();
        try {
            // The issue type and advert groups go into extra data. JSONObject.put throws
            // JSONException only for keys or values it cannot store, and such an error is printed
            // and skipped.
            extraData.put(ISSUE_TYPE, parsingIssueType);
            extraData.put(Content.EXTRA_DATA_ADVERT_GROUPS, parsingAdvertGroups);
            cf.setExtraData(extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        currentContentFeed.recordChild(cf);

        //an issue still sharing its parent's dcsm gets a dcsm of its own
        if (parsingContentType == ContentType.issue && cf.getDcsm() == cf.getIssueDcsm()) {
            cf.setIssueDcsm(new DownloadedContentSetManager(currentContentFeed.getDcsm().getReaderLibApplication(), cf));
        }

    }

}
