/*
 * Drives the incidents screen against the test server. Each test stores incidents with direct
 * server requests, opens one of the three status lists through the drawer and a heading click, and
 * acts on rows through menus, long presses and the status or edit screens. It then reads the
 * incident back from the server, splits it on "#" and checks the fields. Names carry the suffix n,
 * so rows are matched by name plus n. Lists and screens fill in asynchronously, so each check
 * first waits on a condition.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The incident lists (drawer position 5) and their actions. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsTest extends ScreenTestBase {

    /** An incident stored straight on the server (set-up data); returns its id. */
    private String incident(String name, String status, String extra) throws Exception {
        // The request fixes routeId 0, the location, the date, the time and the point (11.5,
        // 77.5). extra is appended as it stands, so it must start with "&". The server's answer is
        // returned as the new incident's id.
        return get("SetIncident?orgId=1&routeId=0&incidentName=" + name + "&incidentLocation=L&incidentStatus=" + status
                + "&incidentDate=01-01-2024&incidentTime=10:00 AM&Description=d&x=11.5&y=77.5" + extra);
    }

    /** Shows the incidents screen and opens the list under that heading. */
    private ListView openList(int heading, int list) {
        drawer(5);
        // The heading is clicked after the drawer switch, and idle lets the click's work run
        // before the list view is looked up.
        main.findViewById(heading).performClick();
        idle();
        return main.findViewById(list);
    }

    private ListView unattended() {
        return openList(R.id.unattended_Grid, R.id.unattendedListView);
    }

    @Test
    public void listsShowIncidentsByStatus() throws Exception {
        // One incident of each status is created. Attended and Resolved also carry userId and
        // jobDes, and Resolved also carries its resolved date and time.
        incident("U" + n, "Unattended", "");
        incident("A" + n, "Attended", "&userId=1&jobDes=j");
        incident("R" + n, "Resolved", "&userId=1&jobDes=j&resolvedDate=02-01-2024&resolvedTime=11:00 AM");
        ListView list = unattended();
        waitForRow(list, "U" + n);
        // The Attended incident must not appear once the Unattended one has loaded, which shows
        // that the list filters by status.
        assertEquals(-1, rowOf(list, "A" + n));
        list = openList(R.id.attended_Grid, R.id.attendedListView);
        waitForRow(list, "A" + n);
        assertEquals(-1, rowOf(list, "U" + n));
        list = openList(R.id.completedGrid, R.id.completedListView);
        int row = waitForRow(list, "R" + n);
        // Completed rows are CheckBoxListItemWithVariable items whose description includes the
        // resolved date.
        assertTrue(((CheckBoxListItemWithVariable) list.getAdapter().getItem(row)).description.contains("02-01-2024"));
    }

    @Test
    public void tickedIncidentsAreShownOnMap() throws Exception {
        incident("Show" + n, "Unattended", "");
        incident("Hide" + n, "Unattended", "");
        ListView list = unattended();
        int hide = waitForRow(list, "Hide" + n);
        shadowOf(main).clickMenuItem(R.id.menu_selectall);   // all ticked, then one unticked
        tick(list, hide);
        // After select-all and one untick, only the Show row is still ticked when the map is asked
        // for.
        shadowOf(main).clickMenuItem(R.id.menu_showonmap);
        GoogleMap map = map();
        marker(map, "Show" + n);
        // find gives null for a title that has no marker, so the unticked incident was left off
        // the map.
        assertEquals(null, find(map, "Hide" + n));
    }

    @Test
    public void unattendedIncidentIsMarkedAttended() throws Exception {
        String id = incident("Fix" + n, "Unattended", "");
        ListView list = unattended();
        // The long press opens the row's popup and picks the attended action, which starts
        // ChangeIncidentStatus.
        longPress(list, waitForRow(list, "Fix" + n), R.id.attendedbtn);
        ChangeIncidentStatus change = next(ChangeIncidentStatus.class);
        // The users spinner is static and fills asynchronously, so the save waits until it has a
        // selected user to send.
        waitFor(() -> ChangeIncidentStatus.assigned_user.getSelectedItem() != null);
        type(change, R.id.job_description1, "on site" + n);
        change.findViewById(R.id.saveincidentbutton1).performClick();
        // The condition also needs the list to hold rows again. Without that, the Fix row being
        // absent could just be an empty list in the middle of a reload.
        waitFor(() -> change.isFinishing() && rowOf(list, "Fix" + n) < 0 && list.getAdapter().getCount() > 0);
        // Field 6 of the reply holds the status and field 16 holds the job description entered.
        String[] f = get("GetIncidentsByIncidentId?orgId=1&incidentId=" + id).split("#");
        assertEquals("Attended", f[6]);
        assertEquals("on site" + n, f[16]);
        // in the attended list the move back to "attended" is not offered
        ListView attended = openList(R.id.attended_Grid, R.id.attendedListView);
        int row = waitForRow(attended, "Fix" + n);
        // The listener is called directly instead of through longPress, so the popup stays open
        // and its items can be inspected.
        attended.getOnItemLongClickListener().onItemLongClick(attended, attended, row, 0);
        assertFalse(popupItems().contains(R.id.attendedbtn));
        assertTrue(popupItems().contains(R.id.resolvebtn));
    }

    @Test
    public void incidentIsEdited() throws Exception {
        String route = route("C" + n, "Road" + n, "", "(1,11.5,77.5,0),(2,11.6,77.6,1)");
        String typeId = get("SetIncidentTypes?orgId=1&description=Cut" + n);
        // The request is built by hand because incident() always sends routeId 0 and no incident
        // type.
        String id = get("SetIncident?orgId=1&routeId=" + route + "&incidentTypeId=" + typeId + "&incidentName=Old" + n
                + "&incidentLocation=L&incidentStatus=Unattended&incidentDate=01-01-2024&incidentTime=10:00 AM&Description=d&x=11.5&y=77.5");
        ListView list = unattended();
        longPress(list, waitForRow(list, "Old" + n), R.id.editmenubtn);
        AddMarkerActivity edit = next(AddMarkerActivity.class);
        // The list opens the edit screen with loadmarkertype 3.
        assertEquals(3, AddMarkerActivity.loadmarkertype);
        waitFor(() -> edit.findViewById(R.id.incident_name) != null && textOf(edit, R.id.incident_name).equals("Old" + n));
        type(edit, R.id.incident_name, "New" + n);
        // the routes, users and types came too: saving reads the ones chosen
        loaded(edit, R.id.incidentroutespinner, R.id.assigned_user);
        // Saving reads the selected type, so the wait makes sure the stored type is chosen and not
        // the spinner's first entry.
        waitFor(() -> ("Cut" + n).equals(((Spinner) edit.findViewById(R.id.junctiontype)).getSelectedItem()));
        edit.findViewById(R.id.saveincidentbutton).performClick();
        waitFor(edit::isFinishing);
        String[] f = get("GetIncidentsByIncidentId?orgId=1&incidentId=" + id).split("#");
        // Field 4 is the name, field 3 the type id and field 1 the route id. The name changes
        // while the route and type survive the save.
        assertEquals("New" + n, f[4]);
        assertEquals(typeId, f[3]);
        assertEquals(route, f[1]);
    }

    @Test
    public void resolvedIncidentKeepsResolvedDateOnEdit() throws Exception {
        String route = route("K" + n, "Lane" + n, "", "(1,11.5,77.5,0),(2,11.6,77.6,1)");
        String typeId = get("SetIncidentTypes?orgId=1&description=Cut" + n);
        // This incident starts as Resolved with a resolved date and time, so the edit screen is
        // reached from the completed list.
        String id = get("SetIncident?orgId=1&routeId=" + route + "&incidentTypeId=" + typeId + "&incidentName=Done" + n + "&incidentLocation=L"
                + "&incidentStatus=Resolved&incidentDate=01-01-2024&incidentTime=10:00 AM&Description=d&x=11.5&y=77.5&userId=1&jobDes=j"
                + "&resolvedDate=02-01-2024&resolvedTime=11:00 AM");
        ListView list = openList(R.id.completedGrid, R.id.completedListView);
        longPress(list, waitForRow(list, "Done" + n), R.id.editmenubtn);
        AddMarkerActivity edit = next(AddMarkerActivity.class);
        waitFor(() -> edit.findViewById(R.id.incident_name) != null && textOf(edit, R.id.incident_name).equals("Done" + n));
        loaded(edit, R.id.incidentroutespinner, R.id.assigned_user);
        // The save runs with nothing changed except what the screen loaded itself.
        edit.findViewById(R.id.saveincidentbutton).performClick();
        waitFor(edit::isFinishing);
        String[] f = get("GetIncidentsByIncidentId?orgId=1&incidentId=" + id).split("#");
        // Fields 17 and 18 hold the resolved date and time, and the edit must write them back
        // unchanged.
        assertEquals("02-01-2024#11:00 AM", f[17] + "#" + f[18]);
    }

    @Test
    public void incidentIsDeleted() throws Exception {
        String id = incident("Del" + n, "Unattended", "");
        ListView list = unattended();
        longPress(list, waitForRow(list, "Del" + n), R.id.deletemenubtn);
        // This confirms the delete dialog.
        yes();
        // The list counts as refreshed once it has rows or a footer view, because deleting may
        // leave no incidents.
        waitFor(() -> rowOf(list, "Del" + n) < 0 && (list.getAdapter().getCount() > 0 || list.getFooterViewsCount() > 0));
        // The server answers "0" for an incident id it no longer has.
        assertEquals("0", get("GetIncidentsByIncidentId?orgId=1&incidentId=" + id));
    }
}
