package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared by the tests of the screens behind the login: logs in as the master admin, opens the
 * screens the app starts, presses popup-menu items and dialog buttons, finds list rows by their
 * text, puts data the tests are not about straight on the server and finds markers on the map.
 */
abstract class ScreenTestBase extends AppTestSupport {
    MainActivity main;
    /** Makes this test's names unique (server data and static fields outlive a test). */
    String n;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        // a spinner's setSelection notifies once, after layout, as on a device (Robolectric's
        // shortcut notifies at once, even for position -1, and then again on layout)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        main = AppTestSupport.loginAsAdmin();
        n = String.valueOf(System.nanoTime() % 1_000_000_000L);
    }

    /**
     * Replies still on their way are handled within this test (not in the next one's set-up, on
     * its views); as on a device, screens that finished go away (many keep their state in static
     * fields). The settings outlive the test (Robolectric does not reset them): back to the default.
     */
    @After
    public void closeScreens() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ShadowView.setUseRealViewAnimations(false);
    }

    /** newOrg(tag + n, users, role, 30): "Org" + tag + n, its admin logs in as "a" + tag + n. Returns its id. */
    String newOrg(String tag, int users, int role) throws Exception {
        return newOrg(tag + n, users, role, 30);
    }

    /** newOrg("", users, 2), and its admin logs in and is then the user of main. Returns its id. */
    String newOrgAndLogin(int users) throws Exception {
        String id = newOrg("", users, 2);
        main = AppTestSupport.login("a" + n, "pw1234");
        return id;
    }

    /**
     * A route stored straight on the server as SavePathActivity stores one (set-up data), its
     * vertices as the server takes them, "(number,lat,lng,km from the one before)..."; returns its id.
     */
    static String route(String code, String name, String remarks, String vertices) throws Exception {
        return get("SetOrphanRoute1?orgId=1&routeId=0&routeCode=" + code + "&routeName=" + name + "&remarks=" + remarks
                + "&flag=0&diameter=20&instDate=01-01-2020&outerColor=Red&flowDirection=0&vertices=" + vertices);
    }

    /**
     * A cable of that type on the route (set-up data); per fibre "T" or "F": in use (colours),
     * given to users, used for the internet. Returns its id.
     */
    static String cable(String routeId, String code, String type, String colours, String users, String internet) throws Exception {
        return get("SetCableToRoute?orgId=1&routeId=" + routeId + "&cableCode=" + code + "&cableOuterColor=Blue&remarks=r&ownCable=T"
                + "&cableType=" + type + "&installationDate=01-01-2020&colorCodes=" + colours + "&userStatus=" + users
                + "&internetUseStatus=" + internet + "&customLoss=0");
    }

    static String cluster(String name, String... routeIds) throws Exception {
        String id = get("SetClusterToOrg?orgId=1&clusterCode=K&clusterName=" + name + "&clusterDesc=about " + name);
        if (routeIds.length > 0) get("SetRouteToCluster?orgId=1&clusterId=" + id + "&routId=(" + String.join(",", routeIds) + ")");
        return id;
    }

    /** No request of the screens is waiting for its reply (they show the loading popup meanwhile). */
    static boolean loaded() {
        Dialog d = MainActivity.loadingPopup.mySpinnerDialog;
        return d == null || !d.isShowing();
    }

    /** Waits until each spinner has an item selected (its list came from the server) and the screen was told (after layout). */
    static void loaded(View parent, int... spinners) throws InterruptedException {
        for (int s : spinners)
            waitFor(() -> parent.findViewById(s) != null && ((Spinner) parent.findViewById(s)).getSelectedItem() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void loaded(Activity a, int... spinners) throws InterruptedException {
        loaded(a.getWindow().getDecorView(), spinners);
    }

    /** Creates and shows the screen the app started last; it must be of that class. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) open(intent);
    }

    /** Creates and shows the screen the app started last. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next() throws Exception {
        return (T) open(nextIntent());
    }

    Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The screen comes back to the front (e.g. after the screen it started finished). */
    void resume(Activity a) {
        for (ActivityController<? extends Activity> c : opened) if (c.get() == a) c.pause().resume();
        idle();
    }

    /** The drawer screen at that position, as a drawer tap shows it. */
    void drawer(int position) {
        drawer(main, position);
    }

    /** Settings (drawer position 9), item at that position: the screen it opens. */
    <T extends Activity> T setting(int position, Class<T> screen) throws Exception {
        drawer(9);
        tick(main.findViewById(R.id.settings_list_view), position);
        return next(screen);
    }

    /** Types the values into those fields of the newest dialog, once it shows them, and presses yes. */
    static void fillDialog(int[] ids, String... values) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ids[0]) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++) ((TextView) d.findViewById(ids[i])).setText(values[i]);
        yes();
    }

    /** Long-presses the row of the list and clicks that item of the popup menu it shows. */
    static void longPress(ListView list, int row, int menuItemId) throws Exception {
        View v = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, v, row, row);
        popupItem(menuItemId);
    }

    static void tick(AdapterView<?> list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    static Object item(AdapterView<?> list, int row) {
        return list.getAdapter().getItem(row);
    }

    /** Index of the first row whose item title (or text) contains the text, -1 if none. */
    static int rowOf(AdapterView<?> list, String text) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) if (label(a.getItem(i)).contains(text)) return i;
        return -1;
    }

    static int waitForRow(AdapterView<?> list, String text) throws InterruptedException {
        waitFor(() -> rowOf(list, text) >= 0);
        return rowOf(list, text);
    }

    /** Index of the row whose item has that id, -1 if none. */
    static int rowWithId(AdapterView<?> list, int id) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) if (Integer.valueOf(id).equals(field(a.getItem(i), "id"))) return i;
        return -1;
    }

    /** The item's title and description fields if it has them (the app's list items), else its text. */
    static String label(Object item) {
        Object title = field(item, "title");
        return title == null ? String.valueOf(item) : title + "\n" + field(item, "description");
    }

    static Object field(Object item, String name) {
        try {
            return item == null ? null : item.getClass().getField(name).get(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    /** The map of the map screen MainActivity shows. */
    GoogleMap map() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        waitFor(() -> {
            MapView view = main.findViewById(R.id.map_view);
            if (view != null && map[0] == null) view.getMapAsync(m -> map[0] = m);
            return map[0] != null;
        });
        return map[0];
    }

    static Marker find(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Waits for the marker with this title. */
    static Marker marker(GoogleMap map, String title) throws Exception {
        Marker[] found = new Marker[1];
        waitFor(() -> (found[0] = find(map, title)) != null);
        return found[0];
    }

    /** Waits for the marker with this title on the map MainActivity shows. */
    Marker marker(String title) throws Exception {
        return marker(map(), title);
    }

    /** Taps the marker and returns the screen it opened. */
    <T extends Activity> T tap(GoogleMap map, Marker marker) throws Exception {
        map.getOnMarkerClickListener().onMarkerClick(marker);
        return next();
    }

    /** Taps the map marker with that title and opens the screen it starts, which must be of that class. */
    <T extends Activity> T tapMarker(String title, Class<T> screen) throws Exception {
        GoogleMap map = map();
        map.getOnMarkerClickListener().onMarkerClick(marker(map, title));
        return next(screen);
    }

    /** Each test has its own external storage, while FileProvider keeps the roots it found in an earlier one. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Test-side stand-in for sharing a drawn picture: a device's SurfaceView has a
     * valid Surface while shown; Robolectric's holder answers null, which the pictures ask for.
     */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        private SurfaceHolder holder;

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            if (holder == null) {
                SurfaceHolder fake = super.getHolder();
                Surface surface = new Surface(new SurfaceTexture(0));
                holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                        (proxy, m, args) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, args));
            }
            return holder;
        }
    }

    /**
     * Test-side stand-in for sharing a drawn picture: up to Android 9 the media
     * store takes a row with its file's path (_data), as the screens insert it; Robolectric's
     * (SDK 35) refuses that column, so a media store of that kind. Returns the row it will be given.
     */
    static ContentValues[] mediaStoreTakingPaths() {
        ContentValues[] row = new ContentValues[1];
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { row[0] = v; return ContentUris.withAppendedId(u, 1); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        return row;
    }

    /** The share offers the picture, a JPEG, through a chooser; its media store row names the file that holds it. */
    static void assertPictureShared(ContentValues[] row) throws InterruptedException {
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(row[0].getAsString(MediaStore.Images.Media.DATA)).length() > 0);   // the picture
    }
}
