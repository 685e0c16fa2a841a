/*
 * Drives the route list screen (drawer position 2) through Robolectric. Recorded routes kept on
 * the phone are opened from the unsaved list and either sent to the server or kept offline. Routes
 * on the server get cables added, edited and deleted, and are moved into and out of clusters.
 * Set-up data goes straight to the server through AppTestSupport.get. The tests then open a list
 * by clicking its heading, find a row by its text or id, and follow long presses and popup items
 * into the screen that next(...) creates. Results are checked both in the lists and in the
 * server's '#'-separated replies, with n keeping names apart between tests.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Route actions reached from the route list (drawer position 2). */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest extends MapTestBase {

    @Test
    public void routeSavedFromUnsavedListAppearsInOrphanAndAllLists() throws Exception {
        String name = "Saved " + n;
        createPipeTypeAndMaker();
        // The route is stored locally first, so it is in the unsaved list that openUnsavedRoute
        // taps; the pipe type and maker must exist before the form's spinners can load.
        SavePathActivity save = openUnsavedRoute(storeRecordedRoute());
        fillRouteForm(save, name);
        save.findViewById(R.id.savepathbtn).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> save.isFinishing()));
        // Saving to the server takes the route off the phone's unsaved list, so nothing is left
        // there.
        assertTrue(MainActivity.DB.getListOfUnSavedRoute().isEmpty());
        // 500 ms covers the app's delayed switch to the map with margin, so currentPosition has
        // moved off the route list before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, MainActivity.currentPosition);   // 400 ms later the app shows it on the map

        // The save left the app on the map (position 1), so the route list has to be shown again
        // before its lists can be opened.
        MainActivity.displayView(2);
        idle();
        // A newly saved route belongs to no cluster, so it is expected both among the orphans and
        // among all routes.
        assertTrue(waitForRow(openList(R.id.orphan_Grid, R.id.orphanListView), name) >= 0);
        assertTrue(waitForRow(openList(R.id.allroutes_Grid, R.id.allRoutesListView), name) >= 0);
    }

    @Test
    public void routeKeptOfflineStaysInUnsavedList() throws Exception {
        String name = "Offline " + n;
        createPipeTypeAndMaker();
        int tempId = storeRecordedRoute();
        SavePathActivity save = openUnsavedRoute(tempId);
        fillRouteForm(save, name);
        save.findViewById(R.id.savepathofflinebtn).performClick();
        // Keeping offline asks for confirmation first; yes() presses the dialog's positive button.
        yes();
        assertTrue(AppTestSupport.idleUntil(() -> save.isFinishing()));

        main.findViewById(R.id.unsaved_Grid).performClick();   // close and open again: read anew
        ListView unsaved = openList(R.id.unsaved_Grid, R.id.unsavedListView);
        int row = waitForRow(unsaved, name);
        CheckBoxListItemWithVarFilterRoutes item = (CheckBoxListItemWithVarFilterRoutes) unsaved.getAdapter().getItem(row);
        // Kept offline, the route keeps its local id (700) rather than getting a server id.
        assertEquals(tempId, item.id);
        assertEquals("C" + n, item.code);
        // 1.250 comes from storeRecordedRoute, whose second vertex is 1.25 km from the first.
        assertTrue(item.description, item.description.contains("1.250"));
        // Local details are one '#'-joined line: id, code, name, remarks and distance, e.g.
        // "700#C123#Offline 123#kept#1.250 Km".
        assertEquals(tempId + "#C" + n + "#" + name + "#kept#1.250 Km", MainActivity.DB.getRouteDetails(tempId));

        // Bravo, recorded on the map, is kept too; the first route is sent; a new recording leaves Bravo as it was
        SavePathActivity bravo = (SavePathActivity) recordRoute(9.6, 76.9, 9.61, 76.91);
        // The map passes the local id of the new recording to SavePathActivity as "tempSaveId"; -1
        // would mean it was missing.
        int bravoId = bravo.getIntent().getIntExtra("tempSaveId", -1);
        fillRouteForm(bravo, "Bravo " + n);
        bravo.findViewById(R.id.savepathofflinebtn).performClick();
        yes();
        assertTrue(AppTestSupport.idleUntil(() -> bravo.isFinishing()));
        SavePathActivity upload = openUnsavedRoute(tempId);
        fillRouteForm(upload, name);
        upload.findViewById(R.id.savepathbtn).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> upload.isFinishing()));
        int charlieId = recordRoute(9.7, 77.0, 9.71, 77.01).getIntent().getIntExtra("tempSaveId", -1);
        // Once uploaded, the first route leaves the phone, so only Bravo and the new recording
        // remain; sets make the check independent of order.
        assertEquals(new HashSet<>(Arrays.asList(bravoId, charlieId)), new HashSet<>(MainActivity.DB.getListOfUnSavedRoute()));
        assertTrue(MainActivity.DB.getRouteDetails(bravoId).startsWith(bravoId + "#C" + n + "#Bravo " + n + "#kept#"));
        // Bravo was recorded with two points, and starting a new recording must not add points to
        // it or drop any.
        assertEquals(2, MainActivity.DB.getRoute(bravoId).size());
        MainActivity.displayView(2);
        idle();
        ListView list = openList(R.id.unsaved_Grid, R.id.unsavedListView);   // each route found by its number
        // The row found by Bravo's name must be the row that carries Bravo's id, so the name and
        // id stay paired in the list.
        assertEquals(waitForRow(list, "Bravo " + n), rowWithId(list, bravoId));
        assertTrue(rowWithId(list, charlieId) >= 0);
    }

    @Test
    public void viewCablesOfRouteFromRouteList() throws Exception {
        String routeId = createRoute("Cables " + n);
        // The cable type has two fibres, and the colour flags mark both as in use; no fibre is
        // given to users or used for the internet.
        String cableId = cable(routeId, "V1", createCableType(2), "TTFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF");
        ListView list = cableList(routeId);
        ListItem cable = (ListItem) list.getAdapter().getItem(0);
        // The list item's numeric id is compared as text, because cable() returns the server's
        // reply string.
        assertEquals(cableId, "" + cable.id);
        assertTrue(cable.title, cable.title.endsWith(" T" + n));   // diameter and cable type
    }

    @Test
    public void addCableToRouteFromRouteList() throws Exception {
        String routeId = createRoute("AddCable " + n);
        String typeId = createCableType(4);
        ViewCablesUnderRoute cables = openCables(routeId);
        idle();
        // New cables are added from the options menu of the cables screen.
        shadowOf(cables).clickMenuItem(R.id.addItem);
        AddCableActivity add = next(AddCableActivity.class);
        Spinner types = add.findViewById(R.id.cable_type_spinner);
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0));
        // pos ends on the last item starting with "T"+n+" "; the trailing space keeps a type such
        // as T12 from matching T123. If no item matches, pos stays -1.
        int pos = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if (types.getAdapter().getItem(i).toString().startsWith("T" + n + " ")) pos = i;
        types.setSelection(pos);
        // The selection reaches the screen only after layout (real spinner selection is on), so
        // the test waits for add.cableType to follow it.
        assertTrue(AppTestSupport.idleUntil(() -> typeId.equals("" + add.cableType)));
        String code = "A" + n;
        ((EditText) add.findViewById(R.id.cable_code_txt)).setText(code);
        add.findViewById(R.id.save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> add.isFinishing()));
        String stored = AppTestSupport.get("GetAllCablesInRoute?orgId=1&routeId=" + routeId);
        String[] f = stored.split("#");
        // In GetAllCablesInRoute rows, field 1 is the cable code, field 6 the fibre-in-use flags
        // and field 7 the cable type id.
        assertEquals(code, f[1]);
        // The type has four fibres, so a new cable is expected with its first four of twelve flags
        // in use.
        assertEquals("TTTTFFFFFFFF", f[6]);
        assertEquals(typeId, f[7]);
    }

    @Test
    public void editCableOfRouteFromRouteList() throws Exception {
        String routeId = createRoute("EditCable " + n);
        String cableId = cable(routeId, "E1", createCableType(2), "TTFFFFFFFFFF", "TFFFFFFFFFFF", "FTFFFFFFFFFF");
        ListView list = cableList(routeId);
        // cableList guarantees exactly one row, so position 0 is the cable created above.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        popupItem(R.id.editmenubtn);
        AddCableActivity edit = next(AddCableActivity.class);
        EditText code = edit.findViewById(R.id.cable_code_txt);
        assertTrue(AppTestSupport.idleUntil(() -> code.getText().toString().equals("E1")));
        code.setText("E2");
        ((EditText) edit.findViewById(R.id.cable_des_txt)).setText("new remarks");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> edit.isFinishing()));
        // GetOneRouteCable numbers its fields differently from GetAllCablesInRoute: the code is at
        // 2 and the remarks at 6.
        String[] f = AppTestSupport.get("GetOneRouteCable?orgId=1&routeCableId=" + cableId).split("#");
        assertEquals("E2", f[2]);
        assertEquals("new remarks", f[6]);
        // The fibre flags set up by cable() must come through the edit unchanged, since only the
        // code and the remarks were touched.
        assertEquals("TTFFFFFFFFFF", f[7]);
        assertEquals("TFFFFFFFFFFF", f[9]);
        assertEquals("FTFFFFFFFFFF", f[10]);
    }

    @Test
    public void deleteCableOfRouteFromRouteList() throws Exception {
        String routeId = createRoute("DelCable " + n);
        cable(routeId, "D1", createCableType(2), "TTFFFFFFFFFF", "FFFFFFFFFFFF", "FFFFFFFFFFFF");
        ListView list = cableList(routeId);
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        popupItem(R.id.deletemenubtn);
        yes();
        assertTrue(AppTestSupport.idleUntil(() -> list.getFooterViewsCount() == 1));   // the empty list
        // The server answers "0" when the route has no cables left.
        assertEquals("0", AppTestSupport.get("GetAllCablesInRoute?orgId=1&routeId=" + routeId));
    }

    @Test
    public void putRouteIntoClusterFromRouteList() throws Exception {
        String name = "ToCluster " + n;
        String routeId = createRoute(name);
        String cluster = "K" + n;
        String clusterId = cluster(cluster);
        MainActivity.displayView(2);
        idle();
        ListView orphans = openList(R.id.orphan_Grid, R.id.orphanListView);
        int row = waitForRow(orphans, name);
        orphans.getOnItemLongClickListener().onItemLongClick(orphans, orphans, row, 0);
        popupItem(R.id.addclustermenubtn);
        AddToCluster add = next(AddToCluster.class);
        ListView clusters = add.findViewById(R.id.cluster_list_view1);
        int c = waitForRow(clusters, cluster);
        // The tapped cluster is confirmed in a dialog before the route is moved and the screen
        // closes.
        clusters.performItemClick(clusters.getAdapter().getView(c, null, clusters), c, 0);
        yes();
        assertTrue(AppTestSupport.idleUntil(() -> add.isFinishing()));
        // the orphan list is loaded again without the route
        assertTrue(AppTestSupport.idleUntil(() -> rowOf(orphans, name) < 0 && orphans.getAdapter().getCount() > 0
                || orphans.getFooterViewsCount() > 0));
        // The cluster's route list now starts with this route, which is its only member.
        assertTrue(AppTestSupport.get("GetAllRoutes?orgId=1&clusterId=" + clusterId).startsWith(routeId + "#"));
    }

    @Test
    public void takeRouteOutOfClusterFromRouteList() throws Exception {
        String name = "FromCluster " + n;
        String routeId = createRoute(name);
        String clusterId = cluster("K" + n, routeId);
        MainActivity.displayView(2);
        idle();
        ListView all = openList(R.id.allroutes_Grid, R.id.allRoutesListView);
        int row = waitForRow(all, name);
        // Routes in a cluster show the cluster's name in their description, so this confirms the
        // set-up before the removal.
        assertTrue(((CheckBoxListItemWithVarFilterRoutes) all.getAdapter().getItem(row)).description.contains("K" + n));
        all.getOnItemLongClickListener().onItemLongClick(all, all, row, 0);
        popupItem(2);   // "remove from cluster", shown for routes in a cluster
        assertTrue(AppTestSupport.idleUntil(() -> {
            int r = rowOf(all, name);
            return r >= 0 && !((CheckBoxListItemWithVarFilterRoutes) all.getAdapter().getItem(r)).description.contains("K" + n);
        }));
        // "0" means that the cluster has no routes left.
        assertEquals("0", AppTestSupport.get("GetAllRoutes?orgId=1&clusterId=" + clusterId));
        // Out of the cluster, the route is an orphan again; its reply row begins with id, code and
        // name.
        assertTrue(AppTestSupport.get("GetAllOrhpanRoutes?orgId=1").contains(routeId + "#C" + n + "#" + name));
    }

    // ---- helpers ----

    /** A route on the server, as SavePathActivity stores one (set-up data). */
    private String createRoute(String name) throws Exception {
        // Two vertices, the second 1.25 km from the first, in the "(number,lat,lng,km)" form that
        // route() sends.
        return route("C" + n, name, "r", "(1,9.5,76.8,0),(2,9.51,76.81,1.25)");
    }

    private String createCableType(int fibres) throws Exception {
        // The reply is the new type's id. Code and name are both "T"+n, so the add-cable spinner
        // can find the type by that prefix.
        return AppTestSupport.get("SetCableTypeToOrg?orgId=1&cableTypeCode=T" + n + "&cableTypeName=T" + n
                + "&cableDesc=d&noOfPairs=" + fibres + "&width=1&loginId=admin");
    }

    /** A recorded route kept on the phone (status 0), as the map stores one; returns its local id. */
    private static int storeRecordedRoute() {
        // A fixed local id; the list helpers find the route by it, so it must not collide with
        // another route stored locally during the same test.
        int tempId = 700;
        MainActivity.DB.open_addPointDB();
        MainActivity.DB.addPoint(tempId, 1, 9.5, 76.8, 0);
        MainActivity.DB.addPoint(tempId, 2, 9.51, 76.81, 1.25);
        // The point store is opened before and closed after the points are added, and the route
        // status is set only after it is closed.
        MainActivity.DB.close_addPointDB();
        // Status 0 marks the route as not yet saved, which is what places it in the unsaved list.
        MainActivity.DB.addRouteStatus(tempId, 0);
        return tempId;
    }

    /** Route list, unsaved routes, tap the route: SavePathActivity opens for it. */
    private SavePathActivity openUnsavedRoute(int tempId) throws Exception {
        MainActivity.displayView(2);
        idle();
        ListView unsaved = openList(R.id.unsaved_Grid, R.id.unsavedListView);
        // The route is found by its local id, because until the form is saved it has no name to
        // match.
        int row = rowWithId(unsaved, tempId);
        assertTrue(row >= 0);
        unsaved.performItemClick(unsaved.getAdapter().getView(row, null, unsaved), row, 0);
        return next(SavePathActivity.class);
    }

    /** SavePathActivity lists the organisation's pipe types and makers, and needs one of each. */
    private void createPipeTypeAndMaker() throws Exception {
        createCableType(1);
        // The reply is not needed; the maker only has to exist for the manufacturer spinner.
        AppTestSupport.get("SetMsoList?orgId=1&msoName=Maker&loginId=admin");
    }

    private void fillRouteForm(SavePathActivity save, String name) throws Exception {
        Spinner types = save.findViewById(R.id.cable_type_spinner), makers = save.findViewById(R.id.manufacturer_spinner);
        // Both spinners are filled from server replies, so the form is filled in only once both
        // have items.
        assertTrue(AppTestSupport.idleUntil(() -> types.getCount() > 0 && makers.getCount() > 0));
        ((EditText) save.findViewById(R.id.routecodetxt)).setText("C" + n);
        ((EditText) save.findViewById(R.id.routenametxt)).setText(name);
        ((EditText) save.findViewById(R.id.route_remarkstxt)).setText("kept");
        ((EditText) save.findViewById(R.id.pipesize_txt)).setText("12");
        // flow direction "not applicable": the map then draws the saved route without its endless flow animation
        save.findViewById(R.id.rd3).performClick();
    }

    /** Route list, orphan routes, long press on the route, "view cables". */
    private ViewCablesUnderRoute openCables(String routeId) throws Exception {
        MainActivity.displayView(2);
        idle();
        ListView orphans = openList(R.id.orphan_Grid, R.id.orphanListView);
        int id = Integer.parseInt(routeId);
        // The orphan list loads asynchronously; the route must be in it before its row can be
        // long-pressed.
        assertTrue(AppTestSupport.idleUntil(() -> rowWithId(orphans, id) >= 0));
        orphans.getOnItemLongClickListener().onItemLongClick(orphans, orphans, rowWithId(orphans, id), 0);
        popupItem(1);   // "view cables"
        return next(ViewCablesUnderRoute.class);
    }

    /** The route's cable list ("view cables"), once it shows the route's one cable. */
    private ListView cableList(String routeId) throws Exception {
        ListView list = openCables(routeId).findViewById(R.id.cablesListView);
        // Waits for exactly one row, so tests that use it may assume the cable is at position 0.
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        return list;
    }

    private ListView openList(int headingId, int listId) {
        // Clicking a heading toggles its list; a list that is already open would close, which the
        // visibility check below catches.
        main.findViewById(headingId).performClick();
        idle();
        ListView list = main.findViewById(listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }
}
