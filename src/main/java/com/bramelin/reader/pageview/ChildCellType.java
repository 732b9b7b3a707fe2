package com.bramelin.reader.pageview;

/**
 * The part of an article list cell that was tapped: the article itself or its comments.
 */
public enum ChildCellType {
    Article,
    Comment
}
