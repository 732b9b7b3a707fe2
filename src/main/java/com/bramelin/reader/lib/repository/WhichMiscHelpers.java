/*
 * Rewrites a string by URL-encoding it as UTF-8, swapping fixed percent-encoded sequences for
 * another, and decoding back; encoding turns spaces into plus signs, which the decode restores.
 */
package com.bramelin.reader.lib.repository;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WhichMiscHelpers {


    public static String replaceRupeeSign(String s) {

        int osInt = Build.VERSION.SDK_INT;
        try {
            s = URLEncoder.encode(s, "UTF-8");
            s = s.replaceAll("\u20b9", "Rs.");
            s = s.replaceAll("%E2%82%B9", "%E2%82%A8");
            s = s.replaceAll("%60", "%E2%82%A8");
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }


}
