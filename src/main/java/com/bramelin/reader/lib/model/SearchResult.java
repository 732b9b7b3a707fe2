/*
 * Plain holder of one search hit whose fields are all public and set directly, with no checks.
 */
package com.bramelin.reader.lib.model;

import java.util.HashSet;

/**
 * One hit of the search service.
 */
public class SearchResult {
    public String teaser;
    public String title;
    public String content;
    public String context;
    public String parentId;
    public String issueId;
    public String articleId;
    public String printPageId;
    public String coverImageId;
    public HashSet<String> permissions;
    public String createdOn;
    public String indexedOn;
    public String endpointId;
    /**
     * The score is kept as text, so it must be parsed before any numeric comparison.
     */
    public String score;
    public boolean hideIssue;
}
