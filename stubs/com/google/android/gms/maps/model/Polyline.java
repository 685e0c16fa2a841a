// Stand-in for the Google Maps Android API class of the same name: a line on a GoogleMap that keeps
// its points, colour and width (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private int color;
    private final float width;

    /**
     * Not in the real API (there it is made only by the map): GoogleMap.addPolyline calls this.
     * owner is the map's list of polylines, which remove() takes this one out of.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public void remove() {
        owner.remove(this);
    }

    /** A new mutable copy: changing it leaves the polyline unchanged until setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
