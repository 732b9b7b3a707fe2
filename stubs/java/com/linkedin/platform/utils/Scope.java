/*
 * Stand-in for com.linkedin.platform.utils.Scope from the LinkedIn Mobile SDK: the member
 * permissions a sign-in asks for. Sign-in never starts here and nothing reads the permissions,
 * so none are kept.
 */
package com.linkedin.platform.utils;

public class Scope {
    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission W_SHARE = new LIPermission("w_share");

    private Scope() {
    }

    public static Scope build(LIPermission... permissions) {
        return new Scope();
    }

    public static class LIPermission {
        public LIPermission(String name) {
        }
    }
}
