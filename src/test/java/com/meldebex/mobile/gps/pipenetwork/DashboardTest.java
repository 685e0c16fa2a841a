/*
 * Tests the dashboard, its tutorial tips and the help screens. The charts are read by reflection:
 * pie() reads Dashboard's static mSeries, and bars() digs the dataset out of the achartengine view
 * in the linechart container. chartsCountStoredRoutesAndIncidents records the bars before adding
 * incidents and then compares the changes, so data already on the server does not matter. count()
 * tallies route records in a server reply, and the pie's counts are checked against it.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Dashboard;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The dashboard (drawer position 0), its tips and the help screens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends JobsTestBase {

    /** The slices of the dashboard's pie. */
    private static CategorySeries pie() {
        try {
            // mSeries is static, so it is read with get(null).
            Field f = Dashboard.class.getDeclaredField("mSeries");
            f.setAccessible(true);
            return (CategorySeries) f.get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers do not have to handle
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The four bars (oldest period first) of that series of the dashboard's "incident history". */
    private int[] bars(int series) throws ReflectiveOperationException {
        Field chart = GraphicalView.class.getDeclaredField("chart"), dataset = BarChart.class.getDeclaredField("dataset");
        chart.setAccessible(true);
        dataset.setAccessible(true);
        // The bar chart is the first child of the linechart container.
        View view = ((ViewGroup) main.findViewById(R.id.linechart)).getChildAt(0);
        XYMultipleSeriesDataset d = (XYMultipleSeriesDataset) dataset.get(chart.get(view));
        for (int s = 0; s < d.getSeriesCount(); s++) {
            XYSeries x = d.getSeriesAt(s);
            // A series is matched by its localized title, and its first four y values are
            // returned.
            if (x.getTitle().equals(text(series))) return new int[]{(int) x.getY(0), (int) x.getY(1), (int) x.getY(2), (int) x.getY(3)};
        }
        throw new AssertionError("no series " + text(series));
    }

    private static void incident(String status, LocalDate date) throws Exception {
        get("SetIncident?orgId=1&incidentName=Dash&incidentStatus=" + status
                + "&incidentDate=" + date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
    }

    /**
     * Records in the reply are split on "&&" and fields on '#'. With nonZero false it counts
     * records whose field is "0"; with nonZero true it counts the others. A reply of exactly "0"
     * means no records and gives 0. Example: "a#b#c#0&&d#e#f#5", field 3, nonZero true gives 1.
     */
    private static int count(String reply, int field, boolean nonZero) {
        int n = 0;
        for (String r : reply.split("&&")) if (!reply.equals("0") && r.split("#")[field].equals("0") != nonZero) n++;
        return n;
    }

    @Test
    public void chartsCountStoredRoutesAndIncidents() throws Exception {
        waitFor(() -> pie().getItemCount() >= 2);   // the start screen has loaded
        // A baseline taken before anything is added; the expected arrays are built from it below.
        int[] unattended = bars(R.string.unattended), resolved = bars(R.string.resolved);
        LocalDate today = LocalDate.now();
        incident("Unattended", today);
        incident("Unattended", today);
        incident("Attended", today);
        incident("Resolved", today.minusMonths(1));
        cluster("Dash" + n, route("In" + n));
        route("Out" + n);
        // A point written to the local point store without saving counts as one unsaved route,
        // which becomes pie slice 0 with value 1.0.
        MainActivity.DB.open_addPointDB();   // a recorded route not yet saved
        MainActivity.DB.addPoint(900, 1, 9.5, 76.8, 0);
        MainActivity.DB.close_addPointDB();
        MainActivity.displayView(0);
        waitFor(() -> pie().getItemCount() == 3);
        String all = get("GetAllRoutes?orgId=1");
        assertEquals(text(R.string.unsaved) + "=1.0", pie().getCategory(0) + "=" + pie().getValue(0));
        // Slice 1 counts routes whose field 3 is "0", and slice 2, labelled clustered, counts the
        // rest.
        assertEquals(count(all, 3, false), (int) pie().getValue(1));
        assertEquals(count(all, 3, true), (int) pie().getValue(2));
        assertEquals(text(R.string.clustered), pie().getCategory(2));
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.linechart)).getChildCount() == 1);   // the bar chart
        // The last bar is the current month: the two Unattended incidents from today add 2 there.
        // The Attended one is counted in neither series.
        unattended[3] += 2;   // this month's bar
        resolved[2]++;        // last month's
        assertArrayEquals(unattended, bars(R.string.unattended));
        assertArrayEquals(resolved, bars(R.string.resolved));
    }

    @Test
    public void tipsFollowTheTutorialStep() throws Exception {
        TextView tip = main.findViewById(R.id.main_getting_started);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.help_getting_started1), tip.getText().toString());
        // When the tip is tapped in mode 3, it hides and saves tutorialMode 1 in the "saveddata"
        // preferences. Showing the dashboard again then shows the third tip.
        MainActivity.isTutorialMode = 3;   // as the first saved route leaves it
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(1, main.getSharedPreferences("saveddata", 0).getInt("tutorialMode", -1));
        MainActivity.displayView(0);
        waitFor(() -> tip.getVisibility() == View.VISIBLE && tip.getText().toString().equals(text(R.string.help_getting_started3)));
    }

    @Test
    public void dashboardHelpPlaysVideoAndRestartsTutorial() throws Exception {
        // no endpoint stores help videos: the row goes straight into the server's database
        serverDb().createStatement().execute("MERGE INTO help_video KEY(id) VALUES(1,'dashVideo')");
        menu(main, R.id.helpBtn);
        DashboardHelpActivity help = next(DashboardHelpActivity.class);
        help.findViewById(R.id.playVideoDashboard).performClick();
        Intent video = nextIntent();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The stored video id is appended to a YouTube watch URL and opened with ACTION_VIEW.
        assertEquals("https://www.youtube.com/watch?v=dashVideo", video.getDataString());
        MainActivity.isTutorialMode = 2;
        help.findViewById(R.id.offline_tutorial_btn).performClick();
        // The offline tutorial button resets the mode to 0, shows the first tip again and closes
        // the help screen.
        assertEquals(0, MainActivity.isTutorialMode);
        assertEquals(text(R.string.help_getting_started1), textOf(main, R.id.main_getting_started));
        assertTrue(help.isFinishing());
    }

    @Test
    public void mapHelpWithoutVideoSaysSo() throws Exception {
        MainActivity.displayView(1);
        idle();
        menu(main, R.id.helpBtn);
        MapHelpActivity help = next(MapHelpActivity.class);
        help.findViewById(R.id.playVideoMap).performClick();
        waitFor(() -> ShadowToast.showedToast(text(R.string.unable_to_load)));
        // With no video stored, only a toast is shown and no activity is started.
        assertNull(nextStarted());   // no video opened
    }
}
