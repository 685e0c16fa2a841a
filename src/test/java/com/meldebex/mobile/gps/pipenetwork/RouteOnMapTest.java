/*
 * Exercises routes on the map screen via Robolectric. mapWithRoute puts a three-vertex route on
 * the server and shows it, and most tests reach the route's info screen by tapping its marker.
 * From there the route is edited, reshaped, split, reversed, deleted or measured, and saving goes
 * through saveSavePath. Results are read back from the server by vertices(), from the markers and
 * from MainActivity.routeids_currently_in_map, where the shown route comes first and a route saved
 * later comes second. routeId is shared by the helpers and tests, and is set by mapWithRoute
 * before anything reads it.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Routes on the map: a recorded route is saved; a route shown is edited, reshaped, split, reversed, viewed, deleted and measured. */
@RunWith(RobolectricTestRunner.class)
public class RouteOnMapTest extends MapTestBase {
    /**
     * The server id of the route made by mapWithRoute; each test calls that first.
     */
    private String routeId;

    /** A straight route along latitude 13 from longitude 79.0 to 79.1 (about 10.8 km) in three vertices, shown on the map. */
    private GoogleMap mapWithRoute() throws Exception {
        // SavePathActivity's spinners stay empty without at least one cable type and one MSO.
        AppTestSupport.get("SetCableTypeToOrg?orgId=1&cableTypeCode=T&cableTypeName=Duct&noOfPairs=1");   // the save form needs a type and an MSO
        AppTestSupport.get("SetMsoList?orgId=1&msoName=Maker");
        // The middle vertex at 79.05 becomes marker "2" once the route is edited on the map.
        routeId = route("Way " + n, 13.0, 79.0, 13.0, 79.05, 13.0, 79.1);
        return showRoutes(routeId, "Way " + n);
    }

    private ViewInfoMarker info(GoogleMap map) throws Exception {
        return tap(map, marker(map, "Way " + n));
    }

    /** The route's vertices as the server stores them, "lat,lng;..." */
    private String vertices(String id) throws Exception {
        StringBuilder b = new StringBuilder();
        // Route details come back as records joined by "&#&"; fields 4 and 5 of each record are a
        // vertex's latitude and longitude.
        for (String r : AppTestSupport.get("GetRouteDetails?orgId=1&routeId=" + id).split("&#&")) {
            String[] f = r.split("#");
            // The separator is only added before the second and later vertices, giving e.g.
            // "13.0,79.0;13.0,79.05;13.0,79.1".
            b.append(b.length() == 0 ? "" : ";").append(f[4]).append(",").append(f[5]);
        }
        return b.toString();
    }

    /** ViewInfoMarker's "edit on the map": MainActivity (running already) shows the route's vertices. */
    private GoogleMap editOnMap(GoogleMap map) throws Exception {
        info(map).findViewById(R.id.editroutemapbtn).performClick();
        nextStarted();   // MainActivity, brought to the front
        // Vertex markers are titled by their number from 1, so marker "3" appearing means all
        // three vertices are shown.
        marker(map, "3");
        return map;
    }

    /** Presses save once the form has its lists (and a loaded route its details), and waits until it closes. */
    private void saveSavePath(Activity save) throws Exception {
        loaded(save, R.id.cable_type_spinner, R.id.manufacturer_spinner);
        // Waits for the name and pipe size, since a route that is loaded for editing fills them in
        // from a server reply.
        waitFor(() -> !textOf(save, R.id.routenametxt).isEmpty() && !textOf(save, R.id.pipesize_txt).isEmpty());
        save.findViewById(R.id.savepathbtn).performClick();
        waitFor(save::isFinishing);
    }

    @Test
    public void saveRecordedRoute() throws Exception {
        mapWithRoute();
        Activity save = recordRoute(13.5, 79.5, 13.51, 79.5, 13.52, 79.51);
        type(save, R.id.routecodetxt, "W1");
        type(save, R.id.routenametxt, "Walk " + n);
        type(save, R.id.pipesize_txt, "25");
        saveSavePath(save);
        GoogleMap map = map();
        marker(map, "Walk " + n);
        // The route shown first stays first in the comma list, and the new route is added after
        // it.
        assertTrue(MainActivity.routeids_currently_in_map.startsWith(routeId + ","));
        String id = MainActivity.routeids_currently_in_map.split(",")[1];
        assertEquals("13.5,79.5;13.51,79.5;13.52,79.51", vertices(id));
    }

    /** A location marker set while recording is kept on the phone and sent with the route (SetLocMarker). */
    @Test
    public void markerOfRecordedRouteIsSavedWithIt() throws Exception {
        mapWithRoute();
        startRecording(13.7, 79.7, 13.71, 79.7);
        GoogleMap map = map();
        // A long press on the map while recording asks for a location marker's name and
        // description.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(13.705, 79.7));
        fillDialog(new int[]{R.id.offline_marker_name, R.id.offline_marker_des}, "Valve " + n, "shut");
        marker(map, "Valve " + n);
        // Pressing the record button again ends the recording and opens the save form.
        shadowOf(main).clickMenuItem(R.id.map_record_btn);
        Activity save = next();
        type(save, R.id.routecodetxt, "V1");
        type(save, R.id.routenametxt, "Valves " + n);
        type(save, R.id.pipesize_txt, "25");
        saveSavePath(save);
        marker(map, "Valves " + n);
        String id = MainActivity.routeids_currently_in_map.split(",")[1];
        String[] f = AppTestSupport.get("GetLocationMarkersByRouteIds?orgId=1&routeIds=" + id).split("#");
        assertEquals("Valve " + n, f[3]);
        assertEquals("shut", f[4]);
        // Field 5 is the marker's latitude, matching the long-pressed point.
        assertEquals("13.705", f[5]);
    }

    @Test
    public void editRouteDetails() throws Exception {
        GoogleMap map = mapWithRoute();
        info(map).findViewById(R.id.editroutebtn).performClick();
        Activity save = next();
        waitFor(() -> textOf(save, R.id.routenametxt).equals("Way " + n));
        type(save, R.id.route_remarkstxt, "resurfaced");
        saveSavePath(save);
        // Field 15 of the route's first detail record holds the remarks.
        assertEquals("resurfaced", AppTestSupport.get("GetRouteDetails?orgId=1&routeId=" + routeId).split("#")[15]);
        Marker old = find(map, "Way " + n);
        // After the save the map redraws the route, so the marker object changes; waiting on the
        // new object avoids reading the old info.
        waitFor(() -> find(map, "Way " + n) != old && find(map, "Way " + n) != null);   // the map shows the route again
        assertEquals("resurfaced", textOf(info(map), R.id.loc_descriptionstxt));
    }

    @Test
    public void reshapeRouteOnTheMap() throws Exception {
        GoogleMap map = editOnMap(mapWithRoute());
        Marker middle = marker(map, "2");
        middle.setPosition(new LatLng(13.02, 79.05));
        // Moving the marker alone changes nothing in the route; it is the drag-end callback that
        // the map reacts to.
        map.getOnMarkerDragListener().onMarkerDragEnd(middle);
        shadowOf(main).clickMenuItem(R.id.map_edit_save_btn);
        saveSavePath(next());
        assertEquals("13.0,79.0;13.02,79.05;13.0,79.1", vertices(routeId));
        marker(map, "Way " + n);
        // Saving ends edit mode, so the vertex markers are gone and only the route's own marker
        // remains.
        assertNull(find(map, "2"));
    }

    @Test
    public void splitRouteAtAVertex() throws Exception {
        GoogleMap map = editOnMap(mapWithRoute());
        Activity options = tap(map, marker(map, "2"));
        // Vertex markers are numbered from 1 but the index is 0-based, so marker "2" is index 1.
        assertEquals(1, options.getIntent().getIntExtra("index", -1));
        options.findViewById(R.id.splitRouteBtn).performClick();
        idle();
        // The form for the second part is a dialog; its root view serves as the parent for type()
        // and loaded().
        View form = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.routenametxt).getRootView();
        type(form, R.id.routenametxt, "East " + n);
        type(form, R.id.routecodetxt, "E1");
        type(form, R.id.pipesize_txt, "20");
        loaded(form, R.id.cable_type_spinner, R.id.manufacturer_spinner);
        form.findViewById(R.id.savepathbtn).performClick();
        Activity save = next();
        // the first part saves itself once the route's details came; when they came before the
        // type and MSO lists, it says so and the user saves
        loaded(save, R.id.cable_type_spinner, R.id.manufacturer_spinner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The toast shows only when the details came before the lists; otherwise the save has
        // already happened.
        if (ShadowToast.showedToast(text(R.string.enter_values_routecode_name))) save.findViewById(R.id.savepathbtn).performClick();
        waitFor(save::isFinishing);
        marker(map, "East " + n);
        String east = MainActivity.routeids_currently_in_map.split(",")[1];
        // The split vertex at 79.05 ends the first part and starts the second, so it is in both
        // routes.
        assertEquals("13.0,79.0;13.0,79.05", vertices(routeId));
        assertEquals("13.0,79.05;13.0,79.1", vertices(east));
    }

    @Test
    public void reverseRouteDirection() throws Exception {
        GoogleMap map = editOnMap(mapWithRoute());
        tap(map, marker(map, "1")).findViewById(R.id.invertRouteBtn).performClick();
        // Reversing renumbers the vertices, so marker "1" now stands at the old last vertex, 79.1.
        assertEquals(new LatLng(13.0, 79.1), marker(map, "1").getPosition());
        shadowOf(main).clickMenuItem(R.id.map_edit_save_btn);
        saveSavePath(next());
        assertEquals("13.0,79.1;13.0,79.05;13.0,79.0", vertices(routeId));
    }

    @Test
    public void viewRouteInfo() throws Exception {
        Activity info = info(mapWithRoute());
        assertEquals("C" + n, textOf(info, R.id.loc_nametxt));
        assertEquals("R" + n, textOf(info, R.id.loc_descriptionstxt));
        assertEquals("1.5 Km", textOf(info, R.id.infodistancetxt));
    }

    @Test
    public void deleteRouteFromTheMap() throws Exception {
        GoogleMap map = mapWithRoute();
        info(map).findViewById(R.id.deletelocationbtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        yes();
        waitFor(() -> find(map, "Way " + n) == null);
        // Commas on both ends make the check match whole ids only, so id 12 does not match 123.
        assertFalse(("," + MainActivity.routeids_currently_in_map + ",").contains("," + routeId + ","));
        // The server answers "0" for a route that no longer exists.
        assertEquals("0", AppTestSupport.get("GetRouteDetails?orgId=1&routeId=" + routeId));
    }

    @Test
    public void measureDistanceAlongRoute() throws Exception {
        GoogleMap map = mapWithRoute();
        info(map).findViewById(R.id.measurebtn).performClick();
        Activity measure = next();
        loaded(measure, R.id.measure_cable_selector);
        type(measure, R.id.measure_dist_txt, "6");
        type(measure, R.id.extraloop_dist_txt, "500");
        measure.findViewById(R.id.measure_done_btn).performClick();
        nextStarted();   // MainActivity, brought to the front
        LatLng point = marker(map, main.getString(R.string.map_measured_point) + " : 6.000 Km").getPosition();
        double km = new CalculateDistance().getDistancebwPoints(13.0, 79.0, point.latitude, point.longitude);
        // The test expects the 500 extra loop to be taken off the 6 km, leaving a point 6 − 0.5 =
        // 5.5 km from the start.
        assertEquals(5.5, km, 0.001);
        // The route runs along latitude 13, so the measured point must lie on it.
        assertEquals(13.0, point.latitude, 1e-9);
    }

    @Test
    public void halfTypedDistanceIsNotMeasured() throws Exception {
        GoogleMap map = mapWithRoute();
        info(map).findViewById(R.id.measurebtn).performClick();
        Activity measure = next();
        loaded(measure, R.id.measure_cable_selector);
        // A lone "." is not a number, so the screen refuses it with a toast and stays open.
        type(measure, R.id.measure_dist_txt, ".");
        measure.findViewById(R.id.measure_done_btn).performClick();
        assertEquals(main.getString(R.string.enter_dist_measure), ShadowToast.getTextOfLatestToast());
        assertFalse(measure.isFinishing());
    }
}
