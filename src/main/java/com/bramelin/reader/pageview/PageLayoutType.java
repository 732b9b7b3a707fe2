package com.bramelin.reader.pageview;

/**
 * Where a page sits on a landscape screen: alone in the middle, or as the left or right half of a
 * spread.
 */
public enum PageLayoutType {
    PageLayoutTypeFirstOrLastSingle,
    PageLayoutTypeLeftSide,
    PageLayoutTypeRightSide
}
