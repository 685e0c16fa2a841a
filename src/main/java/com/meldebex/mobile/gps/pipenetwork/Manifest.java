/*
 * Exposes the app's custom permission name as a constant under Manifest.permission.
 */
package com.meldebex.mobile.gps.pipenetwork;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.meldebex.mobile.gps.pipenetwork.permission.MAPS_RECEIVE";
    }
}
