/*
 * Builds an image style from a CSS class name by splitting the name on underscores and reading
 * each part by its leading letters. The parts give width and height sizes, download variants of
 * them, and a background color. resolveStyleFromCSSClassNamed drives the parse through three
 * helpers: one picks the unit from the part's ending, one takes the number from the part's digits,
 * and one parses the color. Parts are read left to right, so a later width or height part
 * overwrites an earlier one, and a part that fails is logged and skipped.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Color;
import android.util.Log;

import com.bramelin.reader.lib.model.ImageDimensionType;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;

public class CSSNameResolver {
    final static String TAG = CSSNameResolver.class.getSimpleName();

    /**
     * The unit comes from the suffix: "pt" gives points, a trailing "w" or "h" gives a percent of
     * portrait screen width or height, and anything else falls back to points. For example, "w50w"
     * gives PercentPortraitScreenWidth.
     */
    private static ImageDimensionType resolveDimensionTypeFromCSSFileNamePart(String cssFileNamePart) {
        return cssFileNamePart.endsWith("pt") ? ImageDimensionType.Points :
                cssFileNamePart.endsWith("w") ? ImageDimensionType.PercentPortraitScreenWidth :
                        cssFileNamePart.endsWith("h") ? ImageDimensionType.PercentPortraitScreenHeight :
                                ImageDimensionType.Points;
    }

    /**
     * Every non-digit is removed before parsing, so "h120pt" yields 120. A part with no digits
     * fails to parse, is logged, and yields 0.
     */
    private static Integer resolveDimensionMetricFromCSSFileNamePart(String cssFileNamePart) {
        Integer rawWidthOrHeight = 0;
        try {
            rawWidthOrHeight = Integer.parseInt(cssFileNamePart.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return rawWidthOrHeight;
    }

    /**
     * Replaces the leading letter with "#", so "bff0000" is parsed as "#ff0000". A value that
     * Color.parseColor rejects throws out to the caller's catch, which leaves backgroundColor as
     * it was.
     */
    private static Integer resolveBackgroundColorFromCSSFileNamePart(String cssFileNamePart) {
        String colorString = "#"+cssFileNamePart.substring(1);
        return Color.parseColor(colorString);
    }

    public static ImageStyleFromCSSNamingConvention resolveStyleFromCSSClassNamed(String cssFileName) {
        ImageStyleFromCSSNamingConvention result = null;
        if (cssFileName != null && cssFileName.trim().length() > 0) {
            // Lowercasing affects only the matching; setClassName still receives the name as
            // given. A name made only of underscores, such as "__", splits into an empty array, so
            // null is returned.
            String[] cssFileNameParts = cssFileName.toLowerCase().split("_");
            if (cssFileNameParts.length > 0) {
                result = new ImageStyleFromCSSNamingConvention();
                result.setClassName(cssFileName);
                for (Integer indexOfCSSFileNamePart = 0; indexOfCSSFileNamePart < cssFileNameParts.length; indexOfCSSFileNamePart++) {
                    String currentCSSFileNamePart = cssFileNameParts[indexOfCSSFileNamePart];
                    try {
                        if (currentCSSFileNamePart.startsWith("w")) {//it's width
                            result.setWidthType(resolveDimensionTypeFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setRawWidth(resolveDimensionMetricFromCSSFileNamePart(currentCSSFileNamePart));
                        } else if (currentCSSFileNamePart.startsWith("h")) {//it's height
                            result.setHeightType(resolveDimensionTypeFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setRawHeight(resolveDimensionMetricFromCSSFileNamePart(currentCSSFileNamePart));
                        } else if (currentCSSFileNamePart.startsWith("dw")) {//it's dowload width
                            result.setWidthType(resolveDimensionTypeFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setRawWidth(resolveDimensionMetricFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setIsDownloadStyle(true);
                        } else if (currentCSSFileNamePart.startsWith("dh")) {//it's dowload height
                            result.setHeightType(resolveDimensionTypeFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setRawHeight(resolveDimensionMetricFromCSSFileNamePart(currentCSSFileNamePart));
                            result.setIsDownloadStyle(true);
                        } else if (currentCSSFileNamePart.startsWith("b")) {//it's background color
                            result.backgroundColor = resolveBackgroundColorFromCSSFileNamePart(currentCSSFileNamePart);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error: " + e.getMessage());
                    }
                }
            }
        }
        return result;
    }
}
