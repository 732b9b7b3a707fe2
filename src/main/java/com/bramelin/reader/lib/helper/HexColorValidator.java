package com.bramelin.reader.lib.helper;

import java.util.regex.Pattern;

/**
 * Accepts the colour forms Color.parseColor reads from config and feeds: "#RRGGBB" and
 * "#AARRGGBB".
 */
public class HexColorValidator {

    private static final Pattern HEX_COLOR = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$");

    public boolean validate(String hexColor) {
        return hexColor != null && HEX_COLOR.matcher(hexColor).matches();
    }
}
