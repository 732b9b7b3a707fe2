/*
 * Pairs a display label with an address, both set only in the constructor and readable through
 * getters.
 */
package com.bramelin.reader.lib.model;

/**
 * A support contact from the dynamic config.
 */
public class SupportEmail {
    private String label;
    private String email;

    public SupportEmail(String label, String email) {
        this.label = label;
        this.email = email;
    }

    public String getLabel() {
        return label;
    }

    public String getEmail() {
        return email;
    }
}
