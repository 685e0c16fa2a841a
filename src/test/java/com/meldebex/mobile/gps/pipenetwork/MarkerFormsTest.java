/*
 * Drives AddMarkerActivity and the View screens of loop, patch and Wi-Fi markers with the intents
 * FragmentHome would send, against a test server holding a fresh route with one cable. Each test
 * fills a form, presses save and takes the server's reply from the app's "Result" log, then
 * compares it with the record read back through a Get endpoint. The edit tests rebuild the View
 * screen's description array from that reply, press Edit and save again, so the field order of
 * each reply matters. The routes a form offers come from MainActivity.routeids_currently_in_map,
 * which setUp and some tests set before a form opens.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddLoop;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddPatchMarker;
import com.meldebex.mobile.gps.pipenetwork.fragments.FragmentAddWifiMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * A loop, patch and Wi-Fi marker is added in AddMarkerActivity as FragmentHome
 * opens it for a new marker, then edited from its View screen's Edit button in its own form.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerFormsTest extends ScreenTestBase {
    /**
     * Id of the route setUp stores for each test; the patch and Wi-Fi assertions expect it back in
     * the saved records.
     */
    private String routeId;

    /** A route with a cable of four fibres in use (set-up data), the route shown on the map. */
    @Before
    public void setUp() throws Exception {
        routeId = route("RC" + n, "Route " + n, "", "(1,12.9,77.5,0)(2,12.91,77.51,1.5)");
        cable(routeId, "C" + n, "", "TTTTFFFFFFFF", "", "");
        // Set before any form opens, because the forms fill their route spinner from these ids; a
        // comma-separated list offers several routes.
        MainActivity.routeids_currently_in_map = routeId;
    }

    @Test
    public void addLoopThroughSelectPageThenEdit() throws Exception {
        // Position 0 of the pop-up's list opens the select page whose buttons choose the marker
        // family; button() finds "Loop" there once the page is inflated.
        Activity add = newMarker(0);
        waitFor(() -> button(add, "Loop") != null);
        button(add, "Loop").performClick();
        waitFor(() -> formReady(add, FragmentAddLoop.class, R.id.loopcablespinner));
        ((EditText) add.findViewById(R.id.loopdist)).setText("25");
        ((EditText) add.findViewById(R.id.loopdescription)).setText("spare coil");
        // The reply mark is matched inside the logged message, and the text before " - " is taken
        // as the server's record.
        String record = save(add, R.id.savelocationbutton, " - send - saveLoopMarker");
        String[] r = record.split("#");   // loopId#orgId#cableId#routeId#distance#description#x#y
        assertEquals(record, AppTestSupport.get("GetLoopByLoopId?orgId=1&loopId=" + r[0]));
        assertEquals("25#spare coil", r[4] + "#" + r[5]);

        // The View screen expects its own field order, so the reply is reordered: id, distance,
        // cable name, route id, description, cable id, x, y.
        String[] d = {r[0], r[4], "C" + n, r[3], r[5], r[2], r[6], r[7]};
        // The distance is shown with an "m" suffix, so 25 appears as "25m".
        Activity edit = edit(ViewLoopMarker.class, "Loop", d, R.id.loop_disttxt, "25m", R.id.editloopbtn);
        // The edit form counts as ready only after it has reloaded the stored distance and
        // description.
        waitFor(() -> formReady(edit, FragmentAddLoop.class, R.id.loopcablespinner)
                && textOf(edit, R.id.loopdist).equals("25") && textOf(edit, R.id.loopdescription).equals("spare coil"));
        ((EditText) edit.findViewById(R.id.loopdist)).setText("40");
        save(edit, R.id.savelocationbutton, " - send - saveLoopMarker");
        // Index 4 of the stored record is the distance, now 40.
        assertEquals("40", AppTestSupport.get("GetLoopByLoopId?orgId=1&loopId=" + r[0]).split("#")[4]);
    }

    @Test
    public void loopIsSavedOnTheCableOfTheRouteChosen() throws Exception {
        // A second route with its own cable, so the loop form must take the cable from the route
        // chosen.
        String other = route("RD" + n, "Other " + n, "", "(1,12.8,77.4,0)(2,12.81,77.41,1.5)");
        String otherCable = cable(other, "D" + n, "", "TTTTFFFFFFFF", "", "");
        MainActivity.routeids_currently_in_map = routeId + "," + other;
        Activity add = newMarker(0);
        waitFor(() -> button(add, "Loop") != null);
        button(add, "Loop").performClick();
        // Both routes must be loaded before position 1 is selected.
        waitFor(() -> formReady(add, FragmentAddLoop.class, R.id.loopcablespinner)
                && ((Spinner) add.findViewById(R.id.looproutespinner)).getCount() == 2);
        Spinner routes = add.findViewById(R.id.looproutespinner);
        assertEquals("Other " + n, routes.getItemAtPosition(1));   // the route asked for last
        routes.setSelection(1);
        // Choosing the other route refills the cable spinner; the wait ends once its selected
        // cable starts with "D" + n.
        waitFor(() -> String.valueOf(((Spinner) add.findViewById(R.id.loopcablespinner)).getSelectedItem()).startsWith("D" + n));
        ((EditText) add.findViewById(R.id.loopdist)).setText("5");
        String record = save(add, R.id.savelocationbutton, " - send - saveLoopMarker");
        // Index 2 of the reply must be the other route's cable id, not the cable setUp made.
        assertEquals(otherCable, record.split("#")[2]);   // loopId#orgId#cableId#...
    }

    @Test
    public void addPatchThenEdit() throws Exception {
        // Position 9 opens the patch form directly, without the select page.
        Activity add = newMarker(9);
        // the cable's own fibres (TTTT...) are offered, the others hidden
        waitFor(() -> formReady(add, FragmentAddPatchMarker.class, R.id.patchcablespinner)
                && add.findViewById(R.id.aqua_checkbox).getVisibility() == View.GONE);
        ((CheckBox) add.findViewById(R.id.orange_checkbox)).setChecked(true);
        ((EditText) add.findViewById(R.id.patchdescription)).setText("joint 1");
        String record = save(add, R.id.savelocationbutton, " - send - savePatchMarker");
        String[] r = record.split("#");   // pmId#routeId#cableId#cableName#colours#description#x#y
        assertEquals(record, AppTestSupport.get("GetPatchByID?orgId=1&pmId=" + r[0]));
        // Checking orange sets the second of the twelve flags, giving FTFFFFFFFFFF; the route is
        // setUp's.
        assertEquals(routeId + "#FTFFFFFFFFFF#joint 1", r[1] + "#" + r[4] + "#" + r[5]);

        // Reordered for the patch View screen: id, cable name, description, colours, route id, x,
        // y.
        String[] d = {r[0], r[3], r[5], r[4], r[1], r[6], r[7]};
        Activity edit = edit(ViewPatchMarker.class, "Patch", d, R.id.patch_descriptionstxt, "joint 1", R.id.editpatchbtn);
        // The edit form must restore the orange box from the stored flags before green is added.
        waitFor(() -> formReady(edit, FragmentAddPatchMarker.class, R.id.patchcablespinner)
                && ((CheckBox) edit.findViewById(R.id.orange_checkbox)).isChecked()
                && textOf(edit, R.id.patchdescription).equals("joint 1"));
        ((CheckBox) edit.findViewById(R.id.green_checkbox)).setChecked(true);
        save(edit, R.id.savelocationbutton, " - send - savePatchMarker");
        // With orange and green checked the second and third flags are set, so the stored colours
        // read FTTFFFFFFFFF.
        assertEquals("FTTFFFFFFFFF", AppTestSupport.get("GetPatchByID?orgId=1&pmId=" + r[0]).split("#")[4]);
    }

    @Test
    public void addWifiMarkerThenEdit() throws Exception {
        // Position 10 opens the Wi-Fi form.
        Activity add = newMarker(10);
        waitFor(() -> formReady(add, FragmentAddWifiMarker.class, R.id.wifiroutespinner));
        ((EditText) add.findViewById(R.id.wifi_name)).setText("Hotspot " + n);
        ((EditText) add.findViewById(R.id.wifi_range)).setText("30");
        ((EditText) add.findViewById(R.id.wifi_description)).setText("on the pole");
        // The Wi-Fi reply is picked from the log by its name field framed by '#'.
        String record = save(add, R.id.savewifibutton, "#Hotspot " + n + "#");
        String[] r = record.split("#");   // id#name#range#description#routeName#routeId#lat#lng
        assertEquals(record, AppTestSupport.get("GetWiFiMarkerById?orgId=1&wifiId=" + r[0]));
        // Range, description, route name and id come back as typed, and latitude 12.905 is the one
        // newMarker passes.
        assertEquals("30#on the pole#Route " + n + "#" + routeId + "#12.905", r[2] + "#" + r[3] + "#" + r[4] + "#" + r[5] + "#" + r[6]);

        // The reply goes unchanged as the description array, with the name as title; the range
        // shows as "30m".
        Activity edit = edit(ViewWifiMarker.class, r[1], r, R.id.wifi_disttxt, "30m", R.id.editwifibtn);
        waitFor(() -> formReady(edit, FragmentAddWifiMarker.class, R.id.wifiroutespinner)
                && textOf(edit, R.id.wifi_range).equals("30") && textOf(edit, R.id.wifi_name).equals("Hotspot " + n));
        ((EditText) edit.findViewById(R.id.wifi_range)).setText("45");
        save(edit, R.id.savewifibutton, "#Hotspot " + n + "#");
        String[] u = AppTestSupport.get("GetWiFiMarkerById?orgId=1&wifiId=" + r[0]).split("#");
        // After the edit only the range changes; description and latitude 12.905 are kept.
        assertEquals("45#on the pole#12.905", u[2] + "#" + u[3] + "#" + u[6]);
    }

    @Test
    public void wifiMarkerWithNoRouteOnMapTakesNoEarlierRoute() throws Exception {
        Activity first = newMarker(10);
        waitFor(() -> formReady(first, FragmentAddWifiMarker.class, R.id.wifiroutespinner));
        ((EditText) first.findViewById(R.id.wifi_name)).setText("First " + n);
        // With setUp's route on the map the first marker is tied to it at index 5.
        assertEquals(routeId, save(first, R.id.savewifibutton, "#First " + n + "#").split("#")[5]);
        MainActivity.routeids_currently_in_map = "";   // no route on the map for the next marker
        Activity add = newMarker(10);
        // Only the name field is awaited, as the route spinner has no route to fill.
        waitFor(() -> add.findViewById(R.id.wifi_name) != null);
        ((EditText) add.findViewById(R.id.wifi_name)).setText("Second " + n);
        // The second reply's route name is "-", so the route of the first save is not carried
        // over.
        assertEquals("-", save(add, R.id.savewifibutton, "#Second " + n + "#").split("#")[4]);   // no route name
    }

    /** AddMarkerActivity with the extras FragmentHome gives for a new marker of spinner position kind. */
    private Activity newMarker(int kind) throws Exception {
        // The extras give the position in the marker-type list, the point 12.905, 77.505, and
        // organisation 1 with the map visible.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddMarkerActivity.class)
                .putExtra("latitude", 12.905).putExtra("longitude", 77.505).putExtra("markerTypeFromPopUp", kind)
                .putExtra("orgId", 1).putExtra("orgName", "Master").putExtra("isMapVisible", true);
        Activity a = open(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));   // the pop-up's type is applied after 300 ms
        return a;
    }

    /** Opens a View screen as FragmentHome does, checks one text it shows, presses Edit and opens the AddMarkerActivity it starts. */
    private Activity edit(Class<? extends Activity> screen, String title, String[] d, int shownId, String shown, int editBtn) throws Exception {
        // The array is passed both as the description extra and joined with '#' as
        // markermapstring; its first element is the id.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", title).putExtra("description", d)
                .putExtra("id", d[0]).putExtra("latitude", 12.905).putExtra("longitude", 77.505)
                .putExtra("markermapstring", String.join("#", d));
        Activity view = open(i);
        assertEquals(shown, textOf(view, shownId));
        view.findViewById(editBtn).performClick();
        // Edit must start AddMarkerActivity; that intent is then opened so the form runs with the
        // View screen's extras.
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(AddMarkerActivity.class.getName(), next.getComponent().getClassName());
        return open(next);
    }

    /** Presses save, waits until the form closes, returns the server's reply (from the app's "Result" log). */
    private static String save(Activity a, int saveBtn, String replyMark) throws Exception {
        // Runs pending main-looper work before the log is cleared, so the search below sees only
        // what the save writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowLog.clear();
        a.findViewById(saveBtn).performClick();
        // The form finishes once the save completes; only then is the log read.
        waitFor(a::isFinishing);
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Result"))
            if (l.msg.contains(replyMark)) return l.msg.split(" - ")[0];
        throw new AssertionError("no reply logged");
    }

    /** The container holds the form, and its last spinner (cable, or route) has been filled from the server. */
    private static boolean formReady(Activity a, Class<?> form, int lastSpinner) {
        // Uses the platform fragment manager; the form must be the fragment inside
        // markertype_container, and a non-null selected item means the spinner has at least one
        // entry.
        return form.isInstance(a.getFragmentManager().findFragmentById(R.id.markertype_container))
                && a.findViewById(lastSpinner) != null && ((Spinner) a.findViewById(lastSpinner)).getSelectedItem() != null;
    }

    private static Button button(Activity a, String label) {
        ViewGroup page = a.findViewById(R.id.markertype_container);
        // The select page is the container's first child; the child count is checked on each pass,
        // so an empty container yields null and the caller keeps waiting.
        for (int i = 0; page.getChildCount() > 0 && i < ((ViewGroup) page.getChildAt(0)).getChildCount(); i++) {
            View v = ((ViewGroup) page.getChildAt(0)).getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        }
        return null;
    }
}
