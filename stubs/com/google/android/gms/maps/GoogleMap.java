// Stand-in for the Google Maps Android API class of the same name: renders nothing, but keeps
// what is added to it so that it can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<Polyline> polylines = new ArrayList<>();

    /** The real map is only handed out by the Maps API; here the map view in this package makes it. */
    GoogleMap() {
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Not in the real API: the polylines now on the map (added and not removed), read-only, so
     * that tests can see what was drawn.
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }
}
