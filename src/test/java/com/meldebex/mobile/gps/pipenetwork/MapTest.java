/*
 * Checks that a route stored on the test server is drawn as a polyline with its location marker,
 * junction, incident and name label, and that a route recorded from three simulated GPS fixes
 * lands in the app's local store with its distance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The map screen shows routes with their markers and records a route. The "show on map" actions
 * are tested with each screen that has one (incidents, patrols, clusters, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends MapTestBase {

    @Test
    public void routesAndTheirMarkersAreDrawn() throws Exception {
        String id = route("Main " + n, 10.1, 76.1, 10.2, 76.2, 10.3, 76.25);
        AppTestSupport.get("SetLocationMarker?orgId=1&locationMarkerName=Pole" + n + "&locationMarkerDes=d&routeId=" + id
                + "&locationMarkerType=1&x=10.15&y=76.15&loginId=admin");
        AppTestSupport.get("SetJunctions?orgId=1&jnName=Box" + n + "&jnType=1&location=L&routes=(" + id + ")&description=d&x=10.2&y=76.2");
        AppTestSupport.get("SetIncident?orgId=1&routeId=" + id + "&incidentName=Leak" + n + "&incidentStatus=Unattended&x=10.3&y=76.25");
        GoogleMap map = showRoutes(id, "Main " + n);
        marker(map, "Pole" + n);
        marker(map, "Box" + n);
        // the general settings' text beside the route's marker, by default none beside a junction's
        int labels = 0;
        // A route's label is a marker with no title whose content description is the route's name;
        // exactly one must exist for the one route shown.
        for (Marker m : map.getMarkers()) labels += m.getTitle() == null && ("Main " + n).equals(m.getContentDescription()) ? 1 : 0;
        assertEquals(1, labels);
        // Every marker described with the junction's name has a title, so no untitled label sits
        // beside the junction.
        for (Marker m : map.getMarkers()) assertTrue(m.getTitle() != null || !("Box" + n).equals(m.getContentDescription()));
        assertEquals(new LatLng(10.3, 76.25), marker(map, "Leak" + n).getPosition());
        boolean drawn = false;
        // The polyline is matched by its exact point list, in vertex order, against every line on
        // the map.
        for (Polyline line : map.getPolylines())
            drawn |= line.getPoints().equals(Arrays.asList(new LatLng(10.1, 76.1), new LatLng(10.2, 76.2), new LatLng(10.3, 76.25)));
        assertTrue(drawn);
    }

    @Test
    public void recordARouteByGps() throws Exception {
        Activity save = recordRoute(12.0, 78.0, 12.01, 78.0, 12.02, 78.01);
        // The save screen's intent carries the local id of the recording, or -1 if the extra is
        // absent.
        int local = save.getIntent().getIntExtra("tempSaveId", -1);
        List<double[]> points = MainActivity.DB.getRoute(local);
        assertEquals(3, points.size());
        assertEquals(12.02, points.get(2)[0], 0);
        // The route's total must equal the index-2 values of the second and third points added,
        // within 1e-9 for rounding.
        assertEquals(points.get(1)[2] + points.get(2)[2], MainActivity.DB.getDistanceofRoute(local), 1e-9);
    }
}
