/*
 * Tests the patrol screen at drawer position 6 against the test server: patrols of user 1 are
 * stored on one day unique to the test, then that day and user are chosen and the patrols are
 * checked on the map and in the list. Edits and deletes go through the list's menus or through a
 * marker's detail screen, and each result is checked both on screen and by asking the server. The
 * day and route fields are filled by the first patrol() call and reused by later calls in the same
 * test.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The admin's patrols of a day (drawer position 6), as a list and on the map. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest extends ScreenTestBase {
    /**
     * Null until the first patrol() call, which picks the day and route together.
     */
    private LocalDate day;
    private String route;

    /** A patrol of the admin (user 1) on this test's own day, stored straight on the server; returns its id. */
    private String patrol(String remarks, double lat, int severity) throws Exception {
        if (day == null) {
            // Offsetting by n mod 2000 days gives the test its own day; an n of 12345 adds 345
            // days.
            day = LocalDate.of(2019, 1, 1).plusDays(Long.parseLong(n) % 2000);
            // One route with two points is made per test and shared by all its patrols.
            route = route("P" + n, "Beat" + n, "", "(1,12,78,0),(2,12.1,78.1,1)");
        }
        // The date is sent as dd-MM-yyyy, the same form later queries use.
        return get("SetPatrol?orgId=1&routeId=" + route + "&severity=" + severity + "&remarks=" + remarks + "&rDate="
                + day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "&rTime=09:00 AM&x=" + lat + "&y=78.05&loginId=admin&userId=1");
    }

    /** Patrol screen: the day picked in its date picker and the admin ticked in the user list. */
    private void chooseAdminAndDay() throws Exception {
        drawer(6);
        ListView users = main.findViewById(R.id.userListView);
        // The user list loads asynchronously; the admin's row must exist before it can be ticked.
        waitFor(() -> rowWithId(users, 1) >= 0);
        main.findViewById(R.id.patroldate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        yes();
        tick(users, rowWithId(users, 1));
    }

    private static Marker at(GoogleMap map, double lat) {
        // All patrols share the same second coordinate 78.05, so the latitude alone tells each
        // test's markers apart; LatLng equality is exact.
        for (Marker m : map.getMarkers()) if (m.getPosition().equals(new LatLng(lat, 78.05))) return m;
        return null;
    }

    private Marker waitForMarker(GoogleMap map, double lat) throws Exception {
        waitFor(() -> at(map, lat) != null);
        // Looked up again after the wait, since waitFor returns nothing.
        return at(map, lat);
    }

    @Test
    public void patrolsOfADayAreShownOnMap() throws Exception {
        patrol("Walk" + n, 12.01, 2);
        chooseAdminAndDay();
        shadowOf(main).clickMenuItem(R.id.menu_showonmap);
        assertEquals(text(R.string.patrol), waitForMarker(map(), 12.01).getTitle());
    }

    @Test
    public void patrolsOfADayAreListedEditedAndDeleted() throws Exception {
        patrol("Keep" + n, 12.02, 1);
        String gone = patrol("Gone" + n, 12.03, 3);
        chooseAdminAndDay();
        shadowOf(main).clickMenuItem(R.id.main_show_as_list);
        ViewPatrolingAsList list = next(ViewPatrolingAsList.class);
        ListView rows = list.findViewById(R.id.patroling_listview);
        // The row's values must come through into the edit screen's fields.
        longPress(rows, waitForRow(rows, "Keep" + n), R.id.editmenubtn);
        AddPatrolMarkerActivity edit = next(AddPatrolMarkerActivity.class);
        assertEquals("Keep" + n, textOf(edit, R.id.patrol_remarks));
        type(edit, R.id.patrol_remarks, "Kept" + n);
        // Saving waits for the route spinner to be filled.
        waitFor(() -> edit.routeSpinner.getSelectedItem() != null);
        edit.findViewById(R.id.savebtn).performClick();
        waitFor(edit::isFinishing);
        // Resuming the list makes it load again, picking up the edit.
        resume(list);   // back on the list: it loads again
        waitForRow(rows, "Kept" + n);
        longPress(rows, rowOf(rows, "Gone" + n), R.id.deletemenubtn);
        yes();
        waitFor(() -> rowOf(rows, "Gone" + n) < 0 && rowOf(rows, "Kept" + n) >= 0);
        // The server answers "0" for a deleted patrol.
        assertTrue(get("GetPatrolByIds?orgId=1&ids=" + gone).equals("0"));
        shadowOf(list).clickMenuItem(R.id.menu_selectall);
        shadowOf(list).clickMenuItem(R.id.menu_showonmap);
        // Showing the selection on the map closes the list.
        assertTrue(list.isFinishing());
        waitForMarker(map(), 12.02);
    }

    @Test
    public void patrolsOfADayAreDeleted() throws Exception {
        patrol("Old" + n, 12.04, 1);
        chooseAdminAndDay();
        shadowOf(main).clickMenuItem(R.id.main_delete_before);
        yes();
        String date = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Polled because the delete runs asynchronously; "0" means no patrols are left on that
        // day.
        waitFor(() -> get0("GetPatrol?orgId=1&userId=1&severity=0&rDate=" + date).equals("0"));
    }

    @Test
    public void patrolMarkerIsEditedAndDeletedFromMap() throws Exception {
        String id = patrol("Seen" + n, 12.05, 1);
        chooseAdminAndDay();
        shadowOf(main).clickMenuItem(R.id.menu_showonmap);
        GoogleMap map = map();
        Marker seen = waitForMarker(map, 12.05);
        // The map's own listener is invoked directly to open the marker's details.
        map.getOnMarkerClickListener().onMarkerClick(seen);
        ViewPatrolMarker view = next(ViewPatrolMarker.class);
        assertEquals("Seen" + n, textOf(view, R.id.patrol_descriptionstxt));
        view.findViewById(R.id.editpatrolbtn).performClick();
        AddPatrolMarkerActivity edit = next(AddPatrolMarkerActivity.class);
        type(edit, R.id.patrol_remarks, "Moved" + n);
        // Spinner position 2 is stored as severity 3.
        edit.severitySpinner.setSelection(2);
        waitFor(() -> edit.routeSpinner.getSelectedItem() != null);
        edit.findViewById(R.id.savebtn).performClick();
        waitFor(edit::isFinishing);
        // Fields 1 and 2 of the '#'-separated reply are the remarks and severity.
        String[] f = get("GetPatrolByIds?orgId=1&ids=" + id).split("#");
        assertEquals("Moved" + n, f[1]);
        assertEquals("3", f[2]);
        resume(view);
        assertTrue(view.isFinishing());
        // A new marker object at the same place shows the map was redrawn after the edit.
        waitFor(() -> at(map, 12.05) != null && at(map, 12.05) != seen);   // the marker is drawn anew
        map.getOnMarkerClickListener().onMarkerClick(at(map, 12.05));
        ViewPatrolMarker again = next(ViewPatrolMarker.class);
        assertEquals("Moved" + n, textOf(again, R.id.patrol_descriptionstxt));
        again.findViewById(R.id.deletepatrolbtn).performClick();
        yes();
        waitFor(() -> at(map, 12.05) == null);
        assertEquals("0", get("GetPatrolByIds?orgId=1&ids=" + id));
        // The marker stays gone once the server has deleted the patrol.
        assertNull(at(map, 12.05));
    }
}
