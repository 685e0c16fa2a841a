package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 48, 50 and 58-63 of jobs.md, reached from the route list (drawer position 2). */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private static final String TAG = "r" + (System.nanoTime() % 100000);
    private static int counter;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppTestSupport.loginAsAdmin();
    }

    @Test
    public void routeSavedFromUnsavedListAppearsInOrphanAndAllLists() throws Exception {   // job 48
        String name = unique("Saved");
        createPipeTypeAndMaker();
        SavePathActivity save = openUnsavedRoute(storeRecordedRoute());
        fillRouteForm(save, name);
        save.findViewById(R.id.savepathbtn).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> save.isFinishing()));
        assertTrue(MainActivity.DB.getListOfUnSavedRoute().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, MainActivity.currentPosition);   // 400 ms later the app shows it on the map

        MainActivity.displayView(2);
        idle();
        assertTrue(waitForRow(openList(R.id.orphan_Grid, R.id.orphanListView), name) >= 0);
        assertTrue(waitForRow(openList(R.id.allroutes_Grid, R.id.allRoutesListView), name) >= 0);
    }

    @Test
    public void routeKeptOfflineStaysInUnsavedList() throws Exception {   // job 50
        String name = unique("Offline");
        createPipeTypeAndMaker();
        int tempId = storeRecordedRoute();
        SavePathActivity save = openUnsavedRoute(tempId);
        fillRouteForm(save, name);
        save.findViewById(R.id.savepathofflinebtn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> save.isFinishing()));

        main.findViewById(R.id.unsaved_Grid).performClick();   // close and open again: read anew
        ListView unsaved = openList(R.id.unsaved_Grid, R.id.unsavedListView);
        int row = waitForRow(unsaved, name);
        CheckBoxListItemWithVarFilterRoutes item = (CheckBoxListItemWithVarFilterRoutes) unsaved.getAdapter().getItem(row);
        assertEquals(tempId, item.id);
        assertEquals("C" + counter, item.code);
        assertTrue(item.description, item.description.contains("1.250"));
        assertEquals(tempId + "#C" + counter + "#" + name + "#kept#1.250 Km", MainActivity.DB.getRouteDetails(tempId));
    }

    @Test
    public void viewCablesOfRouteFromRouteList() throws Exception {   // job 58
        int routeId = createRoute(unique("Cables"));
        String cableId = AppTestSupport.get("SetCableToRoute?orgId=1&routeId=" + routeId + "&cableCode=V1&cableOuterColor=Blue&remarks=x"
                + "&ownCable=T&cableType=" + createCableType(2) + "&installationDate=01-02-2024&colorCodes=TTFFFFFFFFFF"
                + "&userStatus=FFFFFFFFFFFF&internetUseStatus=FFFFFFFFFFFF&customLoss=0&loginId=admin");
        ViewCablesUnderRoute cables = openCables(routeId);
        ListView list = cables.findViewById(R.id.cablesListView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1));
        ListItem cable = (ListItem) list.getAdapter().getItem(0);
        assertEquals(cableId, "" + cable.id);
        assertTrue(cable.title, cable.title.endsWith(" T" + counter));   // diameter and cable type
    }

    @Test
    public void addCableToRouteFromRouteList() throws Exception {   // job 59
        int routeId = createRoute(unique("AddCable"));
        int typeId = createCableType(4);
        ViewCablesUnderRoute cables = openCables(routeId);
        idle();
        shadowOf(cables).clickMenuItem(R.id.addItem);
        AddCableActivity add = startNext(AddCableActivity.class);
        Spinner types = add.findViewById(R.id.cable_type_spinner);
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() > 0));
        int pos = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if (types.getAdapter().getItem(i).toString().startsWith("T" + counter + " ")) pos = i;
        types.setSelection(pos);
        assertTrue(AppTestSupport.idleUntil(() -> add.cableType == typeId));
        String code = "A" + (counter % 1000);
        ((EditText) add.findViewById(R.id.cable_code_txt)).setText(code);
        add.findViewById(R.id.save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> add.isFinishing()));
        String stored = AppTestSupport.get("GetAllCablesInRoute?orgId=1&routeId=" + routeId);
        String[] f = stored.split("#");
        assertEquals(code, f[1]);
        assertEquals("TTTTFFFFFFFF", f[6]);
        assertEquals("" + typeId, f[7]);
    }

    @Test
    public void editCableOfRouteFromRouteList() throws Exception {   // job 60
        int routeId = createRoute(unique("EditCable"));
        String cableId = AppTestSupport.get("SetCableToRoute?orgId=1&routeId=" + routeId + "&cableCode=E1&cableOuterColor=Blue&remarks=old"
                + "&ownCable=F&cableType=" + createCableType(2) + "&installationDate=01-02-2024&colorCodes=TTFFFFFFFFFF"
                + "&userStatus=TFFFFFFFFFFF&internetUseStatus=FTFFFFFFFFFF&customLoss=0&loginId=admin");
        ViewCablesUnderRoute cables = openCables(routeId);
        ListView list = cables.findViewById(R.id.cablesListView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1));
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        clickPopupItem(R.id.editmenubtn);
        AddCableActivity edit = startNext(AddCableActivity.class);
        EditText code = edit.findViewById(R.id.cable_code_txt);
        assertTrue(AppTestSupport.idleUntil(() -> code.getText().toString().equals("E1")));
        code.setText("E2");
        ((EditText) edit.findViewById(R.id.cable_des_txt)).setText("new remarks");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> edit.isFinishing()));
        String[] f = AppTestSupport.get("GetOneRouteCable?orgId=1&routeCableId=" + cableId).split("#");
        assertEquals("E2", f[2]);
        assertEquals("new remarks", f[6]);
        assertEquals("TTFFFFFFFFFF", f[7]);
        assertEquals("TFFFFFFFFFFF", f[9]);
        assertEquals("FTFFFFFFFFFF", f[10]);
    }

    @Test
    public void deleteCableOfRouteFromRouteList() throws Exception {   // job 61
        int routeId = createRoute(unique("DelCable"));
        AppTestSupport.get("SetCableToRoute?orgId=1&routeId=" + routeId + "&cableCode=D1&cableOuterColor=Blue&remarks=x"
                + "&ownCable=F&cableType=" + createCableType(2) + "&installationDate=01-02-2024&colorCodes=TTFFFFFFFFFF"
                + "&userStatus=FFFFFFFFFFFF&internetUseStatus=FFFFFFFFFFFF&customLoss=0&loginId=admin");
        ViewCablesUnderRoute cables = openCables(routeId);
        ListView list = cables.findViewById(R.id.cablesListView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1));
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        clickPopupItem(R.id.deletemenubtn);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> list.getFooterViewsCount() == 1));   // the empty list
        assertEquals("0", AppTestSupport.get("GetAllCablesInRoute?orgId=1&routeId=" + routeId));
    }

    @Test
    public void putRouteIntoClusterFromRouteList() throws Exception {   // job 62
        String name = unique("ToCluster");
        int routeId = createRoute(name);
        String cluster = "K" + counter;
        String clusterId = AppTestSupport.get("SetClusterToOrg?orgId=1&clusterCode=K&clusterName=" + cluster + "&clusterDesc=d&loginId=admin");
        MainActivity.displayView(2);
        idle();
        ListView orphans = openList(R.id.orphan_Grid, R.id.orphanListView);
        int row = waitForRow(orphans, name);
        orphans.getOnItemLongClickListener().onItemLongClick(orphans, orphans, row, 0);
        clickPopupItem(R.id.addclustermenubtn);
        AddToCluster add = startNext(AddToCluster.class);
        ListView clusters = add.findViewById(R.id.cluster_list_view1);
        int c = waitForRow(clusters, cluster);
        clusters.performItemClick(clusters.getAdapter().getView(c, null, clusters), c, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> add.isFinishing()));
        // the orphan list is loaded again without the route
        assertTrue(AppTestSupport.idleUntil(() -> rowOf(orphans, name) < 0 && orphans.getAdapter().getCount() > 0
                || orphans.getFooterViewsCount() > 0));
        assertTrue(AppTestSupport.get("GetAllRoutes?orgId=1&clusterId=" + clusterId).startsWith(routeId + "#"));
    }

    @Test
    public void takeRouteOutOfClusterFromRouteList() throws Exception {   // job 63
        String name = unique("FromCluster");
        int routeId = createRoute(name);
        String clusterId = AppTestSupport.get("SetClusterToOrg?orgId=1&clusterCode=K&clusterName=K" + counter + "&clusterDesc=d&loginId=admin");
        AppTestSupport.get("SetRouteToCluster?orgId=1&clusterId=" + clusterId + "&routId=(" + routeId + ")&loginId=admin");
        MainActivity.displayView(2);
        idle();
        ListView all = openList(R.id.allroutes_Grid, R.id.allRoutesListView);
        int row = waitForRow(all, name);
        assertTrue(((CheckBoxListItemWithVarFilterRoutes) all.getAdapter().getItem(row)).description.contains("K" + counter));
        all.getOnItemLongClickListener().onItemLongClick(all, all, row, 0);
        clickPopupItem(2);   // "remove from cluster", shown for routes in a cluster
        assertTrue(AppTestSupport.idleUntil(() -> {
            int r = rowOf(all, name);
            return r >= 0 && !((CheckBoxListItemWithVarFilterRoutes) all.getAdapter().getItem(r)).description.contains("K" + counter);
        }));
        assertEquals("0", AppTestSupport.get("GetAllRoutes?orgId=1&clusterId=" + clusterId));
        assertTrue(AppTestSupport.get("GetAllOrhpanRoutes?orgId=1").contains(routeId + "#C" + counter + "#" + name));
    }

    // ---- helpers ----

    private static String unique(String prefix) {
        counter++;
        return prefix + " " + TAG + counter;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A route on the server, as SavePathActivity stores one (set-up data). */
    private static int createRoute(String name) throws Exception {
        return Integer.parseInt(AppTestSupport.get("SetOrphanRoute1?orgId=1&routeId=0&routeCode=C" + counter + "&routeName=" + name
                + "&remarks=r&flag=0&pipeType=&pipeTypeId=0&diameter=10.00&instDate=01-01-2024&outerColor=Blue&manufacture=0"
                + "&loginId=admin&vertices=(1,9.5,76.8,0),(2,9.51,76.81,1.25)&flowDirection=1"));
    }

    private static int createCableType(int fibres) throws Exception {
        return Integer.parseInt(AppTestSupport.get("SetCableTypeToOrg?orgId=1&cableTypeCode=T" + counter + "&cableTypeName=T" + counter
                + "&cableDesc=d&noOfPairs=" + fibres + "&width=1&loginId=admin"));
    }

    /** A recorded route kept on the phone (status 0), as the map stores one; returns its local id. */
    private static int storeRecordedRoute() {
        int tempId = 700 + counter;
        MainActivity.DB.open_addPointDB();
        MainActivity.DB.addPoint(tempId, 1, 9.5, 76.8, 0);
        MainActivity.DB.addPoint(tempId, 2, 9.51, 76.81, 1.25);
        MainActivity.DB.close_addPointDB();
        MainActivity.DB.addRouteStatus(tempId, 0);
        return tempId;
    }

    /** Route list, unsaved routes, tap the route: SavePathActivity opens for it. */
    private SavePathActivity openUnsavedRoute(int tempId) throws Exception {
        MainActivity.displayView(2);
        idle();
        ListView unsaved = openList(R.id.unsaved_Grid, R.id.unsavedListView);
        int row = -1;
        for (int i = 0; i < unsaved.getAdapter().getCount(); i++)
            if (((CheckBoxListItemWithVarFilterRoutes) unsaved.getAdapter().getItem(i)).id == tempId) row = i;
        assertTrue(row >= 0);
        unsaved.performItemClick(unsaved.getAdapter().getView(row, null, unsaved), row, 0);
        return startNext(SavePathActivity.class);
    }

    /** SavePathActivity lists the organisation's pipe types and makers, and needs one of each. */
    private static void createPipeTypeAndMaker() throws Exception {
        createCableType(1);
        AppTestSupport.get("SetMsoList?orgId=1&msoName=Maker&loginId=admin");
    }

    private void fillRouteForm(SavePathActivity save, String name) throws Exception {
        Spinner types = save.findViewById(R.id.cable_type_spinner), makers = save.findViewById(R.id.manufacturer_spinner);
        assertTrue(AppTestSupport.idleUntil(() -> types.getCount() > 0 && makers.getCount() > 0));
        ((EditText) save.findViewById(R.id.routecodetxt)).setText("C" + counter);
        ((EditText) save.findViewById(R.id.routenametxt)).setText(name);
        ((EditText) save.findViewById(R.id.route_remarkstxt)).setText("kept");
        ((EditText) save.findViewById(R.id.pipesize_txt)).setText("12");
        // flow direction "not applicable": the map then draws the saved route without its endless flow animation
        save.findViewById(R.id.rd3).performClick();
    }

    /** Route list, orphan routes, long press on the route, "view cables". */
    private ViewCablesUnderRoute openCables(int routeId) throws Exception {
        MainActivity.displayView(2);
        idle();
        ListView orphans = openList(R.id.orphan_Grid, R.id.orphanListView);
        assertTrue(AppTestSupport.idleUntil(() -> rowOfId(orphans, routeId) >= 0));
        orphans.getOnItemLongClickListener().onItemLongClick(orphans, orphans, rowOfId(orphans, routeId), 0);
        clickPopupItem(1);   // "view cables"
        ViewCablesUnderRoute cables = startNext(ViewCablesUnderRoute.class);
        return cables;
    }

    private ListView openList(int headingId, int listId) {
        main.findViewById(headingId).performClick();
        idle();
        ListView list = main.findViewById(listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static int waitForRow(ListView list, String title) throws InterruptedException {
        assertTrue("no row " + title, AppTestSupport.idleUntil(() -> rowOf(list, title) >= 0));
        return rowOf(list, title);
    }

    private static int rowOf(ListView list, String title) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            String t = item instanceof CheckBoxListItemWithVarFilterRoutes ? ((CheckBoxListItemWithVarFilterRoutes) item).title
                    : item instanceof CheckBoxListItem ? ((CheckBoxListItem) item).title : null;
            if (title.equals(t)) return i;
        }
        return -1;
    }

    private static int rowOfId(ListView list, int id) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof CheckBoxListItemWithVarFilterRoutes && ((CheckBoxListItemWithVarFilterRoutes) a.getItem(i)).id == id)
                return i;
        return -1;
    }

    /** Builds the activity the app started last, which must be of that class. */
    private static <T extends Activity> T startNext(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Clicks the item with that id in the popup menu shown last (its list in the newest window that has one). */
    static void clickPopupItem(int itemId) throws Exception {
        idle();
        List<View> roots = windowRoots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView menu = findMenuList(roots.get(r));
            if (menu == null) continue;
            ListAdapter a = menu.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                if (((MenuItem) a.getItem(i)).getItemId() == itemId) {
                    menu.performItemClick(null, i, a.getItemId(i));
                    idle();
                    return;
                }
            }
            fail("popup menu without item " + itemId);
        }
        fail("no popup menu shown");
    }

    /** The root views of the windows shown (activities, dialogs, popups), oldest first. */
    @SuppressWarnings("unchecked")
    static List<View> windowRoots() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(global));
    }

    /** The view with that id in the newest window that has one, or null. */
    static View findInWindows(int id) throws Exception {
        List<View> roots = windowRoots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            View v = roots.get(r).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    private static ListView findMenuList(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0
                && ((ListView) v).getAdapter().getItem(0) instanceof MenuItem)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findMenuList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
