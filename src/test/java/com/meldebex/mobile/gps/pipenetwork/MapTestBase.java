package com.meldebex.mobile.gps.pipenetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Shared by the map tests (MapTest, MarkerTest, RouteOnMapTest) and RouteListTest's recordings:
 * routes at given points stored straight on the server, the map showing them, and the map driven
 * through the listeners the Maps stand-in keeps (long press; marker taps and drags are
 * ScreenTestBase's).
 */
abstract class MapTestBase extends ScreenTestBase {

    /** A route stored straight on the server, vertices as lat,lng pairs; returns its id. */
    String route(String name, double... latLng) throws Exception {
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < latLng.length; i += 2)
            v.append("(").append(i / 2 + 1).append(",").append(latLng[i]).append(",").append(latLng[i + 1]).append(",0.5)");
        return route("C" + n, name, "R" + n, v.toString());
    }

    /** Shows these routes as a list screen's "show on map" does, and waits for the marker titled waitFor. */
    GoogleMap showRoutes(String routeIds, String waitForTitle) throws Exception {
        MainActivity.viewMultipleRoutes(routeIds);
        GoogleMap map = map();
        marker(map, waitForTitle);
        return map;
    }

    /** Long-presses the map at the point and picks the marker kind at that position of the list. */
    <T extends Activity> T longPress(GoogleMap map, LatLng point, int kind) throws Exception {
        chooseKind(map, point, kind);
        return next();
    }

    /** Long-presses the map at the point and picks the marker kind at that position of the list (what it starts is the caller's). */
    static void chooseKind(GoogleMap map, LatLng point, int kind) {
        map.getOnMapLongClickListener().onMapLongClick(point);
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(kind), kind, kind);
    }

    /** Records a route on the map from these GPS positions (lat,lng pairs); returns SavePathActivity, opened at the end. */
    Activity recordRoute(double... latLng) throws Exception {
        startRecording(latLng);
        shadowOf(main).clickMenuItem(R.id.map_record_btn);
        return next();
    }

    /** Starts recording a route on the map and passes it these GPS positions (lat,lng pairs). */
    void startRecording(double... latLng) throws Exception {
        MainActivity.displayView(1);
        map();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).clickMenuItem(R.id.map_record_btn);
        for (int i = 0; i < latLng.length; i += 2) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(latLng[i]);
            here.setLongitude(latLng[i + 1]);
            here.setTime(System.currentTimeMillis());
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());   // updates come no faster than asked
            shadowOf(locations).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
    }
}
