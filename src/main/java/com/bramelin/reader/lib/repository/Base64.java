package com.bramelin.reader.lib.repository;

/**
 * Standard Base64 (with padding, no line breaks), as sent in receipts to the server.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
