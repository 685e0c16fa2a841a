/*
 * Tests the cluster screen end to end under Robolectric. Each test builds clusters, routes and
 * junctions on the server through the inherited helpers, then drives the list, its popup menus and
 * the screens they open. It checks the outcome both in the views and by querying the server again
 * with get. The private helpers chain together: clusters() shows drawer position 3 and returns its
 * list, onCluster long-presses a named row and picks a popup item, and routesUnder uses that to
 * open ShowRoutesUnderCluster. Map results are read from the static fields
 * MainActivity.routeids_currently_in_map and currentPosition, and selections from the static
 * Clusters.adapter.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cluster list (drawer position 3), its actions and the routes and junctions under a cluster. */
@RunWith(RobolectricTestRunner.class)
public class ClustersTest extends JobsTestBase {

    /**
     * The list is looked up only after the drawer switch and idle(), so the cluster fragment's
     * view is in place. Every test that reads the cluster list comes through here.
     */
    private ListView clusters() {
        MainActivity.displayView(3);
        idle();
        return main.findViewById(R.id.cluster_list_view);
    }

    /** Long-press on the cluster's row, then that item of its popup menu. */
    private void onCluster(String name, int menuItem) throws Exception {
        ListView list = clusters();
        // The row index comes from waitForRow, so the long press lands on the row whose title is
        // the given name.
        longPress(list, waitForRow(list, name), menuItem);
    }

    private ShowRoutesUnderCluster routesUnder(String name) throws Exception {
        // viewbtn is the popup item that leads to ShowRoutesUnderCluster, which next() then
        // returns.
        onCluster(name, R.id.viewbtn);
        return next(ShowRoutesUnderCluster.class);
    }

    @Test
    public void listShowsClustersWithRouteCountAndSearch() throws Exception {
        // Zone gets one route and Other gets none, so the search below has a second row to leave
        // out.
        cluster("Zone" + n, route("R" + n));
        cluster("Other" + n);
        ListView list = clusters();
        int row = waitForRow(list, "Zone" + n);
        String d = ((CheckBoxListItemWithVariable) item(list, row)).description;
        // The first line of the description is the route-count label with the count of attached
        // routes, here " : 1".
        assertTrue(d, d.startsWith(text(R.string.no_of_routes) + " : 1\n"));
        type(main, R.id.list_search, "Zone" + n);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);   // the search header and the match
        // Row 1 is the one match, because row 0 is the search header.
        tick(list, 1);
        // The selection flags are kept by unfiltered position: only Zone's original index may be
        // true, although it was ticked at filtered row 1.
        CustomCheckBoxListAdapterWithVariable a = Clusters.adapter;
        for (int i = 0; i < a.getOriginalCount(); i++)
            assertEquals(a.getOriginalItem(i).title.equals("Zone" + n), a.getSelectedIds().get(i));
    }

    @Test
    public void addClusterFromMenu() throws Exception {
        clusters();
        // The cluster is added from the options menu of the main screen, not from a row popup.
        menu(main, R.id.addItem);
        AddClustersActivity add = next(AddClustersActivity.class);
        type(add, R.id.cluster_name, "New " + n);
        type(add, R.id.cluster_short_code, "NC");
        type(add, R.id.cluster_des, "north and east");
        add.findViewById(R.id.add_clustersave).performClick();
        waitFor(add::isFinishing);
        String all = get("GetAllClusters?orgId=1");
        // The stored record holds short code, name and description in that order, separated by
        // '#', followed by 0.
        assertTrue(all, all.contains("#NC#New " + n + "#north and east#0#"));
        // Once the add screen finishes, the new cluster appears in the main list.
        waitForRow(main.findViewById(R.id.cluster_list_view), "New " + n);
    }

    @Test
    public void editClusterFromPopup() throws Exception {
        String id = cluster("Old" + n);
        onCluster("Old" + n, R.id.editmenubtn);
        AddClustersActivity edit = next(AddClustersActivity.class);
        // The edit screen opens filled in, with the description that cluster() stored ("about "
        // plus the name).
        assertEquals("about Old" + n, textOf(edit, R.id.cluster_des));
        type(edit, R.id.cluster_name, "Renamed" + n);
        edit.findViewById(R.id.add_clustersave).performClick();
        waitFor(edit::isFinishing);
        // The edited record keeps its id and the code K and carries only the new name.
        assertTrue(get("GetAllClusters?orgId=1").contains(id + "#K#Renamed" + n + "#"));
        waitForRow(main.findViewById(R.id.cluster_list_view), "Renamed" + n);
    }

    @Test
    public void deleteClusterWithRoutesAfterPassword() throws Exception {
        String routeId = route("Gone" + n);
        cluster("Del" + n, routeId);
        onCluster("Del" + n, R.id.deletemenubtn);
        // Deleting a cluster that has routes asks for the password first.
        password(AppTestSupport.PASSWORD);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text(R.string.success_delete)));
        assertFalse(get("GetAllClusters?orgId=1").contains("Del" + n));
        // The route lookup replies "0", so deleting the cluster also removed its route.
        assertEquals("0", get("GetOneRoute?orgId=1&routeId=" + routeId));
    }

    @Test
    public void deleteClusterWithRoutesRefusedAfterLoginElsewhere() throws Exception {
        cluster("Held" + n, route("Held" + n));
        onCluster("Held" + n, R.id.deletemenubtn);
        // The password dialog must already be open before the session is ended elsewhere, so the
        // password goes to a session that no longer exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_password) != null);
        // the same user logs in on another phone, which ends this phone's session
        get("GetUserByMode1?loginId=" + AppTestSupport.ADMIN + "&password=" + AppTestSupport.PASSWORD + "&mode=1&sessionId=0&logFlag=1");
        password(AppTestSupport.PASSWORD);
        // The delete fails with the failed_to_delete toast, and the cluster stays on the server.
        waitFor(() -> ShadowToast.showedToast(text(R.string.failed_to_delete)));
        assertTrue(get("GetAllClusters?orgId=1").contains("Held" + n));
    }

    @Test
    public void deleteClusterWithRoutesRefusedWithWrongPassword() throws Exception {
        cluster("Keep" + n, route("Kept" + n));
        onCluster("Keep" + n, R.id.deletemenubtn);
        password("wrong");
        // This is checked without waiting, so the refusal toast is already shown when password()
        // returns.
        assertTrue(ShadowToast.showedToast(text(R.string.incorrect_pwd)));
        assertTrue(get("GetAllClusters?orgId=1").contains("Keep" + n));
    }

    @Test
    public void tickedClustersRoutesShownOnMap() throws Exception {
        String a = route("A" + n), b = route("B" + n);
        cluster("Map" + n, a, b);
        ListView list = clusters();
        tick(list, waitForRow(list, "Map" + n));
        menu(main, R.id.menu_showonmap);
        // Both routes of the ticked cluster are sent to the map comma-joined in the order a,b, and
        // the screen switches to the map (position 1).
        waitFor(() -> (a + "," + b).equals(MainActivity.routeids_currently_in_map));
        assertEquals(1, MainActivity.currentPosition);
        marker("A" + n);   // the map draws the routes
    }

    @Test
    public void tickedClusterWithoutRoutesLeavesOthersOnMap() throws Exception {
        String a = route("A" + n);
        cluster("Map" + n, a);
        cluster("None" + n);   // no routes: its reply, the last to come, is "0"
        ListView list = clusters();
        tick(list, waitForRow(list, "Map" + n));
        tick(list, waitForRow(list, "None" + n));
        menu(main, R.id.menu_showonmap);
        // The empty cluster's "0" reply does not wipe the routes of the other ticked cluster, so
        // only a stays on the map.
        waitFor(() -> a.equals(MainActivity.routeids_currently_in_map));
    }

    @Test
    public void routesUnderClusterListed() throws Exception {
        cluster("Has" + n, route("First" + n), route("Second" + n));
        ShowRoutesUnderCluster routes = routesUnder("Has" + n);
        ListView list = routes.findViewById(R.id.route_list_view);
        waitForRow(list, "Second" + n);
        assertEquals(3, list.getAdapter().getCount());   // the search header and both routes
    }

    @Test
    public void tickedRoutesUnderClusterShownOnMap() throws Exception {
        String first = route("First" + n);
        cluster("Show" + n, first, route("Second" + n));
        ShowRoutesUnderCluster routes = routesUnder("Show" + n);
        ListView list = routes.findViewById(R.id.route_list_view);
        tick(list, waitForRow(list, "First" + n));
        menu(routes, R.id.menu_showclusteronmap);
        // Only the ticked route goes to the map, and the routes screen closes as well.
        waitFor(() -> first.equals(MainActivity.routeids_currently_in_map) && routes.isFinishing());
        assertEquals(1, MainActivity.currentPosition);
    }

    @Test
    public void orphanRoutesAddedToCluster() throws Exception {
        String orphan = route("Orphan" + n);
        String id = cluster("Grow" + n);
        ShowRoutesUnderCluster routes = routesUnder("Grow" + n);
        menu(routes, R.id.addItem);
        AddRouteToCluster add = next(AddRouteToCluster.class);
        ListView orphans = add.findViewById(R.id.add_route_to_cluster_listView);
        tick(orphans, waitForRow(orphans, "Orphan" + n));
        menu(add, R.id.addItem);
        waitFor(add::isFinishing);
        // The orphan route is now the only route code of the cluster.
        assertEquals(orphan, get("GetAllRouteCodes?orgId=1&clusterId=" + id));
        waitForRow(routes.findViewById(R.id.route_list_view), "Orphan" + n);
    }

    @Test
    public void routeRemovedFromCluster() throws Exception {
        String id = cluster("Shrink" + n, route("Leaves" + n));
        ShowRoutesUnderCluster routes = routesUnder("Shrink" + n);
        ListView list = routes.findViewById(R.id.route_list_view);
        longPress(list, waitForRow(list, "Leaves" + n), R.id.deletemenubtn);
        // After the remove item, the row leaves the list without any password step.
        waitFor(() -> rowOf(list, "Leaves" + n) < 0);
        assertEquals("0", get("GetAllRouteCodes?orgId=1&clusterId=" + id));
        // The route is listed among the orphans again, bounded by '#'.
        assertTrue(get("GetAllOrhpanRoutes?orgId=1").contains("#Leaves" + n + "#"));
    }

    @Test
    public void junctionsUnderClusterFilteredByTypeAndDevice() throws Exception {
        String r = route("Jr" + n);
        cluster("Jn" + n, r);
        // Small and Box are of type 1 and Large is of type 2. Only Box gets a drawing that holds
        // the device dev.
        junction("Small" + n, 1, r);
        String large = junction("Large" + n, 2, r), box = junction("Box" + n, 1, r);
        String dev = device("Splitter" + n, false);
        drawing(box, cable(r, "K" + n), dev, "Splitter" + n, false, false);
        onCluster("Jn" + n, R.id.viewJunctionsBtn);
        ShowJunctionsUnderCluster jns = next(ShowJunctionsUnderCluster.class);
        ListView list = jns.findViewById(R.id.deviceTypeListView);
        waitForRow(list, "Small" + n);
        menu(jns, R.id.menu_jntype);
        popupItem(R.id.filter_jnbox_large);
        // filter_jnbox_large keeps type 2 only, so Small drops out and Large stays.
        waitFor(() -> rowOf(list, "Small" + n) < 0 && rowOf(list, "Large" + n) > 0);
        menu(jns, R.id.menu_device_filter);
        // The device filter's popup items use the device id as their item id.
        popupItem(Integer.parseInt(dev));
        // Box is type 1, yet after the device filter it is the only row (header plus Box). So the
        // device filter replaces the type filter rather than narrowing it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && rowOf(list, "Box" + n) == 1);
        // The filter bar stays visible while a filter is on; its cancel button brings back all
        // three junctions.
        assertEquals(View.VISIBLE, jns.findViewById(R.id.filterContainerLayout).getVisibility());
        jns.findViewById(R.id.cancelFilterBtn).performClick();
        waitFor(() -> rowOf(list, "Small" + n) > 0 && rowOf(list, "Large" + n) > 0 && rowOf(list, "Box" + n) > 0);
        // Each row's id is the junction id the server returned when the junction was created.
        assertEquals(large, String.valueOf(((CheckBoxListItemWithVarFilter) item(list, rowOf(list, "Large" + n))).id));
    }

    @Test
    public void tickedJunctionsUnderClusterShownOnMap() throws Exception {
        String r = route("Mr" + n);
        cluster("Jm" + n, r);
        junction("Pit" + n, 1, r);
        onCluster("Jm" + n, R.id.viewJunctionsBtn);
        ShowJunctionsUnderCluster jns = next(ShowJunctionsUnderCluster.class);
        ListView list = jns.findViewById(R.id.deviceTypeListView);
        tick(list, waitForRow(list, "Pit" + n));
        menu(jns, R.id.menu_showonmap);
        marker("Pit" + n);
        assertEquals(1, MainActivity.currentPosition);
        // Showing junctions on the map puts a marker there, switches to the map and closes the
        // junction screen.
        assertTrue(jns.isFinishing());
    }
}
