package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Shared by DashboardTest, ClustersTest, JunctionsTest and FibreTrackingTest: data the tests are
 * not about stored straight on the server, the map, options menus, password dialogs and touches
 * on the junction drawing.
 */
abstract class JobsTestBase extends ScreenTestBase {

    /**
     * View animations advance only while their view is drawn, as on a device. Robolectric's own
     * runner also advances those of dismissed dialogs: the route-loading popup restarts its fade
     * chain when dismissed (clearAnimation ends the running fade), and an idle of the main looper
     * would then never end.
     */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The setting outlives the test (Robolectric does not reset it); other test classes keep the default. */
    @After
    public void defaultViewAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** A route of two vertices; returns its id. */
    String route(String name) throws Exception {
        return get("SetOrphanRoute1?orgId=1&routeId=0&routeCode=C" + name + "&routeName=" + name + "&remarks=r&flag=0&diameter=20"
                + "&instDate=01-01-2020&outerColor=Red&flowDirection=0&vertices=(1,11.0,77.0,0.5)(2,11.1,77.1,0.7)");
    }

    String cluster(String name, String... routeIds) throws Exception {
        String id = get("SetClusterToOrg?orgId=1&clusterCode=K&clusterName=" + name + "&clusterDesc=about " + name);
        if (routeIds.length > 0) get("SetRouteToCluster?orgId=1&clusterId=" + id + "&routId=(" + String.join(",", routeIds) + ")");
        return id;
    }

    /** A cable of a 12-fibre type on the route, all fibres in use; returns its id. */
    String cable(String routeId, String code) throws Exception {
        String type = get("SetCableTypeToOrg?orgId=1&cableTypeCode=T&cableTypeName=Twelve&cableDesc=d&noOfPairs=12&width=1");
        return get("SetCableToRoute?orgId=1&routeId=" + routeId + "&cableCode=" + code + "&cableOuterColor=Blue&remarks=r&ownCable=T"
                + "&cableType=" + type + "&installationDate=01-01-2020&colorCodes=TTTTTTTTTTTT&userStatus=FFFFFFFFFFFF"
                + "&internetUseStatus=TFFFFFFFFFFF&customLoss=0");
    }

    /** A junction of that type (1 small box, 2 large box) on the route at (11.05, 77.05). */
    String junction(String name, int type, String routeId) throws Exception {
        return get("SetJunctions?orgId=1&jnName=" + name + "&jnType=" + type + "&location=here&routes=(" + routeId
                + ")&description=d&x=11.05&y=77.05");
    }

    /** A catalogue device with an input and two outputs (losses 3.5 and 7.2 dB); node = carries customers. */
    String device(String name, boolean node) throws Exception {
        return get("SetDeviceByDeviceId?orgId=1&devName=" + name + "&devColor=501&devTermText=0,1,2&devTermColor=in,o1,o2"
                + "&loss=3.5,7.2&devType=0&custDP=" + (node ? 1 : 0));
    }

    /**
     * A saved drawing as DrawingActivity writes it: sprite 0 the blue fibre of the cable at (150, 300),
     * sprite 1 the device at (500, 300) (unique id "u" + deviceId); with linked, the fibre goes into
     * the device's input.
     */
    void drawing(String jnId, String cableId, String deviceId, String deviceName, boolean node, boolean linked) throws Exception {
        int[] c = fibres();
        String sprites = "0@1@150@300@" + c[0] + "@ @cable@0@@" + cableId + "@@@@@@u" + cableId + "@-1@@0@dummy!1@501@500@300@"
                + c[0] + "," + c[1] + "," + c[2] + "@in,o1,o2@" + deviceName + "@0@@@@3.5,7.2@@@" + deviceId + "@u" + deviceId
                + "@0@@" + (node ? 1 : 0) + "@dummy";
        String links = (linked ? "0,1,0" : "0,null,null") + "!1,null,null@1,null,null@1,null,null";
        String trace = linked ? "0,1,1,0,0,0," + c[0] + "," + c[0] + "," + cableId + "," + deviceId + ",X,X" : "";
        get("SetJnDevicesPost?orgId=1&jnId=" + jnId + "&jnName=J&jnColors=" + enc(sprites));
        get("SetJnConnectionsPost?orgId=1&jnId=" + jnId + "&jnConnections=" + enc(links) + "&traceData=" + enc(trace));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Presses an item of the activity's options menu. */
    static void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    /** Types the password into the password dialog shown last and presses yes. */
    static void password(String pw) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_password) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alert_password)).setText(pw);
        yes();
    }

    static Object item(AdapterView<?> list, int row) {
        return list.getAdapter().getItem(row);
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

    /** Waits for the map marker with that title. */
    Marker marker(String title) throws Exception {
        GoogleMap map = map();
        Marker[] found = new Marker[1];
        waitFor(() -> {
            for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the map marker with that title and opens the screen it starts. */
    <T extends Activity> T tapMarker(String title, Class<T> screen) throws Exception {
        Marker m = marker(title);
        map().getOnMarkerClickListener().onMarkerClick(m);
        return next(screen);
    }

    /** The junction's drawing, opened as a user does: its marker on the map, then "view connections". */
    DrawingActivity openDrawing(String jnId, String jnName) throws Exception {
        MainActivity.viewMultipleJunctions(jnId);
        ViewJunctionActivity view = tapMarker(jnName, ViewJunctionActivity.class);
        view.findViewById(R.id.viewConnectionsBtn).performClick();
        return next(DrawingActivity.class);
    }

    /** Touches the drawing at a point of the drawing (after "reset view": 10 px pan, scale 0.8); long = long press. */
    static void touch(DrawingActivity d, float x, float y, boolean longPress) {
        GameView g = d.findViewById(R.id.drawing_area);
        float vx = 10 + x * 0.8f, vy = 10 + y * 0.8f;
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vx, vy, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, vx, vy, 0));
        idle();
    }

    /** Unlocks the drawing and selects the sprite at index (edit mode touch on its centre). */
    static GameSprite select(DrawingActivity d, int index) throws Exception {
        waitFor(() -> GameView.sprites.size() > index);
        d.findViewById(R.id.resetViewBtn).performClick();
        ((CheckBox) d.findViewById(R.id.lockUnlockbtn)).setChecked(true);
        GameSprite s = GameView.sprites.get(index);
        touch(d, s.x, s.y, false);
        assertNotNull(GameView.selectedSprite);
        return s;
    }

    /** The colours of R.array.fiber_colors_array. */
    static int[] fibres() {
        return RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.fiber_colors_array);
    }
}
