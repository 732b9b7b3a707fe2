/*
 * Lists the content kinds with distinct integer codes from 0 to 20. It maps server type strings
 * and stored codes back to constants.
 */
package com.bramelin.reader.lib.model;

public enum ContentType {
    rootfeed(0),
    issue(1),
    feed(2),
    article(3),
    image(4),
    printPage(5),
    imageTile(6),
    externalUrl(7),
    externalTel(8),
    externalEmail(9),
    externalAudio(10),
    externalVideo(11),
    other(12),
    interstitialAdvert(13),
    bannerAdvert(14),
    advertGroup(15),
    listTemplate(16),
    pdf(17),
    javascriptapp(18),
    tocIndex(19),
    myTagsIssue(20);
    private int id;

    private ContentType(int id) {
        this.id = id;
    }

    public int getCode() {
        return this.id;
    }

    /**
     * Several server names fold onto one constant: JavascriptApp gives article, and TagIssue and
     * MyTagsIssue give issue, not myTagsIssue. Any unlisted string returns null. A null argument
     * throws NullPointerException, because a switch on a String calls hashCode.
     */
    public static ContentType get(String type) {
        ContentType contentType = null;
        switch (type) {
            case "Issue":
                contentType = ContentType.issue;
                break;
            case "Article":
                contentType = ContentType.article;
                break;
            case "Image":
                contentType = ContentType.image;
                break;
            case "JavascriptApp":
                contentType = ContentType.article;
                break;
            case "Folder":
                contentType = ContentType.feed;
                break;
            case "IntersitialAdvertArticle":
                contentType = ContentType.interstitialAdvert;
                break;
            case "PrintPage":
                contentType = ContentType.printPage;
                break;
            case "TocIndex":
                contentType = ContentType.tocIndex;
                break;
            case "TagIssue":
                contentType = ContentType.issue;
                break;
            case "MyTagsIssue":
                contentType = ContentType.issue;
                break;
        }
        return contentType;
    }

    /**
     * Linear scan of values(). For example, get(16) returns listTemplate, and any id outside 0–20
     * returns null.
     */
    public static ContentType get(int id) {
        for (ContentType type : values())
            if (type.id == id) return type;
        return null;
    }
}
