package stubs.contentserver;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * One container folder of the content directory, read from disk for every request:
 * publication.json (root feed uuid, groups, tag groups, adverts), users.json, config.json,
 * images/{imageId}.png|jpg, media/{file}, issues/{issueId}/issue.json with its articles
 * {articleId}.html and print pages pages/{pageId}.png (+ {pageId}.pdf).
 * Builds the JSON feeds FeedJsonParser reads and the article XHTML ArticleParser reads; every URL
 * it emits starts with base (http://host[:port]).
 */
final class Publication {

    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w:-]*)([^>]*)>");
    private static final Pattern REF = Pattern.compile("(\\s[\\w:-]+=\")(images|media)/([^\"]+)\"");
    private static final Pattern ENTITY = Pattern.compile("&(#?\\w+);");
    private static final Map<String, Integer> ENTITIES = new HashMap<>();
    static {
        ENTITIES.put("nbsp", 160);
        ENTITIES.put("copy", 169);
        ENTITIES.put("reg", 174);
        ENTITIES.put("pound", 163);
        ENTITIES.put("euro", 8364);
        ENTITIES.put("ndash", 8211);
        ENTITIES.put("mdash", 8212);
        ENTITIES.put("lsquo", 8216);
        ENTITIES.put("rsquo", 8217);
        ENTITIES.put("ldquo", 8220);
        ENTITIES.put("rdquo", 8221);
        ENTITIES.put("hellip", 8230);
    }

    final String container;
    final File dir;
    final String base;
    final JsonNode pub;
    final List<Issue> issues = new ArrayList<>();

    /** Returns null when the content directory has no folder for this container. */
    static Publication load(File contentDir, String container, String base) throws IOException {
        File dir = new File(contentDir, container);
        if (container.isEmpty() || container.contains("..") || !new File(dir, "publication.json").isFile()) {
            return null;
        }
        return new Publication(dir, container, base);
    }

    private Publication(File dir, String container, String base) throws IOException {
        this.dir = dir;
        this.container = container;
        this.base = base;
        this.pub = JSON.readTree(new File(dir, "publication.json"));
        File[] issueDirs = new File(dir, "issues").listFiles(File::isDirectory);
        if (issueDirs != null) {
            for (File d : issueDirs) {
                issues.add(new Issue(d));
            }
        }
        issues.sort(Comparator.comparingInt((Issue i) -> i.json.path("sortOrder").asInt())
                .thenComparing(i -> i.json.path("publishDate").asText()));
    }

    String rootFeedUUID() {
        return pub.path("rootFeedUUID").asText();
    }

    String url(String route, String id) {
        return base + "/" + route + "/" + container + "/" + id;
    }

    // ---------------------------------------------------------------- root feed

    ObjectNode rootFeed() throws IOException {
        ObjectNode root = JSON.createObjectNode();
        root.put("IsTestDevice", false);
        ArrayNode groups = root.putArray("Groups");
        int order = 0;
        for (JsonNode g : pub.path("groups")) {
            boolean tags = g.path("tags").asBoolean();
            ObjectNode o = groups.addObject();
            o.put("Id", g.path("id").asText());
            o.put("Title", g.path("title").asText());
            o.put("Desc", g.path("desc").asText());
            o.put("Color", g.path("color").asText());
            o.put("Type", tags ? 1 : 0);
            o.put("Manageable", tags);
            o.put("Expandable", true);
            o.put("ExpandOnStart", g.path("expandOnStart").asBoolean());
            o.put("SortOrder", ++order);
        }
        ArrayNode tagGroups = root.putArray("TagGroups");
        for (JsonNode tg : pub.path("tagGroups")) {
            ObjectNode o = tagGroups.addObject();
            o.put("Id", tg.path("id").asText());
            o.put("Name", tg.path("name").asText());
            o.put("Color", tg.path("color").asText());
            o.put("GroupId", tg.path("group").asText());
            ArrayNode tagArray = o.putArray("Tags");
            for (JsonNode t : tg.path("tags")) {
                tagArray.addObject().put("Id", t.path("id").asText()).put("Name", t.path("name").asText())
                        .put("Color", t.path("color").asText()).put("Compulsory", t.path("compulsory").asBoolean());
            }
        }
        root.set("AdvertGroupDefinitions", advertGroups());
        ArrayNode list = root.putArray("Issues");
        for (Issue issue : issues) {
            list.add(issue.entry());
        }
        // Each issue with tagged articles is also a tag issue, under its first tag; the tags feed's
        // LatestIssue and its articles' IssueId find it by its id.
        ArrayNode tagIssues = root.putArray("TagIssues");
        for (Issue issue : issues) {
            String tag = issue.firstTag(null);
            if (tag != null) {
                tagIssues.add(issue.entry().put("TagId", tag));
            }
        }
        return root;
    }

    private ArrayNode advertGroups() throws IOException {
        Map<String, ObjectNode> groups = new LinkedHashMap<>();
        Map<String, StringBuilder> stamps = new HashMap<>();
        for (JsonNode a : pub.path("adverts")) {
            String groupId = a.path("group").asText();
            ObjectNode group = groups.get(groupId);
            if (group == null) {
                group = JSON.createObjectNode().put("Id", groupId).put("Updated", "");
                group.putArray("AdvertDefinitions");
                groups.put(groupId, group);
                stamps.put(groupId, new StringBuilder());
            }
            File image = image(a.path("image").asText());
            BufferedImage img = ImageIO.read(image);
            ObjectNode def = ((ArrayNode) group.get("AdvertDefinitions")).addObject();
            def.put("ImageUrl", url("Image", a.path("image").asText()));
            def.put("Name", a.path("name").asText());
            def.put("Type", "banner".equals(a.path("type").asText()) ? 1 : 0);
            def.put("Width", img.getWidth());
            def.put("Height", img.getHeight());
            ArrayNode links = def.putArray("Links");
            for (JsonNode l : a.path("links")) {
                // Interstitials read "Url", banners the lowercase "url".
                links.addObject().put("Url", l.path("url").asText()).put("url", l.path("url").asText())
                        .put("Loc", l.path("loc").asText());
            }
            stamps.get(groupId).append(def.toString()).append(hash(Files.readAllBytes(image.toPath())));
        }
        ArrayNode result = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> e : groups.entrySet()) {
            e.getValue().put("Updated", hash(stamps.get(e.getKey()).toString()));
            result.add(e.getValue());
        }
        return result;
    }

    JsonNode advert(String imageId) {
        for (JsonNode a : pub.path("adverts")) {
            if (a.path("image").asText().equals(imageId)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- lookups

    Issue issue(String id) {
        for (Issue issue : issues) {
            if (issue.id.equals(id)) {
                return issue;
            }
        }
        return null;
    }

    Article article(String id) throws IOException {
        for (Issue issue : issues) {
            for (Article a : issue.articles()) {
                if (a.id.equals(id)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** An image id names images/{id}.* or a print page issues/{issueId}/pages/{id}.png|jpg. */
    File image(String id) {
        File found = find(new File(dir, "images"), id);
        for (int i = 0; found == null && i < issues.size(); i++) {
            found = find(new File(issues.get(i).dir, "pages"), id);
        }
        return found;
    }

    private static File find(File folder, String id) {
        for (String ext : new String[] {".png", ".jpg", ".jpeg"}) {
            File f = new File(folder, id + ext);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    File media(String name) {
        File f = new File(new File(dir, "media"), name);
        return name.contains("..") || !f.isFile() ? null : f;
    }

    /** The tag group holding the tag, and the tag itself; null when no group has it. */
    JsonNode[] tagAndGroup(String tagId) {
        for (JsonNode tg : pub.path("tagGroups")) {
            for (JsonNode t : tg.path("tags")) {
                if (t.path("id").asText().equals(tagId)) {
                    return new JsonNode[] {t, tg};
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- tags feed and search

    /**
     * The articles carrying any of the tags, as a TOC of tag articles (FeedJsonParser.run(false)),
     * and the most recently published issue with such articles (one of the root feed's TagIssues) as
     * LatestIssue, which the list template reads as id and title; where no issue has them, the most
     * recently published of all the TagIssues, as the page reads LatestIssue on every answer.
     */
    ObjectNode tagsFeed(Collection<String> tagIds) throws IOException {
        ObjectNode feed = JSON.createObjectNode();
        Issue latest = latestTagIssue(tagIds);
        if (latest == null) {
            latest = latestTagIssue(null);
        }
        if (latest != null) {
            feed.putObject("LatestIssue").put("id", latest.id).put("title", latest.json.path("name").asText());
        }
        ObjectNode toc = feed.putObject("Toc");
        toc.put("ContentType", "Issue");
        ArrayNode children = toc.putArray("Children");
        int order = 0;
        for (Issue issue : issues) {
            for (Article a : issue.articles()) {
                String tagId = a.firstTag(tagIds);
                if (tagId == null) {
                    continue;
                }
                JsonNode[] found = tagAndGroup(tagId);
                JsonNode tag = found[0];
                JsonNode group = found[1];
                ObjectNode o = a.tocEntry(++order);
                o.put("IssueId", issue.id);
                o.put("GroupId", group.path("id").asText());
                o.put("GroupName", group.path("name").asText());
                o.put("GroupColor", group.path("color").asText());
                o.put("TagId", tagId);
                o.put("TagName", tag.path("name").asText());
                o.put("TagColor", tag.path("color").asText());
                o.put("ParentId", "");
                o.put("OriginalSourceIssueId", issue.id);
                o.put("OriginalSourceIssueName", issue.json.path("name").asText());
                children.add(o);
            }
        }
        return feed;
    }

    /** The most recently published issue with an article carrying one of the tags (any tag when null). */
    private Issue latestTagIssue(Collection<String> tagIds) throws IOException {
        Issue latest = null;
        for (Issue issue : issues) {
            if (issue.firstTag(tagIds) != null && (latest == null
                    || issue.json.path("publishDate").asText().compareTo(latest.json.path("publishDate").asText()) > 0)) {
                latest = issue;
            }
        }
        return latest;
    }

    /** Articles containing every word of the query; page is 1-based. */
    ObjectNode search(String query, int page, int count) throws IOException {
        String[] words = query.isBlank() ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Article> hits = new ArrayList<>();
        Map<Article, Integer> scores = new HashMap<>();
        for (Issue issue : issues) {
            for (Article a : issue.articles()) {
                String text = (a.title + " " + a.text).toLowerCase(Locale.ROOT);
                int score = 0;
                for (String w : words) {
                    int n = occurrences(text, w);
                    if (n == 0) {
                        score = 0;
                        break;
                    }
                    score += n;
                }
                if (score > 0) {
                    hits.add(a);
                    scores.put(a, score);
                }
            }
        }
        hits.sort(Comparator.comparingInt((Article a) -> -scores.get(a)));
        ObjectNode result = JSON.createObjectNode();
        result.put("totalCount", hits.size());
        ArrayNode results = result.putArray("results");
        int from = Math.max(0, (page - 1) * count);
        for (int i = from; i < Math.min(hits.size(), from + count); i++) {
            Article a = hits.get(i);
            Issue issue = a.issue;
            ObjectNode o = results.addObject();
            o.put("Teaser", a.teaser);
            o.put("Title", a.title);
            o.put("Content", a.text);
            o.put("Context", context(a.text, words[0]));
            o.put("ParentId", issue.id);
            o.put("IssueId", issue.id);
            o.put("ArticleId", a.id);
            o.put("PrintPageId", issue.pageOf(a.id));
            o.put("CoverImageId", issue.json.path("cover").asText());
            o.put("Permissions", issue.json.path("requiredPermissions").asText());
            o.put("CreatedOn", issue.json.path("publishDate").asText());
            o.put("IndexedOn", issue.json.path("publishDate").asText());
            o.put("EndpointId", container);
            o.put("Score", String.valueOf(scores.get(a)));
            o.put("HideIssue", "false");
        }
        return result;
    }

    private static int occurrences(String text, String word) {
        int n = 0;
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + word.length())) {
            n++;
        }
        return n;
    }

    private static String context(String text, String word) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(word);
        if (at < 0) {
            at = 0;
        }
        int from = Math.max(0, at - 60);
        int to = Math.min(text.length(), at + word.length() + 60);
        return (from > 0 ? "..." : "") + text.substring(from, to) + (to < text.length() ? "..." : "");
    }

    // ---------------------------------------------------------------- issue

    final class Issue {
        final String id;
        final File dir;
        final JsonNode json;
        private List<Article> articles;

        Issue(File dir) throws IOException {
            this.dir = dir;
            this.id = dir.getName();
            this.json = JSON.readTree(new File(dir, "issue.json"));
        }

        List<Article> articles() throws IOException {
            if (articles == null) {
                articles = new ArrayList<>();
                for (JsonNode t : json.path("toc")) {
                    if (!t.has("advert")) {
                        articles.add(new Article(this, t));
                    }
                }
            }
            return articles;
        }

        /** The first tag of its articles, in contents order, that is one of tagIds (any tag when null). */
        String firstTag(Collection<String> tagIds) throws IOException {
            for (Article a : articles()) {
                String t = a.firstTag(tagIds);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }

        /** Entry of the root feed's Issues array. */
        ObjectNode entry() throws IOException {
            String cover = json.path("cover").asText();
            BufferedImage img = ImageIO.read(image(cover));
            ObjectNode o = JSON.createObjectNode();
            o.put("Id", id);
            o.put("ContentUrl", url("Content/Feed", id));
            o.put("ContentType", "Issue");
            o.put("Name", json.path("name").asText());
            o.put("Description", json.path("description").asText());
            o.put("PublishDate", json.path("publishDate").asText());
            o.put("Updated", feed().path("Updated").asText());
            o.put("SortOrder", json.path("sortOrder").asInt());
            o.put("ImageUrl", url("Image", cover));
            o.put("ImageWidth", img.getWidth());
            o.put("ImageHeight", img.getHeight());
            o.set("Groups", json.path("groups").deepCopy());
            o.put("RequiredPermissions", json.path("requiredPermissions").asText());
            o.put("AndroidProductId", json.path("productId").asText());
            o.put("IssueType", json.path("issueType").asInt());
            o.put("UsePdfPrintPages", hasPdfPages());
            o.put("HideContentsPage", false);
            return o;
        }

        boolean hasPdfPages() {
            for (JsonNode p : json.path("pages")) {
                if (pdf(p.path("id").asText()) != null) {
                    return true;
                }
            }
            return false;
        }

        File pdf(String pageId) {
            File f = new File(new File(dir, "pages"), pageId + ".pdf");
            return f.isFile() ? f : null;
        }

        /** The issue feed ("single issue" form); Updated is the hash of everything else in it. */
        ObjectNode feed() throws IOException {
            ObjectNode feed = JSON.createObjectNode();
            feed.put("Updated", "");
            ObjectNode toc = feed.putObject("Toc");
            toc.put("ContentType", "Issue");
            ArrayNode children = toc.putArray("Children");
            int order = 0;
            for (JsonNode t : json.path("toc")) {
                order++;
                if (t.has("advert")) {
                    String imageId = t.path("advert").asText();
                    ObjectNode o = children.addObject();
                    o.put("Id", t.path("id").asText());
                    o.put("ContentType", "IntersitialAdvertArticle");
                    o.put("Title", advert(imageId).path("name").asText());
                    o.put("Teaser", "");
                    o.put("ImageUrl", url("Image", imageId));
                    o.put("PublishDate", json.path("publishDate").asText());
                    o.put("Updated", hash(Files.readAllBytes(image(imageId).toPath())));
                    o.put("SortOrder", order);
                } else {
                    for (Article a : articles()) {
                        if (a.id.equals(t.path("id").asText())) {
                            children.add(a.tocEntry(order));
                        }
                    }
                }
            }
            ArrayNode pages = feed.putArray("PrintPages");
            for (JsonNode p : json.path("pages")) {
                String pageId = p.path("id").asText();
                BufferedImage img = ImageIO.read(image(pageId));
                ObjectNode o = pages.addObject();
                o.put("Id", pageId);
                o.put("Name", p.path("name").asText());
                o.put("ImageUrl", url("Image", pageId));
                if (pdf(pageId) != null) {
                    o.put("ServingPdfUrl", url("Pdf", id + "/" + pageId + ".pdf"));
                }
                o.put("Width", img.getWidth());
                o.put("Height", img.getHeight());
                ArrayNode boxes = o.putArray("Boxes");
                for (JsonNode b : p.path("boxes")) {
                    boxes.add(box(b));
                }
            }
            feed.put("Updated", hash(feed.toString()));
            return feed;
        }

        private ObjectNode box(JsonNode b) throws IOException {
            String type = b.path("type").asText();
            String target = b.path("target").asText();
            String title = b.path("title").asText();
            String url = target;
            if (type.equalsIgnoreCase("Article")) {
                url = url("Content/Article", target);
                Article a = article(target);
                if (a != null && title.isEmpty()) {
                    title = a.title;
                }
            } else if (target.startsWith("media/")) {
                url = url("media", target.substring(6));
            } else if (target.startsWith("images/")) {
                url = url("Image", target.substring(7).replaceFirst("\\.[^.]+$", ""));
            }
            ObjectNode o = JSON.createObjectNode();
            o.put("Type", type);
            o.put("Url", url);
            o.put("Left", b.path("left").asInt());
            o.put("Top", b.path("top").asInt());
            o.put("Right", b.path("right").asInt());
            o.put("Bottom", b.path("bottom").asInt());
            o.put("Title", title);
            o.put("Visible", b.path("visible").asBoolean());
            o.put("Autoplay", b.path("autoplay").asBoolean());
            // A video box plays its AdditionalUrl when that ends in .mp4; an image box names there
            // the article whose gallery holds it.
            String article = b.path("article").asText();
            o.put("AdditionalUrl", type.equalsIgnoreCase("Video") ? url : article.isEmpty() ? "" : url("Content/Article", article));
            return o;
        }

        /** Id of the first print page with an Article box for the article, or "". */
        String pageOf(String articleId) {
            for (JsonNode p : json.path("pages")) {
                for (JsonNode b : p.path("boxes")) {
                    if (b.path("type").asText().equalsIgnoreCase("Article") && b.path("target").asText().equals(articleId)) {
                        return p.path("id").asText();
                    }
                }
            }
            return "";
        }
    }

    // ---------------------------------------------------------------- article

    final class Article {
        final Issue issue;
        final String id;
        final List<String> tags = new ArrayList<>();
        final String html;
        final String title;
        final String teaser;
        final String text;
        final String imageUrl;
        final String multimedia;

        /** Its first tag that is one of tagIds (any tag when null). */
        String firstTag(Collection<String> tagIds) {
            for (String t : tags) {
                if (tagIds == null || tagIds.contains(t)) {
                    return t;
                }
            }
            return null;
        }

        Article(Issue issue, JsonNode toc) throws IOException {
            this.issue = issue;
            this.id = toc.path("id").asText();
            for (JsonNode t : toc.path("tags")) {
                tags.add(t.asText());
            }
            String source = new String(Files.readAllBytes(new File(issue.dir, id + ".html").toPath()), StandardCharsets.UTF_8);
            html = normalise(source);
            title = plain(first(html, "h1"));
            teaser = plain(first(html, "p"));
            int body = html.indexOf("<body");
            text = plain(body < 0 ? html : html.substring(body)).trim();
            Matcher img = Pattern.compile("<(?:img|bramelin:image)[^>]*\\ssrc=\"([^\"]+)\"").matcher(html);
            imageUrl = img.find() ? img.group(1) : "";
            List<String> mm = new ArrayList<>();
            if (html.contains("<bramelin:video")) {
                mm.add("v_" + id);
            }
            if (html.contains("<bramelin:audio")) {
                mm.add("a_" + id);
            }
            if (html.contains("<bramelin:gallery")) {
                mm.add("g_" + id);
            }
            multimedia = String.join(";", mm);
        }

        ObjectNode tocEntry(int order) {
            ObjectNode o = JSON.createObjectNode();
            o.put("Id", id);
            o.put("ContentType", "Article");
            o.put("ContentUrl", url("Content/Article", id));
            o.put("Title", title);
            o.put("Teaser", teaser);
            o.put("ImageUrl", imageUrl);
            o.put("PublishDate", issue.json.path("publishDate").asText());
            o.put("Updated", hash(html));
            o.put("SortOrder", order);
            o.put("Multimedia", multimedia);
            return o;
        }

        /**
         * Turns the stored XHTML into the client's dialect: one line, no XML declaration or
         * DOCTYPE, numeric entities only, non-ASCII as numeric references, images/ and media/
         * references made absolute, and img / bramelin:image given their real pixel size.
         */
        private String normalise(String s) throws IOException {
            s = s.replaceAll("<\\?xml[^>]*\\?>", "").replaceAll("(?i)<!DOCTYPE[^>]*>", "");
            s = s.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
            StringBuilder out = new StringBuilder();
            Matcher m = ENTITY.matcher(s);
            while (m.find()) {
                String name = m.group(1);
                String replacement = m.group();
                if (!name.startsWith("#") && !name.matches("amp|lt|gt|quot|apos")) {
                    Integer code = ENTITIES.get(name);
                    if (code == null) {
                        throw new IOException("Unknown entity &" + name + "; in article " + id);
                    }
                    replacement = "&#" + code + ";";
                }
                m.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(out);
            s = out.toString();

            out = new StringBuilder();
            m = TAG.matcher(s);
            while (m.find()) {
                String name = m.group(1);
                String attrs = m.group(2);
                boolean selfClosing = attrs.endsWith("/");
                if (selfClosing) {
                    attrs = attrs.substring(0, attrs.length() - 1);
                }
                File imageFile = null;
                StringBuilder a = new StringBuilder();
                Matcher r = REF.matcher(attrs);
                while (r.find()) {
                    String ref = r.group(3);
                    String url;
                    if (r.group(2).equals("images")) {
                        String imageId = ref.replaceFirst("\\.[^.]+$", "");
                        imageFile = image(imageId);
                        url = url("Image", imageId);
                    } else {
                        url = url("media", ref);
                    }
                    r.appendReplacement(a, Matcher.quoteReplacement(r.group(1) + url + "\""));
                }
                r.appendTail(a);
                attrs = a.toString();
                if (imageFile != null && (name.equals("img") || name.equals("bramelin:image")) && !attrs.contains(" width=")) {
                    BufferedImage img = ImageIO.read(imageFile);
                    attrs += " width=\"" + img.getWidth() + "\" height=\"" + img.getHeight() + "\"";
                }
                m.appendReplacement(out, Matcher.quoteReplacement("<" + name + attrs + (selfClosing ? "/>" : ">")));
            }
            m.appendTail(out);
            s = out.toString();

            out = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < 128) {
                    out.append(c);
                } else {
                    int cp = s.codePointAt(i);
                    out.append("&#").append(cp).append(';');
                    i += Character.charCount(cp) - 1;
                }
            }
            return out.toString();
        }
    }

    private static String first(String html, String element) {
        Matcher m = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">").matcher(html);
        return m.find() ? m.group(2) : "";
    }

    /** Markup removed, entities decoded, white space collapsed. */
    static String plain(String html) {
        String s = html.replaceAll("<[^>]*>", " ");
        StringBuilder out = new StringBuilder();
        Matcher m = ENTITY.matcher(s);
        while (m.find()) {
            String name = m.group(1);
            int code;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                code = Integer.parseInt(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                code = Integer.parseInt(name.substring(1));
            } else {
                switch (name) {
                    case "amp": code = '&'; break;
                    case "lt": code = '<'; break;
                    case "gt": code = '>'; break;
                    case "quot": code = '"'; break;
                    case "apos": code = '\''; break;
                    default: code = ENTITIES.getOrDefault(name, (int) '?');
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(code == 160 ? " " : new String(Character.toChars(code))));
        }
        m.appendTail(out);
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    static String hash(String s) {
        return hash(s.getBytes(StandardCharsets.UTF_8));
    }

    static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes), 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
