/*
 * Exposes the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.dorvinix.wma;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.dorvinix.wma.permission.C2D_MESSAGE";
    }
}
