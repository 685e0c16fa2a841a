package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the map tests (MapTest, MarkerTest, RouteOnMapTest): logs in, puts data the test is
 * not about straight on the server, shows the map and drives it through the listeners the Maps
 * stand-in keeps (long press, marker tap, marker drag).
 */
abstract class MapTestBase {
    MainActivity main;
    String n;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        main = AppTestSupport.loginAsAdmin();
        n = String.valueOf(System.nanoTime());
    }

    /**
     * Replies still on their way are handled within this test (not in the next one's set-up, on
     * its views); as on a device, screens that finished go away (many keep their state in static fields).
     */
    @After
    public void closeScreens() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /** A route stored straight on the server, vertices as lat,lng pairs; returns its id. */
    String route(String name, double... latLng) throws Exception {
        StringBuilder v = new StringBuilder();
        for (int i = 0; i < latLng.length; i += 2)
            v.append("(").append(i / 2 + 1).append(",").append(latLng[i]).append(",").append(latLng[i + 1]).append(",0.5)");
        return AppTestSupport.get("SetOrphanRoute1?orgId=1&routeId=0&routeCode=C" + n + "&routeName=" + name + "&remarks=R" + n
                + "&flag=0&diameter=20&instDate=01-01-2020&outerColor=Red&flowDirection=0&vertices=" + v);
    }

    /** The map of the map screen shown by MainActivity. */
    GoogleMap map() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        waitFor(() -> {
            MapView view = main.findViewById(R.id.map_view);
            if (view != null && map[0] == null) view.getMapAsync(m -> map[0] = m);
            return map[0] != null;
        });
        return map[0];
    }

    /** Shows these routes as a list screen's "show on map" does, and waits for the marker titled waitFor. */
    GoogleMap showRoutes(String routeIds, String waitForTitle) throws Exception {
        MainActivity.viewMultipleRoutes(routeIds);
        GoogleMap map = map();
        marker(map, waitForTitle);
        return map;
    }

    /** Waits for the marker with this title. */
    Marker marker(GoogleMap map, String title) throws Exception {
        Marker[] found = new Marker[1];
        waitFor(() -> (found[0] = find(map, title)) != null);
        return found[0];
    }

    static Marker find(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Taps the marker and returns the screen it opened. */
    <T extends Activity> T tap(GoogleMap map, Marker marker) throws Exception {
        map.getOnMarkerClickListener().onMarkerClick(marker);
        return next();
    }

    /** Long-presses the map at the point and picks the marker kind at that position of the list. */
    <T extends Activity> T longPress(GoogleMap map, LatLng point, int kind) throws Exception {
        map.getOnMapLongClickListener().onMapLongClick(point);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(kind), kind, kind);
        return next();
    }

    /** Creates and shows the screen most recently started by the app. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next() throws Exception {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return (T) open(intent[0]);
    }

    Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Records a route on the map from these GPS positions (lat,lng pairs); returns SavePathActivity, opened at the end. */
    Activity recordRoute(double... latLng) throws Exception {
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
        shadowOf(main).clickMenuItem(R.id.map_record_btn);
        return next();
    }

    /** Runs the paused main looper, its clock too (the screens use delayed handlers), until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
