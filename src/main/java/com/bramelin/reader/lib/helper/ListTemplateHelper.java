package com.bramelin.reader.lib.helper;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.repository.CSSNameResolver;

/**
 * Tile sizes for images shown by list templates. The same inputs always give the same size, so the
 * tiles cached for an issue are the ones the template asks for later.
 */
public class ListTemplateHelper {

    /**
     * Portrait display width; height 0 keeps the image's aspect ratio.
     */
    public static Size tileDefaultSize() {
        return new Size(ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width, 0);
    }

    /**
     * Sizing rules in the css class name (see CSSNameResolver) win over the given width and height.
     * When the class sets only one side, the other follows the given aspect ratio. Without usable
     * class rules the given size is used.
     */
    public static Size tileSizeWithClass(int width, int height, String cssClass) {
        ImageStyleFromCSSNamingConvention style = CSSNameResolver.resolveStyleFromCSSClassNamed(cssClass);
        if (style != null) {
            int styleWidth = style.getWidth();
            int styleHeight = style.getHeight();
            if (styleWidth > 0 && styleHeight > 0) {
                return new Size(styleWidth, styleHeight);
            } else if (styleWidth > 0) {
                return new Size(styleWidth, width > 0 ? styleWidth * height / width : 0);
            } else if (styleHeight > 0) {
                return new Size(height > 0 ? styleHeight * width / height : 0, styleHeight);
            }
        }
        return new Size(width, height);
    }
}
