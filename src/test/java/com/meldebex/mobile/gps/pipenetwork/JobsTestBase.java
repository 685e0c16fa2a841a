package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Shared by DashboardTest, ClustersTest, JunctionsTest and FibreTrackingTest: junctions,
 * devices and drawings stored straight on the server, options menus, password dialogs and
 * touches on the junction drawing.
 */
abstract class JobsTestBase extends ScreenTestBase {

    /**
     * View animations advance only while their view is drawn, as on a device. Robolectric's own
     * runner also advances those of dismissed dialogs: the route-loading popup restarts its fade
     * chain when dismissed (clearAnimation ends the running fade), and an idle of the main looper
     * would then never end. (ScreenTestBase sets the default back after the test.)
     */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    /** A route of two vertices; returns its id. */
    static String route(String name) throws Exception {
        return route("C" + name, name, "r", "(1,11.0,77.0,0.5)(2,11.1,77.1,0.7)");
    }

    /** A cable of a 12-fibre type on the route, all fibres in use; returns its id. */
    String cable(String routeId, String code) throws Exception {
        String type = get("SetCableTypeToOrg?orgId=1&cableTypeCode=T&cableTypeName=Twelve&cableDesc=d&noOfPairs=12&width=1");
        return cable(routeId, code, type, "TTTTTTTTTTTT", "FFFFFFFFFFFF", "TFFFFFFFFFFF");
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
        fillDialog(new int[]{R.id.alert_password}, pw);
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
