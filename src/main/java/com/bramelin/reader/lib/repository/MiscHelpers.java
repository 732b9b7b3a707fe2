/*
 * Small geometry and hashing helpers: scaling one size to fit inside another, intersecting two
 * rectangles, and hex-encoding an MD5 digest.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Rect;

import com.bramelin.reader.lib.model.Size;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MiscHelpers {
    public static Size GetAspectFitSize(Size orgSize, Size destSize) {
        float ratio1 = (float) orgSize.width / destSize.width;
        float ratio2 = (float) orgSize.height / destSize.height;
        float ratio3 = (float) orgSize.width / destSize.width;
        float ratio4 = (float) orgSize.height / destSize.height;

        // The larger of the width and height ratios sets the scale, so the result fits inside the
        // destination and keeps its aspect ratio; for example 400x200 into 100x100 gives ratios 4
        // and 2, scale 4, and a result of 100x50.
        float myRatio = ratio1 > ratio2 ? ratio1 : ratio2;

        return new Size((float) orgSize.width / myRatio, (float) orgSize.height / myRatio);
    }

    public static Rect getRectIntersection(Rect r1, Rect r2) {
        int left = r1.left > r2.left ? r1.left : r2.left;
        int right = r1.right < r2.right ? r1.right : r2.right;
        int top = r1.top > r2.top ? r1.top : r2.top;
        int bottom = r1.bottom < r2.bottom ? r1.bottom : r2.bottom;
        // Edges that only touch, such as left equal to right, count as no overlap and give null.
        if (left < right && top < bottom) {
            return new Rect(left,
                    top,
                    right,
                    bottom);
        } else {
            return null;
        }
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset; each digest byte becomes two lowercase
            // hex digits, 32 characters in all.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
