/*
 * Drives the network design screens under Robolectric against a test server reached through
 * get(...): designs are stored through server calls, then listed in drawer position 7, opened,
 * worked out, saved, deleted and, in advanced mode, drawn, shared and explained by a help video.
 * The list's mode comes from the "isAdvancedDesign" preference, so helpers write it before the
 * drawer opens the list. The design screens keep their rows in static lists such as ip1List and
 * spinnerList, and AdvDesignView keeps a static sprite list, so tests read these directly. Names
 * end with n, which lets each test find its own rows.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Network designs (drawer position 7), simple and advanced. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestBase.SurfaceViewWithSurface.class)   // for the picture of the advanced design
public class NetworkDesignTest extends ScreenTestBase {

    /** A device of the master organisation with two output losses (set-up data); returns its id. */
    private String device() throws Exception {
        // The server's reply is used as the device's id; it goes into network data in
        // savedSimpleDesignOpensWithItsValues. The losses 3 and 6 are what the two outputs lose in
        // the worked budget.
        return get("SetDeviceByDeviceId?orgId=1&devName=Tap" + n + "&devColor=520&devTermText=0,1,2&devTermColor=i/p,o/p1,o/p2"
                + "&loss=3,6&devType=0&custDP=0&loginId=admin");
    }

    /** The design list in simple (false) or advanced (true) mode, as the mode button left it last time. */
    private ListView designs(boolean advanced) {
        // commit() writes synchronously, so the mode is stored before the drawer builds the list
        // that reads it.
        main.getSharedPreferences("saveddata", 0).edit().putBoolean("isAdvancedDesign", advanced).commit();
        drawer(7);
        return main.findViewById(R.id.networkDesignsListView);
    }

    /** Design list, menu "new design": the design screen of the list's mode. */
    private <T extends Activity> T newDesign(boolean advanced, Class<T> screen) throws Exception {
        // The mode is set first because the menu opens the design screen of whatever mode the list
        // is in.
        designs(advanced);
        shadowOf(main).clickMenuItem(R.id.addItem);
        return next(screen);
    }

    private static void select(Spinner spinner, String item) throws InterruptedException {
        // The spinner is filled asynchronously, so its items are awaited before searching. The
        // loop does not stop at a match, so with duplicate labels the last one is selected.
        waitFor(() -> spinner.getCount() > 0);
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        waitFor(() -> item.equals(String.valueOf(spinner.getSelectedItem())));
        idle();   // the selection listener is told after the layout
    }

    @Test
    public void firstVisitChoosesModeAndButtonSwitchesIt() throws Exception {
        get("SetNetworkDesign?orgId=1&name=Simple" + n + "&description=d&networkData=1@@0.3@@1,0,1,1,x,0&loginId=admin");
        get("SetNDAdetails?orgId=1&name=Adv" + n + "&description=d&loginId=admin");
        // With the preference gone, opening the list counts as a first visit and the
        // simple/advanced chooser is shown.
        main.getSharedPreferences("saveddata", 0).edit().remove("isAdvancedDesign").commit();
        drawer(7);
        ListView list = main.findViewById(R.id.networkDesignsListView);
        // The chooser sits under the loading popup, so it is looked up across all windows, not in
        // the activity.
        findInWindows(R.id.chooseSimpleDesign).performClick();   // the chooser, under the loading popup
        waitForRow(list, "Simple" + n);
        // The default passed is true, so reading false proves the chooser stored simple mode.
        assertEquals(false, main.getSharedPreferences("saveddata", 0).getBoolean("isAdvancedDesign", true));
        main.findViewById(R.id.goToAdvNetworkDesign).performClick();
        waitForRow(list, "Adv" + n);
        // rowOf gives -1 when no row has that text: advanced mode lists no simple designs.
        assertEquals(-1, rowOf(list, "Simple" + n));
        assertTrue(NetworkDesignList.isAdvancedDesignMode);
    }

    @Test
    public void savedSimpleDesignOpensWithItsValues() throws Exception {
        // With two devices, the opened design must select the right one, not just the spinner's
        // first item.
        device();   // another device first: the saved one is not the first in the list
        String dev = device();
        get("SetNetworkDesign?orgId=1&name=Open" + n + "&description=d&networkData=10@@0.35@@" + dev + ",0,2,1,first,0&loginId=admin");
        ListView list = designs(false);
        int row = waitForRow(list, "Open" + n);
        // The row's own button opens its popup menu, unlike the long press used for deleting.
        list.getAdapter().getView(row, null, list).findViewById(R.id.checkbox_btn).performClick();   // the row's button
        popupItem(R.id.editmenubtn);   // "Open"
        NetworkDesign design = next(NetworkDesign.class);
        // both replies first (the screen re-selects the devices 200 ms after the device list came)
        assertTrue(AppTestSupport.idleUntil(() -> NetworkDesign.ip1List.size() == 1 && NetworkDesign.deviceList.size() > 1));
        // Expected figures match those worked out in simpleLossBudgetIsWorkedOut, now rebuilt from
        // stored data.
        waitFor(() -> NetworkDesign.isLoaded && NetworkDesign.nodeSignalList.get(0).getText().toString().equals("2.950"));
        assertEquals("Tap" + n, NetworkDesign.spinnerList.get(0).getSelectedItem());
        assertEquals("9.300", NetworkDesign.ip1List.get(0).getText().toString());
        assertEquals("first", NetworkDesign.desTextList.get(0).getText().toString());
    }

    @Test
    public void designIsDeleted() throws Exception {
        // The server's reply is the new design's id, used to check it is gone.
        String id = get("SetNetworkDesign?orgId=1&name=Del" + n + "&description=d&networkData=1@@0.3@@1,0,1,1,x,0&loginId=admin");
        ListView list = designs(false);
        longPress(list, waitForRow(list, "Del" + n), R.id.deletemenubtn);
        yes();
        // rowOf alone would also be below zero while the list is empty during a reload, so a
        // non-empty list is required too.
        waitFor(() -> rowOf(list, "Del" + n) < 0 && list.getAdapter().getCount() > 0);
        // "0" is the server's reply once the design no longer exists.
        assertEquals("0", get("GetOneNetworkDesign?orgId=1&nId=" + id));
    }

    @Test
    public void newSimpleDesignFromMenuTakesLossPerKm() throws Exception {
        NetworkDesign design = newDesign(false, NetworkDesign.class);
        // Field 1 of the '#'-separated reply is the loss per km a new design must show.
        String loss = get("GetGeneralLossVal?orgId=1").split("#")[1];
        waitFor(() -> textOf(design, R.id.design_kmloss_txt).equals(loss));
        // A new design starts with no blocks.
        assertEquals(0, NetworkDesign.ip1List.size());
    }

    @Test
    public void simpleLossBudgetIsWorkedOut() throws Exception {
        device();
        NetworkDesign design = newDesign(false, NetworkDesign.class);
        // Values are typed only after the server's loss has filled the field.
        waitFor(() -> !textOf(design, R.id.design_kmloss_txt).isEmpty());
        type(design, R.id.design_kmloss_txt, "0.35");
        type(design, R.id.design_input_signal_txt, "10");
        shadowOf(design).clickMenuItem(R.id.addItem);
        select(NetworkDesign.spinnerList.get(0), "Tap" + n);
        NetworkDesign.topLineDistList.get(0).setText("2");
        NetworkDesign.sideLineDistList.get(0).setText("1");
        // 10 input minus 2 km of top line at 0.35 per km gives 10 − 0.7 = 9.300 at the block's
        // input.
        assertEquals("9.300", NetworkDesign.ip1List.get(0).getText().toString());
        // Output 1 loses the device's first loss: 9.3 − 3 = 6.300.
        assertEquals("6.300", NetworkDesign.op1List.get(0).getText().toString());
        // Output 2 loses the second: 9.3 − 6 = 3.300.
        assertEquals("3.300", NetworkDesign.op2List.get(0).getText().toString());
        // The node is 1 km of side line past output 2: 3.3 − 0.35 = 2.950.
        assertEquals("2.950", NetworkDesign.nodeSignalList.get(0).getText().toString());
        // the next block starts from the first block's output 1
        shadowOf(design).clickMenuItem(R.id.addItem);
        select(NetworkDesign.spinnerList.get(1), "Tap" + n);
        NetworkDesign.topLineDistList.get(1).setText("1");
        // Block 2 is fed from block 1's output 1: 6.3 − 1 × 0.35 = 5.950.
        assertEquals("5.950", NetworkDesign.ip1List.get(1).getText().toString());
        ((android.view.ViewGroup) design.findViewById(R.id.activity_network_design)).getChildAt(2)   // block 1 of 2
                .findViewById(R.id.deleteDeviceBtn).performClick();
        // Deleting block 1 leaves one block, which is then fed straight from the input.
        assertEquals(1, NetworkDesign.ip1List.size());
        // The remaining block now starts from 10: 10 − 1 × 0.35 = 9.650.
        assertEquals("9.650", NetworkDesign.ip1List.get(0).getText().toString());
        // The negative button leaves without saving, which finishes the screen.
        design.onBackPressed();   // unsaved changes: the screen asks first
        assertTrue(!design.isFinishing());
        dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(design.isFinishing());
    }

    @Test
    public void simpleDesignIsSaved() throws Exception {
        device();
        NetworkDesign design = newDesign(false, NetworkDesign.class);
        // The list is taken before saving so it can be searched once the save reloads it.
        ListView list = main.findViewById(R.id.networkDesignsListView);
        type(design, R.id.design_input_signal_txt, "7");
        shadowOf(design).clickMenuItem(R.id.addItem);
        select(NetworkDesign.spinnerList.get(0), "Tap" + n);
        shadowOf(design).clickMenuItem(R.id.saveItem);
        SaveNetworkDesign save = next(SaveNetworkDesign.class);
        type(save, R.id.designnametxt, "Saved" + n);
        type(save, R.id.design_remarkstxt, "plan");
        save.findViewById(R.id.savedesignbtn).performClick();
        // Saving closes both the save screen and the design screen.
        waitFor(() -> save.isFinishing() && design.isFinishing());
        int row = waitForRow(list, "Saved" + n);
        // The row's id is read by reflection from the adapter item.
        int id = (Integer) field(list.getAdapter().getItem(row), "id");
        // Field 4 of the reply is the stored network data.
        String data = get("GetOneNetworkDesign?orgId=1&nId=" + id).split("#")[4];
        // The typed input 7 is stored as "7.0" at the front of the data.
        assertTrue(data, data.startsWith("7.0@@") && data.endsWith(",0"));
    }

    /** New advanced design, unlocked, with this test's device added through "add devices". */
    private AdvancedNetworkDesign advancedWithDevice() throws Exception {
        // The device must exist before the add screen loads its spinner.
        device();
        AdvancedNetworkDesign design = newDesign(true, AdvancedNetworkDesign.class);
        // The design is usable once its first input is drawn and loading is done.
        waitFor(() -> !AdvDesignView.sprites.isEmpty() && loaded());   // the design starts with its first input
        ((CheckBox) design.findViewById(R.id.lockUnlockbtn)).setChecked(true);
        shadowOf(design).clickMenuItem(R.id.addDevices);
        AddAdvNetworkDesignItem add = next(AddAdvNetworkDesignItem.class);
        select(add.findViewById(R.id.select_game_item), "Tap" + n);
        add.findViewById(R.id.addgameitembutton).performClick();
        return design;
    }

    private boolean drawn(String heading) {
        // Sprites are matched by their heading text.
        for (AdvDesignSprite s : AdvDesignView.sprites) if (heading.equals(s.heading)) return true;
        return false;
    }

    @Test
    public void deviceIsAddedToAdvancedDesign() throws Exception {
        advancedWithDevice();
        // Exactly two sprites: the first input every new design starts with, and the added device.
        assertEquals(2, AdvDesignView.sprites.size());   // a new design: its first input and the device
        assertTrue(drawn("Tap" + n));
        assertTrue(drawn("First Input"));
    }

    @Test
    public void advancedDesignIsSaved() throws Exception {
        AdvancedNetworkDesign design = advancedWithDevice();
        ListView list = main.findViewById(R.id.networkDesignsListView);
        shadowOf(design).clickMenuItem(R.id.saveDrawing);
        // The save form is a dialog, not an activity, so it is taken from the latest dialog shown.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.designnametxt)).setText("Drawn" + n);
        ((TextView) d.findViewById(R.id.designdestxt)).setText("ring");
        d.findViewById(R.id.savebtn).performClick();
        // The list shows the row only after the design and its devices are all stored.
        int row = waitForRow(list, "Drawn" + n);   // the list is loaded again once all is stored
        int id = (Integer) field(list.getAdapter().getItem(row), "id");
        // The screen's static nId holds the id the design was stored under.
        assertEquals(id, AdvancedNetworkDesign.nId);
        // The stored device data of the design must name this test's device.
        assertTrue(get("GetNDAdvDeviceData?orgId=1&ndaId=" + id).contains("Tap" + n));
    }

    @Test
    public void advancedDesignPictureIsShared() throws Exception {
        // Sharing saves the picture to external storage, so the permission is granted first.
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentValues[] row = mediaStoreTakingPaths();
        AdvancedNetworkDesign design = newDesign(true, AdvancedNetworkDesign.class);
        waitFor(() -> !AdvDesignView.sprites.isEmpty() && loaded());
        shadowOf(design).clickMenuItem(R.id.shareBtn);
        // The row captured before sharing is checked for the saved picture.
        assertPictureShared(row);
    }

    @Test
    public void designHelpPlaysVideo() throws Exception {
        // no endpoint stores help videos: the row goes straight into the server's database
        serverDb().createStatement().execute("MERGE INTO help_video KEY(id) VALUES(4,'designVideo')");
        AdvancedNetworkDesign design = newDesign(true, AdvancedNetworkDesign.class);
        // A new advanced design starts locked, which is when help is offered.
        shadowOf(design).clickMenuItem(R.id.helpDrawing);   // offered while the drawing is locked
        DesignHelpActivity help = next(DesignHelpActivity.class);
        help.findViewById(R.id.playVideoDrawing).performClick();
        Intent video = nextIntent();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video id from the stored row is appended to the watch address.
        assertEquals("https://www.youtube.com/watch?v=designVideo", video.getDataString());
    }
}
