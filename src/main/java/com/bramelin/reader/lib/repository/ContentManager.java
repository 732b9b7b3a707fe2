/*
 * Supplies fixed file names: the debug log and config paths append a name to the base directory,
 * and the stylesheet name is chosen from a font size.
 */
package com.bramelin.reader.lib.repository;

import android.content.Context;

import com.bramelin.reader.lib.model.FontSize;

public class ContentManager {

    public static String getBaseDirectory() {
        return "";
    }

    public static String getDebugFilename() {
        return getBaseDirectory() + "/debuglog.txt";
    }

    public static String getConfigFilename() {
        return getBaseDirectory() + "/debug.txt";
    }

    public String getLibraryDirectory() {
        return "";
    }

    public String getApplicationDirectory() {
        return "";
    }

    public static String getCSSReference(Context c, FontSize fontSize) {
        String cssref;
        // Small and medium each map to their own sheet; any other size, null included, falls
        // through to the large sheet.
        if (fontSize == FontSize.FontSizeSmall) {
            cssref = "fontsmall.css";
        } else if (fontSize == FontSize.FontSizeMedium) {
            cssref = "fontmedium.css";
        } else {
            cssref = "fontlarge.css";
        }
        return cssref;
    }

    public void deleteContentAtPath(String imageFilePath) {
    }
}
