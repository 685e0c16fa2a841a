/*
 * Tests fibre tracking started from a route marker, from a junction device drawing and from a
 * tracking-point marker, plus the cable and junction health lists. Data is built on the server
 * with the inherited helpers. trace() fetches the server's trace of the first fibre colour for a
 * cable, and markers() counts map markers by title, because several markers can share one name.
 * Each test ends on the map (currentPosition 1) and checks the markers titled with the cable or
 * junction name.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fibre tracking from a route and from a junction device, loss at a tracking point, health indexes. */
@RunWith(RobolectricTestRunner.class)
public class FibreTrackingTest extends JobsTestBase {

    /** The server's trace of the blue fibre of the cable, as the tracking screens ask for it. */
    private static String trace(String cableId) throws Exception {
        // fibres()[0] is the first colour in the fibre list, and dir=0 is the direction the
        // tracking screens request.
        return get("GetFibberTracking?orgId=1&cableId=" + cableId + "&color=" + fibres()[0] + "&dir=0&loginId=admin");
    }

    private static int markers(GoogleMap map, String title) {
        int count = 0;
        // Only exact title matches count, so the pick point and the loss point of one cable are
        // both included.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) count++;
        return count;
    }

    @Test
    public void fibreTracedAlongRouteReachesMap() throws Exception {
        String r = route("Fr" + n), cable = cable(r, "F" + n);
        MainActivity.viewMultipleRoutes(r);
        ViewInfoMarker info = tapMarker("Fr" + n, ViewInfoMarker.class);
        info.findViewById(R.id.fibre_tracking_btn).performClick();
        FibreTrackingActivity track = next(FibreTrackingActivity.class);
        waitFor(() -> track.findViewById(R.id.colorContainerLayout).getVisibility() == View.VISIBLE);
        assertTrue(((RadioButton) track.findViewById(R.id.blue_checkbox)).isChecked());
        assertEquals(View.VISIBLE, track.findViewById(R.id.orange_checkbox).getVisibility());   // every fibre of the cable is offered
        // The loss per km is filled in as 0.35 once the screen has loaded.
        waitFor(() -> textOf(track, R.id.loss_per_km_txt).equals("0.35"));
        // With the input-signal box ticked and -3 entered, tracking also computes a loss point, so
        // two markers appear later instead of one.
        track.findViewById(R.id.enter_signal_checkbox).performClick();   // loss tracking from an input signal
        type(track, R.id.input_signal, "-3");
        track.findViewById(R.id.trackboth_button).performClick();
        // The trace reply contains a record that starts with T and carries the cable's name and
        // id.
        assertTrue(trace(cable).contains("T#F" + n + "#" + cable + "#"));
        GoogleMap map = map();
        // the trace's pick point at the cable end and the loss point computed there
        waitFor(() -> markers(map, "F" + n) == 2 && track.isFinishing() && info.isFinishing());
        assertEquals(1, MainActivity.currentPosition);

        // a second, plain trace: the next screen starts with its loss box unticked
        MainActivity.viewMultipleRoutes(r);
        ViewInfoMarker again = tapMarker("Fr" + n, ViewInfoMarker.class);
        again.findViewById(R.id.fibre_tracking_btn).performClick();
        FibreTrackingActivity plain = next(FibreTrackingActivity.class);
        waitFor(() -> plain.findViewById(R.id.colorContainerLayout).getVisibility() == View.VISIBLE);
        plain.findViewById(R.id.trackboth_button).performClick();
        // Without an input signal, only the pick point is drawn.
        waitFor(() -> markers(map, "F" + n) == 1 && plain.isFinishing() && again.isFinishing());   // the pick point alone
    }

    @Test
    public void fibreTracedFromJunctionDeviceReachesMap() throws Exception {
        String r = route("Jr" + n), cable = cable(r, "G" + n), jn = junction("Jn" + n, 2, r), dev = device("Split" + n, false);
        drawing(jn, cable, dev, "Split" + n, false, true);
        DrawingActivity d = openDrawing(jn, "Jn" + n);
        select(d, 1);
        d.findViewById(R.id.trackingBtn).performClick();
        FibreTrackingFromJn track = next(FibreTrackingFromJn.class);
        RadioGroup terminals = track.findViewById(R.id.radioBtnGroup);
        assertEquals(3, terminals.getChildCount());
        // The three terminals are offered, and the one with id 0 (the input) is checked at the
        // start.
        assertEquals(0, terminals.getCheckedRadioButtonId());   // the input
        track.findViewById(R.id.trackboth_button).performClick();
        marker("G" + n);   // the cable the device input is linked to
        assertTrue(d.isFinishing());
        assertEquals(1, MainActivity.currentPosition);
    }

    @Test
    public void remainingLossComputedAtTrackingPoint() throws Exception {
        // the blue fibre of a 4 km route goes through the splitter of a junction into a 3 km route
        String in = route("CL" + n, "Lr" + n, "r", "(1,11.0,77.0,0)(2,11.05,77.05,4.0)");
        String out = route("CM" + n, "Mr" + n, "r", "(1,11.05,77.05,0)(2,11.1,77.1,3.0)");
        String cable = cable(in, "L" + n), next = cable(out, "M" + n), jn = junction("Lj" + n, 2, in + "," + out);
        String dev = device("Ls" + n, false), c = String.valueOf(fibres()[0]);
        drawing(jn, cable, dev, "Ls" + n, false, false);
        get("SetJnConnectionsPost?orgId=1&jnId=" + jn + "&traceData=" + enc("0,1,1,0,0,0," + c + "," + c + "," + cable + "," + dev
                + ",X,X@1,2,0,1,1,0," + c + "," + c + "," + dev + "," + next + ",X,X"));
        MainActivity.viewMultipleFibres(trace(cable), false, "");
        FiberCalInputActivity cal = tapMarker("Lj" + n, FiberCalInputActivity.class);
        // The junction lies at the end of the 4 km route, so the fibre reaches it at 4.000 Km.
        assertEquals("Lj" + n + "\n4.000 Km", textOf(cal, R.id.fiber_cal_routedetails));   // where the fibre reaches the junction
        RadioGroup fibres = cal.findViewById(R.id.radioBtnGroup);
        assertEquals(2, fibres.getChildCount());   // the fibre in both cables
        assertEquals("Blue", ((RadioButton) fibres.getChildAt(0)).getText().toString());
        waitFor(() -> textOf(cal, R.id.fiber_loss_input_txt).equals("0.35"));
        fibres.check(0);
        type(cal, R.id.fiber_cal_input_txt, "-3");
        // Forward tracking from -3 with a loss of 0.35 per km adds a computed point beside the
        // junction's pick point.
        cal.findViewById(R.id.trackfwd_button).performClick();
        GoogleMap map = map();
        waitFor(() -> cal.isFinishing() && markers(map, "Lj" + n) == 2);   // the pick point and the computed point
    }

    @Test
    public void trackingMarkerShowsFerruleValues() throws Exception {
        String cable = cable(route("Vr" + n), "V" + n);
        // The server works out the loss from an input of -3 and a loss factor of 0.35. Its reply
        // is then fed straight to the map.
        String loss = get("GetFiberTrackingLoss?orgId=1&cableId=" + cable + "&color=" + fibres()[0] + "&loss=-3&lossFactor=0.35");
        MainActivity.displayView(1);
        map();
        FragmentHome.addJnCalculationMarkers(loss);   // as FiberCalInputActivity's reply does
        ViewFibreTrackingMarker view = tapMarker("V" + n, ViewFibreTrackingMarker.class);
        assertEquals("V" + n, textOf(view, R.id.fiber_cal_heading));
        LinearLayout rows = view.findViewById(R.id.fibre_tracking_data_container);
        assertEquals(1, rows.getChildCount());
        // The expected values use String.format like this, so the decimal separator follows the
        // default locale.
        assertEquals(String.format("%.3f", -3.0), ((TextView) rows.findViewById(R.id.inputValTxt)).getText().toString());
        assertEquals(String.format("%.3f", -3.42), ((TextView) rows.findViewById(R.id.outputValTxt)).getText().toString());
    }

    @Test
    public void cableHealthIndexShowsTickedCablesRoutes() throws Exception {
        String r = route("Hr" + n);
        cable(r, "H" + n);
        drawer(MainActivity.CABLE_HEALTH);
        CableHealthIndex health = next(CableHealthIndex.class);
        ListView list = health.findViewById(R.id.cable_health_listview);
        // The cable health row is titled with the route name prefixed with C.
        tick(list, waitForRow(list, "CHr" + n));
        menu(health, R.id.menu_showonmap);
        waitFor(() -> r.equals(MainActivity.routeids_currently_in_map));
        // Showing the ticked cable's route on the map closes the health screen and switches to the
        // map.
        assertTrue(health.isFinishing());
        assertEquals(1, MainActivity.currentPosition);
    }

    @Test
    public void junctionHealthIndexShowsTickedJunctions() throws Exception {
        String r = route("Qr" + n);
        cable(r, "Q" + n);
        junction("Jh" + n, 1, r);
        drawer(MainActivity.JUNCTION_HEALTH);
        JunctionHealthIndex health = next(JunctionHealthIndex.class);
        ListView list = health.findViewById(R.id.junction_health_listview);
        int row = waitForRow(list, "CQr" + n);
        assertEquals("Qr" + n + " (1)", ((CheckBoxListItem) item(list, row)).description);   // route name (cables on it)
        tick(list, row);
        menu(health, R.id.menu_showonmap);
        // The ticked cable's junction is drawn on the map as a marker with its name.
        marker("Jh" + n);
        assertTrue(health.isFinishing());
    }
}
