// Stand-in for the Google Maps Android API class of the same name: a marker on a GoogleMap that
// keeps its position, title, content description, icon, draggability and tag (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private final String contentDescription;
    private final BitmapDescriptor icon;
    private boolean draggable;
    private Object tag;

    /**
     * Not in the real API (there it is made only by the map): GoogleMap.addMarker calls this.
     * owner is the map's list of markers, which remove() takes this one out of.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.contentDescription = options.contentDescription;
        this.icon = options.icon;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** The text for accessibility services (MarkerOptions.contentDescription). */
    public String getContentDescription() {
        return contentDescription;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
