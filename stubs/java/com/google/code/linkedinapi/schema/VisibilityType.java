/*
 * Stand-in for com.google.code.linkedinapi.schema.VisibilityType from linkedin-j: who may see a
 * share.
 */
package com.google.code.linkedinapi.schema;

public enum VisibilityType {
    ANYONE
}
