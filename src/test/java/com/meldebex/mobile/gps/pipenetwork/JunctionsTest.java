/*
 * Drives the junction list, the junction drawing and the device description screen against the
 * test server. Set-up goes straight to the server through JobsTestBase: a route, a 12-fibre cable,
 * a large-box junction and, when asked for, a device with a saved drawing. Their ids are kept in
 * fields for the test's later steps. Tests then act through the UI, using list menus, long
 * presses, touches on the drawing and camera and crop results, and read the server back to check
 * what was stored. Drawing state is read from the static GameView.sprites and
 * GameView.selectedSprite. Device screens are built with ActivityController so each test pauses,
 * resumes and destroys them itself.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The junction list (drawer position 4), the junction drawing, its devices and their customers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestBase.SurfaceViewWithSurface.class)   // for the picture of the junction drawing
public class JunctionsTest extends JobsTestBase {
    /**
     * junctionWithDrawing sets these ids. devId stays null when no device is asked for, unless the
     * test sets it itself.
     */
    private String routeId, cableId, jnId, devId;

    private ListView junctions() {
        // displayView is a static call on MainActivity, and idle lets the switch finish before the
        // list is looked up.
        MainActivity.displayView(4);
        idle();
        return main.findViewById(R.id.deviceTypeListView);
    }

    /** A junction on a route with a 12-fibre cable and, unless device is null, a drawing with that device. */
    private void junctionWithDrawing(String device, boolean node, boolean linked) throws Exception {
        routeId = route("Dr" + n);
        cableId = cable(routeId, "K" + n);
        // Type 2 makes a large box, which the small-box filter test relies on to hide this
        // junction.
        jnId = junction("Jn" + n, 2, routeId);
        // Without a device the junction has no saved drawing at all.
        if (device == null) return;
        devId = device(device, node);
        drawing(jnId, cableId, devId, device, node, linked);
    }

    /** The drawing's device sprite selected and its description screen opened. */
    private ActivityController<AddDeviceDecription> describeDevice() throws Exception {
        // Sprite 1 is the device in the drawing that drawing() writes. It must be selected before
        // addDetail has a device to describe.
        select(openDrawing(jnId, "Jn" + n), 1);
        DrawingActivity.activity.findViewById(R.id.addDetail).performClick();
        // The click only records the started intent. Building the activity from it through
        // ActivityController runs its lifecycle under the test, which must destroy it at the end.
        return Robolectric.buildActivity(AddDeviceDecription.class, nextIntent()).setup();
    }

    @Test
    public void listFilteredByTypeAndDevice() throws Exception {
        junctionWithDrawing("Coupler" + n, false, false);
        junction("Small" + n, 1, routeId);
        ListView list = junctions();
        waitForRow(list, "Small" + n);
        menu(main, R.id.menu_jntype);
        popupItem(R.id.filter_jnbox_small);
        // Jn is a large box, so the small-box filter hides it while Small stays listed.
        waitFor(() -> rowOf(list, "Jn" + n) < 0 && rowOf(list, "Small" + n) > 0);
        menu(main, R.id.menu_device_filter);
        // Device filter entries use the device id as their menu item id.
        popupItem(Integer.parseInt(devId));
        // Filtering by the device leaves two entries, with the junction whose drawing holds the
        // device at index 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && rowOf(list, "Jn" + n) == 1);
        main.findViewById(R.id.cancelFilterBtn).performClick();
        // Cancelling the filter brings back both junctions and hides the filter bar.
        waitFor(() -> rowOf(list, "Small" + n) > 0 && rowOf(list, "Jn" + n) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.filterContainerLayout).getVisibility());
    }

    @Test
    public void tickedJunctionsShownOnMap() throws Exception {
        junction("Show" + n, 1, route("Sr" + n));
        ListView list = junctions();
        tick(list, waitForRow(list, "Show" + n));
        menu(main, R.id.menu_showonmap);
        marker("Show" + n);
        // Showing ticked junctions on the map moves the main screen to drawer position 1.
        assertEquals(1, MainActivity.currentPosition);
    }

    @Test
    public void junctionEditedFromList() throws Exception {
        String id = junction("Edit" + n, 1, route("Er" + n));
        ListView list = junctions();
        longPress(list, waitForRow(list, "Edit" + n), R.id.editmenubtn);
        AddMarkerActivity edit = next(AddMarkerActivity.class);
        waitFor(() -> edit.findViewById(R.id.junction_name) != null && textOf(edit, R.id.junction_name).equals("Edit" + n));
        type(edit, R.id.junction_name, "Edited" + n);
        edit.findViewById(R.id.savejunctionbutton).performClick();
        waitForRow(list, "Edited" + n);
        // The stored record keeps the id and the new name, and its type field is still 1.
        assertTrue(get("GetJunctionByJnId?orgId=1&jnId=" + id).startsWith(id + "#Edited" + n + "#1#"));
    }

    @Test
    public void junctionDeletedAfterPassword() throws Exception {
        String id = junction("Del" + n, 1, route("Xr" + n));
        ListView list = junctions();
        longPress(list, waitForRow(list, "Del" + n), R.id.deletemenubtn);
        password(AppTestSupport.PASSWORD);
        waitFor(() -> ShadowToast.showedToast(text(R.string.success_delete)));
        // Requiring more than one row means the list has been reloaded after the delete, not
        // caught empty.
        waitFor(() -> rowOf(list, "Del" + n) < 0 && list.getAdapter().getCount() > 1);
        assertEquals("0", get("GetJunctionByJnId?orgId=1&jnId=" + id));
    }

    @Test
    public void junctionDeleteRefusedWithWrongPassword() throws Exception {
        String id = junction("Keep" + n, 1, route("Kr" + n));
        ListView list = junctions();
        longPress(list, waitForRow(list, "Keep" + n), R.id.deletemenubtn);
        password("wrong");
        // A wrong password only shows a toast, and the junction is still on the server.
        assertTrue(ShadowToast.showedToast(text(R.string.incorrect_pwd)));
        assertTrue(get("GetJunctionByJnId?orgId=1&jnId=" + id).startsWith(id + "#Keep" + n));
    }

    @Test
    public void drawingLoadsDevicesCablesAndLinks() throws Exception {
        junctionWithDrawing("Splitter" + n, false, true);
        openDrawing(jnId, "Jn" + n);
        // Links are restored after the sprites load, so the wait also needs the cable's first
        // connection to be filled.
        waitFor(() -> GameView.sprites.size() == 2 && GameView.sprites.get(0).connectionSpriteList.get(0) != null);
        GameSprite cable = GameView.sprites.get(0), device = GameView.sprites.get(1);
        // The saved link "0,1,0" joins sprite 0 to sprite 1, so both references must be the same
        // object.
        assertSame(device, cable.connectionSpriteList.get(0));
        // The cable's heading ends with its type name and its route name.
        assertTrue(cable.heading, cable.heading.endsWith(" Twelve Dr" + n));
        assertEquals("Splitter" + n, device.heading);
        assertEquals(devId, device.deviceId);
    }

    @Test
    public void cablesAndDevicesAddedToDrawing() throws Exception {
        junctionWithDrawing(null, false, false);
        devId = device("Tap" + n, false);
        DrawingActivity d = openDrawing(jnId, "Jn" + n);
        waitFor(() -> !d.allCableDetailsString.isEmpty());   // the junction's cables came
        ((CheckBox) d.findViewById(R.id.lockUnlockbtn)).setChecked(true);
        menu(d, R.id.addCables);
        AddGameItem cables = next(AddGameItem.class);
        // The cable picker preselects a cable of the junction, and the test waits until that is
        // the one it stored.
        waitFor(() -> cableId.equals(cables.selectedcableId));
        cables.findViewById(R.id.addgameitembutton).performClick();
        menu(d, R.id.addDevices);
        AddGameItem devices = next(AddGameItem.class);
        Spinner list = devices.findViewById(R.id.select_game_item);
        waitFor(() -> rowOf(list, "Tap" + n) >= 0);
        list.setSelection(rowOf(list, "Tap" + n));
        // selectedDeviceDetails starts with the device id and "#" once the chosen device's details
        // have loaded.
        waitFor(() -> devices.selectedDeviceDetails != null && devices.selectedDeviceDetails.startsWith(devId + "#"));
        devices.findViewById(R.id.addgameitembutton).performClick();
        assertEquals(2, GameView.sprites.size());
        assertEquals(cableId, GameView.sprites.get(0).cableId);
        assertEquals(devId, GameView.sprites.get(1).deviceId);
        // The device was stored with three terminal texts (0, 1 and 2), and its sprite has size 3.
        assertEquals(3, GameView.sprites.get(1).size);
    }

    @Test
    public void linkDrawnByTouchIsSaved() throws Exception {
        junctionWithDrawing("Joint" + n, false, false);
        DrawingActivity d = openDrawing(jnId, "Jn" + n);
        select(d, 1);
        ((CheckBox) d.findViewById(R.id.editDrawing)).setChecked(true);   // edit off: long presses link terminals
        // These are the first input point of each sprite: the cable's fibre end and the device's
        // input terminal.
        float[] from = GameView.sprites.get(0).inputCoordList.get(0), to = GameView.sprites.get(1).inputCoordList.get(0);
        // A long press holds the touch for one second of looper time between down and up. Two of
        // them draw a link from the first point to the second.
        touch(d, from[0], from[1], true);
        touch(d, to[0], to[1], true);
        assertSame(GameView.sprites.get(1), GameView.sprites.get(0).connectionSpriteList.get(0));
        menu(d, R.id.saveDrawing);
        waitFor(() -> ShadowToast.showedToast(text(R.string.success)));
        // The stored connections equal the string that drawing() writes for a linked drawing, so a
        // link drawn by touch is saved the same way.
        assertEquals("0,1,0!1,null,null@1,null,null@1,null,null", get("GetJnConnections?orgId=1&jnId=" + jnId));
        assertFalse(d.getSharedPreferences("saveddata", 0).contains("drawing"));   // the copy kept until saved is gone
    }

    @Test
    public void nodeDeviceRemovedWithItsCustomersAfterPassword() throws Exception {
        // A customer is stored on the node device before any delete, so the test can see whether
        // it is lost.
        junctionWithDrawing("Node" + n, true, false);
        get("SetCustomerTableDetails?orgId=1&jnId=" + jnId + "&deviceId=" + devId + "&deviceUId=u" + devId + "&custName=Cu" + n);
        DrawingActivity d = openDrawing(jnId, "Jn" + n);
        select(d, 1);
        // in connect mode deleting at a terminal of the node removes a link only: no password, no customer lost
        ((CheckBox) d.findViewById(R.id.editDrawing)).setChecked(true);
        // A long press on the device's input picks that terminal's link for the delete that
        // follows.
        float[] in = GameView.sprites.get(1).inputCoordList.get(0);
        touch(d, in[0], in[1], true);
        d.findViewById(R.id.deleteDrawing).performClick();
        // Deleting a link shows a plain confirmation without a password field, and the customer
        // stays on the server.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.alert_password));
        yes();
        assertTrue(get("GetCustomerDetailsByDeviceUId?orgId=1&jnId=" + jnId + "&deviceUId=u" + devId).contains("Cu" + n));
        ((CheckBox) d.findViewById(R.id.editDrawing)).setChecked(false);
        // With connect mode off, selecting the device again makes the delete act on the whole
        // sprite, and that delete asks for the password.
        select(d, 1);
        d.findViewById(R.id.deleteDrawing).performClick();
        password(AppTestSupport.PASSWORD);
        waitFor(() -> ShadowToast.showedToast(text(R.string.success_delete)));
        // Only the cable sprite is left, and the server no longer has the device's customers.
        assertEquals(1, GameView.sprites.size());
        assertEquals("0", get("GetCustomerDetailsByDeviceUId?orgId=1&jnId=" + jnId + "&deviceUId=u" + devId));
    }

    /**
     * Sharing saves a JPEG under the external storage root and inserts it into MediaStore with its
     * path, which needs WRITE_EXTERNAL_STORAGE: the first press only asks for it. Once the user
     * allowed it, the next press shares the picture, with the stand-ins of ScreenTestBase (its
     * SurfaceView with a Surface and media store that takes the path, as up to Android 9).
     */
    @Test
    public void sharingDrawingAsksForStoragePermission() throws Exception {
        // The returned array receives the values inserted into MediaStore, which
        // assertPictureShared checks later.
        ContentValues[] row = mediaStoreTakingPaths();
        junctionWithDrawing("Share" + n, false, true);
        DrawingActivity d = openDrawing(jnId, "Jn" + n);
        menu(d, R.id.shareBtn);
        ShadowActivity.PermissionsRequest asked = shadowOf(d).getLastRequestedPermission();
        assertEquals(25, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The next intent is the system permission request, and no share intent has been started
        // yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextIntent().getAction());
        assertNull(nextStarted());   // no picture shared yet
        // Once the permission is granted, the second press saves and shares the picture.
        allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(d, R.id.shareBtn);
        assertPictureShared(row);
    }

    @Test
    public void drawingHelpWithoutVideoSaysSo() throws Exception {
        junctionWithDrawing(null, false, false);
        DrawingActivity d = openDrawing(jnId, "Jn" + n);
        menu(d, R.id.helpDrawing);
        DrawingHelpActivity help = next(DrawingHelpActivity.class);
        help.findViewById(R.id.playVideoDrawing).performClick();
        // The help screen has no video to play, so pressing play only shows the "unable to load"
        // toast.
        waitFor(() -> ShadowToast.showedToast(text(R.string.unable_to_load)));
    }

    @Test
    public void deviceDescriptionSavedWithDrawing() throws Exception {
        junctionWithDrawing("Described" + n, false, false);
        ActivityController<AddDeviceDecription> c = describeDevice();
        AddDeviceDecription desc = c.get();
        assertEquals("Described" + n, textOf(desc, R.id.device_heading_txt));
        assertEquals(View.VISIBLE, desc.findViewById(R.id.terminalDetailLayout).getVisibility());   // per-terminal losses
        type(desc, R.id.device_detail_txt, "Feeds block A");
        desc.findViewById(R.id.add_device_detail_btn).performClick();
        waitFor(() -> ShadowToast.showedToast(text(R.string.success)));
        // The device's entry in the stored drawing has the description right after its name and
        // the 0 that follows it.
        assertTrue(get("GetJnDevices?orgId=1&jnId=" + jnId).contains("@Described" + n + "@0@Feeds block A@"));
        // The controller built in describeDevice is ended by hand, since Robolectric does not end
        // it.
        c.pause().stop().destroy();
    }

    /** The device's "add photo": the camera app takes the picture, the crop app writes its result or nothing. */
    private UploadImage photoToUpload(AddDeviceDecription desc, boolean cropWritten) throws Exception {
        forgetFileProviderRoots();
        // With a camera feature and the camera permission, "add photo" goes straight to the
        // capture intent.
        shadowOf(desc.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        allow(Manifest.permission.CAMERA);
        desc.findViewById(R.id.add_photo_btn).performClick();
        ShadowActivity shadow = shadowOf(desc);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The JPEG is written where the capture intent asked, as a camera app would, before the OK
        // result is delivered.
        photo(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result leads to a crop request with its own output URI.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With cropWritten false, the crop output file is never written, although the crop still
        // returns OK.
        if (cropWritten) photo(cropped);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(cropped));
        return next(UploadImage.class);
    }

    @Test
    public void devicePhotoUploadedViewedAndDeleted() throws Exception {
        junctionWithDrawing("Photo" + n, false, false);
        ActivityController<AddDeviceDecription> c = describeDevice();
        AddDeviceDecription desc = c.get();
        UploadImage upload = photoToUpload(desc, true);
        upload.findViewById(R.id.btnUpload).performClick();
        // imageUrl is static and is set once the upload's server reply comes in.
        waitFor(() -> AddDeviceDecription.imageUrl != null && !AddDeviceDecription.imageUrl.isEmpty());
        // Uploaded pictures are served under pdata/ on the test server.
        String image = AppTestSupport.startServer() + "pdata/" + AddDeviceDecription.imageUrl;
        assertEquals(200, status(image));
        yes();   // "uploaded" closes the upload screen
        assertTrue(upload.isFinishing());
        desc.findViewById(R.id.view_imageButton).performClick();
        // Viewing opens an intent whose data is the image URL on the server.
        assertEquals(image, nextIntent().getDataString());
        desc.findViewById(R.id.delete_imagebtn).performClick();
        yes();
        waitFor(() -> ShadowToast.showedToast(text(R.string.image_deleted)));
        // After the delete, the same URL answers 404.
        assertEquals(404, status(image));
        c.pause().stop().destroy();
    }

    @Test
    public void devicePhotoNotCroppedOrUploadCancelledEndsCleanly() throws Exception {
        junctionWithDrawing("Snap" + n, false, false);
        ActivityController<AddDeviceDecription> c = describeDevice();
        // Uploading when the crop wrote nothing ends in the "some error occurred" alert.
        photoToUpload(c.get(), false).findViewById(R.id.btnUpload).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(text(R.string.some_error_occured), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        // The static imageUrl is cleared, so the wait below sees only the result of the second
        // upload.
        AddDeviceDecription.imageUrl = "";
        UploadImage upload = photoToUpload(c.get(), true);
        upload.findViewById(R.id.btnUpload).performClick();
        // Cancel is pressed straight after upload starts, so the screen closes before the upload
        // ends.
        upload.findViewById(R.id.cancel_upload_btn).performClick();
        waitFor(() -> !AddDeviceDecription.imageUrl.isEmpty());   // the upload ends after the screen has closed
        // The upload that finishes after the screen has closed must not leave an alert showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        c.pause().stop().destroy();
    }

    /** Writes a JPEG where the app's file provider URI (external storage root) points. */
    private static void photo(Uri uri) throws IOException {
        // The provider URI path starts with "/external_files/". Dropping that prefix gives the
        // file's path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/external_files/", ""));
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 40 x 40 bitmap is compressed to JPEG at quality 90, which is enough of a
            // picture for the crop and upload steps.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static int status(String url) throws IOException {
        // A plain GET is sent and only the HTTP status is read, not the body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void customersOfNodeDeviceAddedAndDeleted() throws Exception {
        junctionWithDrawing("Node" + n, true, false);
        ActivityController<AddDeviceDecription> c = describeDevice();
        AddDeviceDecription desc = c.get();
        desc.findViewById(R.id.add_customer_btn).performClick();
        // The description screen is paused while AddCustomers is in front and resumed after it
        // finishes, as it would be in the background on a device.
        c.pause();
        AddCustomers add = next(AddCustomers.class);
        type(add, R.id.customer_name, "Cust" + n);
        type(add, R.id.customer_code, "CC" + n);
        type(add, R.id.address, "Street 1");
        add.findViewById(R.id.save_button).performClick();
        waitFor(add::isFinishing);
        c.resume();
        LinearLayout customers = desc.findViewById(R.id.customerList);
        waitFor(() -> customers.getChildCount() == 1);
        assertEquals("Cust" + n, ((TextView) customers.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
        // On the server the customer's name sits between "#" separators in the device's customer
        // records.
        assertTrue(get("GetCustomerDetailsByDeviceUId?orgId=1&jnId=" + jnId + "&deviceUId=u" + devId).contains("#Cust" + n + "#"));
        customers.getChildAt(0).performLongClick();
        popupItem(R.id.deletemenubtn);
        yes();
        waitFor(() -> customers.getChildCount() == 0);
        // Once the customer is deleted, the server answers "0" for the device's customers.
        assertEquals("0", get("GetCustomerDetailsByDeviceUId?orgId=1&jnId=" + jnId + "&deviceUId=u" + devId));
        c.pause().stop().destroy();
    }
}
