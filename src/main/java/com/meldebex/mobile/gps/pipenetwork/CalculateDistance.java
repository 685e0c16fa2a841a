/*
 * Computes great-circle distances in kilometres between latitude/longitude points with the
 * haversine formula and sums them along a route into a text label.
 */
package com.meldebex.mobile.gps.pipenetwork;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class CalculateDistance{

    public CalculateDistance() {
    }

    /* Get Distance in between sequential points in a given route */
    public String getDistance(List<LatLng> route_points) {
        // Adds one leg per pair of consecutive points; an empty or one-point list gives 0, shown
        // as "0.00 Km" with the default locale's decimal mark.
        double routeDistance = 0;
        LatLng prevPoint = null;

        for (LatLng currentPoint: route_points)
        {
            if(prevPoint != null)
                routeDistance += getDistancebwPoints(currentPoint.latitude,currentPoint.longitude,prevPoint.latitude,prevPoint.longitude);
            prevPoint = currentPoint;
        }
        return String.format("%.2f", routeDistance) + " Km";
    }

    /* Get Distance in between two points */
    public double getDistancebwPoints(double lat1, double lon1, double lat2,double lon2) {
        // Mean earth radius in km; with it, one degree of latitude at equal longitude comes to
        // about 111.19 km.
        final int R = 6371; // Radius of the earth

        Double latDistance = deg2rad(lat2 - lat1);
        Double lonDistance = deg2rad(lon2 - lon1);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (R * c); // in Km
    }

    private double deg2rad(double deg) {
        return (deg * (Math.PI / 180.0));
    }
}
