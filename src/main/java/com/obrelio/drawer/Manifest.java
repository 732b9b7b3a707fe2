/*
 * Holds one permission name constant, C2D_MESSAGE, for code to reference.
 */
package com.obrelio.drawer;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "org.bramelin.readerapps.dpc.permission.C2D_MESSAGE";
    }
}
