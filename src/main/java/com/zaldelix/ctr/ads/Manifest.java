/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a constant string.
 */
package com.zaldelix.ctr.ads;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaldelix.ctr.ads.permission.C2D_MESSAGE";
    }
}
