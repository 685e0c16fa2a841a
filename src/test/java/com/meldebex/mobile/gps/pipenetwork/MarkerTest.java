/*
 * Exercises the map's marker lifecycle against the test server: a long press picks a kind from a
 * list and opens its form, saving draws the marker at the pressed point, and a tap opens its View
 * screen. Markers stored straight through server endpoints, including file markers whose bytes go
 * through the multipart upload endpoints, are then viewed, played, redrawn, edited, converted,
 * deleted, moved, resolved or frozen. Most checks read the result both from the map and from a Get
 * endpoint. The helpers that store a route set routeId, so they must run before any assertion that
 * reads it.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Markers (the loop, patch and Wi-Fi forms are MarkerFormsTest's) are
 * added at a long-pressed point, opened with a tap, edited, deleted and moved.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerTest extends MapTestBase {
    /**
     * Set by mapWithRoute, storedMarker or the test itself, and read back in the server queries.
     */
    private String routeId;

    /** A route around (11.0, 77.0) shown on the map. */
    private GoogleMap mapWithRoute() throws Exception {
        // Two vertices, (11.0, 77.0) and (11.1, 77.1); showRoutes returns once a marker titled
        // with the route's name is on the map.
        routeId = route("Road " + n, 11.0, 77.0, 11.1, 77.1);
        return showRoutes(routeId, "Road " + n);
    }

    /** The route around (11.0, 77.0) with a marker "M" + n of that kind stored on it at (11.02, 77.02); returns the marker's id. */
    private String storedMarker(int type) throws Exception {
        routeId = route("Road " + n, 11.0, 77.0, 11.1, 77.1);
        // The server's reply starts with the new marker's id, taken as the first '#' field.
        return AppTestSupport.get("SetLocationMarker?orgId=1&locationMarkerName=M" + n + "&locationMarkerDes=first&routeId=" + routeId
                + "&locationMarkerType=" + type + "&x=11.02&y=77.02&loginId=admin").split("#")[0];
    }

    /** A stored marker of the location family shown on the map with the route. */
    private Marker locationMarker(GoogleMap[] map, int type) throws Exception {
        // Also sets routeId, which showRoutes then uses.
        storedMarker(type);
        // The one-element array hands the map back to the caller along with the marker.
        map[0] = showRoutes(routeId, "Road " + n);
        return marker(map[0], "M" + n);
    }

    @Test
    public void addLocationMarkerAtLongPressedPoint() throws Exception {
        GoogleMap map = mapWithRoute();
        LatLng at = new LatLng(11.05, 77.04);
        // List position 0 is the location form.
        Activity add = longPress(map, at, 0);
        loaded(add, R.id.locationroutespinner);
        type(add, R.id.locationplace, "Valve" + n);
        add.findViewById(R.id.savelocationbutton).performClick();
        // The marker is found by its title once the save has drawn it.
        Marker m = marker(map, "Valve" + n);
        assertEquals(at, m.getPosition());
        // The stored rows for the route hold the name followed by '#'.
        assertTrue(AppTestSupport.get("GetLocationMarkersByRouteIds?orgId=1&routeIds=" + routeId).contains("Valve" + n + "#"));
        assertEquals("Valve" + n, textOf(tap(map, m), R.id.loc_nametxt));
    }

    @Test
    public void addJunctionMarker() throws Exception {
        GoogleMap map = mapWithRoute();
        // Position 1 is the junction form.
        Activity add = longPress(map, new LatLng(11.06, 77.06), 1);
        waitFor(() -> add.findViewById(R.id.routeSelector) != null);
        type(add, R.id.junction_name, "Box" + n);
        // The route selector is opened only after the log reports the routes loaded, so its list
        // has entries.
        waitFor(() -> ShadowLog.getLogsForTag("Result").stream().anyMatch(l -> l.msg.endsWith(" - populateJunctionRoutes")));   // the routes came
        add.findViewById(R.id.routeSelector).performClick();
        Activity routes = next();
        ListView list = routes.findViewById(R.id.routeSelectorListView);
        waitFor(() -> list.getCount() > 0);
        // Picks the first route and confirms it, so the junction is saved with a route.
        list.performItemClick(list.getChildAt(0), 0, 0);
        routes.findViewById(R.id.routeSelectedBtn).performClick();
        add.findViewById(R.id.savejunctionbutton).performClick();
        assertEquals(new LatLng(11.06, 77.06), marker(map, "Box" + n).getPosition());
    }

    @Test
    public void addIncidentMarker() throws Exception {
        // Registers an incident type so the type spinner has an entry.
        AppTestSupport.get("SetIncidentTypes?orgId=1&description=Cut" + n);
        GoogleMap map = mapWithRoute();
        // Position 2 is the incident form; loaded waits for its route, user and type spinners.
        Activity add = longPress(map, new LatLng(11.07, 77.07), 2);
        loaded(add, R.id.incidentroutespinner, R.id.assigned_user, R.id.junctiontype);
        type(add, R.id.incident_name, "Leak" + n);
        type(add, R.id.incident_location, "Near the bridge");
        for (int picker : new int[]{R.id.incidentdate, R.id.incidenttime}) {   // the pickers open on a touch
            // A bare ACTION_DOWN at (0, 0) opens each picker, and yes() confirms its dialog.
            add.findViewById(picker).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            yes();
        }
        add.findViewById(R.id.saveincidentbutton).performClick();
        assertEquals(new LatLng(11.07, 77.07), marker(map, "Leak" + n).getPosition());
    }

    @Test
    public void addNoteMarker() throws Exception {
        GoogleMap map = mapWithRoute();
        // Position 3 is the note form.
        Activity add = longPress(map, new LatLng(11.08, 77.08), 3);
        loaded(add, R.id.multiroutespinner);
        type(add, R.id.multi_name, "Note" + n);
        type(add, R.id.multidescription, "dig carefully");
        add.findViewById(R.id.savemultibutton).performClick();
        assertEquals("dig carefully", textOf(tap(map, marker(map, "Note" + n)), R.id.note_descriptionstxt));
    }

    @Test
    public void addPatrolMarker() throws Exception {
        GoogleMap map = mapWithRoute();
        // the route suggested is the nearest one shown within the nearby range (default 0.5 km)
        assertEquals("0", longPress(map, new LatLng(11.09, 77.09), 10).getIntent().getStringExtra("suggestedRouteId"));
        Activity add = longPress(map, new LatLng(11.099, 77.099), 10);
        assertEquals(routeId, add.getIntent().getStringExtra("suggestedRouteId"));
        loaded(add, R.id.route_spinner);
        type(add, R.id.patrol_remarks, "Fence broken " + n);
        add.findViewById(R.id.savebtn).performClick();
        // A patrol marker is titled with the patrol string, not its remarks.
        Marker patrol = marker(map, main.getString(R.string.patrol));
        assertEquals(new LatLng(11.099, 77.099), patrol.getPosition());
        assertEquals("Fence broken " + n, textOf(tap(map, patrol), R.id.patrol_descriptionstxt));
    }

    /** A marker of a file kind (16 image, 18 audio, 19 drawing) with its file stored through the upload endpoint. */
    private Marker fileMarker(GoogleMap[] map, int type, int fileType, String upload, byte[] bytes) throws Exception {
        // The stored marker's id goes into the file's unique name "1_<id>_<n>", with .mp4 for
        // audio (type 18) and .PNG otherwise.
        String id = storedMarker(type);
        String file = "1_" + id + "_" + n + (type == 18 ? ".mp4" : ".PNG");
        // The folder row is registered under the same unique name as the upload, so the View
        // screen finds the row and the file together.
        AppTestSupport.get("SetFolderData?orgId=1&fileType=" + fileType + "&fileName=M" + n + "&locationMarkerId=" + id
                + "&fileUniqueName=" + file + "&loginId=admin&fileSize=1.0");
        // Posts the bytes as multipart field "my_file", with orgId 1, to the given endpoint under
        // the server's "Water/" path.
        HttpPost post = new HttpPost(AppTestSupport.startServer() + "Water/" + upload);
        post.setEntity(MultipartEntityBuilder.create().addTextBody("orgId", "1")
                .addBinaryBody("my_file", bytes, ContentType.APPLICATION_OCTET_STREAM, file).build());
        // The reply body is read to the end and ignored; only the stored file matters.
        EntityUtils.consume(new DefaultHttpClient().execute(post).getEntity());
        // Shown only after the upload, so the View screen opens with the file present.
        map[0] = showRoutes(routeId, "Road " + n);
        return marker(map[0], "M" + n);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 x 8 ARGB bitmap encoded as PNG gives real image bytes for the image and drawing
        // views.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Fills the name of a file marker's form (AddMarkerActivity in file mode), saves and waits for the marker;
     * checks its folder row has that file type (2 drawing, 3 image, 4 audio).
     */
    private Marker saveFileMarker(GoogleMap map, Activity add, int fileType) throws Exception {
        // The drawing, camera and audio paths all end on this form.
        loaded(add, R.id.drawingroutespinner);
        type(add, R.id.drawing_name, "F" + n);
        add.findViewById(R.id.savedrawing).performClick();
        Marker m = marker(map, "F" + n);
        // Tapping opens the View screen, whose intent carries the stored id.
        String id = tap(map, m).getIntent().getStringExtra("id");   // its folder row has that file type
        // For example a drawing with id 42 must have "#2#F<n>#1_42_" in its folder data.
        assertTrue(AppTestSupport.get("GetFolderData?orgId=1&locationMarkerId=" + id).contains("#" + fileType + "#F" + n + "#1_" + id + "_"));
        return m;
    }

    @Test
    public void addDrawingMarker() throws Exception {
        GoogleMap map = mapWithRoute();
        // Position 4 opens the drawing pad; saving the untouched sketch moves on to the form.
        Activity draw = longPress(map, new LatLng(11.03, 77.03), 4);
        draw.findViewById(R.id.save_btn).performClick();
        Marker m = saveFileMarker(map, next(), 2);
        assertEquals(new LatLng(11.03, 77.03), m.getPosition());
    }

    @Test
    public void addImageMarkerFromCamera() throws Exception {
        allow(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // each test has its own external storage, while the folder was set in an earlier one
        FragmentHome.dirImage = new File(Environment.getExternalStorageDirectory(), "PipelineMap/FolderImages");
        forgetFileProviderRoots();
        GoogleMap map = mapWithRoute();
        // Position 5 starts the camera at once, so the started intent is checked rather than a
        // screen.
        chooseKind(map, new LatLng(11.04, 77.03), 5);
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chooses where the photo goes; the last segment of that URI names the file under
        // dirImage.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(FragmentHome.dirImage, output.getLastPathSegment()).toPath(), png());   // the camera app writes the photo
        // Delivers the camera's OK to the main screen, which then opens the form.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        saveFileMarker(map, next(), 3);
    }

    @Test
    public void addAudioMarker() throws Exception {
        allow(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GoogleMap map = mapWithRoute();
        // Position 6 opens the audio recorder.
        Activity recorder = longPress(map, new LatLng(11.05, 77.03), 6);
        // The bytes are written at AudioRecording.savePath between start and stop, so the saved
        // marker has a file.
        recorder.findViewById(R.id.buttonstart).performClick();
        Files.write(new File(AudioRecording.savePath).toPath(), new byte[]{1, 2, 3, 4});   // what the microphone gave
        recorder.findViewById(R.id.buttonstop).performClick();
        saveFileMarker(map, next(), 4);
    }

    @Test
    public void viewImageMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        // Type 16 with folder file type 3, uploaded through the image endpoint.
        Marker m = fileMarker(map, 16, 3, "UploadFolderImage", png());
        Activity view = tap(map[0], m);
        // The image loads in the background; the wait ends once the view has a drawable.
        waitFor(() -> ((ImageView) view.findViewById(R.id.image_view)).getDrawable() != null);
        assertEquals("M" + n, textOf(view, R.id.image_nametxt));
    }

    @Test
    public void viewDrawingMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = fileMarker(map, 19, 2, "UploadFolderDrawing", png());
        Activity view = tap(map[0], m);
        waitFor(() -> ((ImageView) view.findViewById(R.id.drawing_view)).getDrawable() != null);
        assertEquals("M" + n, textOf(view, R.id.drawing_nametxt));
    }

    @Test
    public void playAudioMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = fileMarker(map, 18, 4, "UploadFolderAudio", new byte[]{1, 2, 3});
        // The played URL is the server's audio folder plus the unique file name in field 4 of the
        // folder row; this first tap serves only to learn the marker id.
        String url = LoginActivity.ip_image2 + "pfldaudio/" + AppTestSupport.get("GetFolderData?orgId=1&locationMarkerId="
                + tap(map[0], m).getIntent().getStringExtra("id")).split("#")[4];
        // Registers that URL with the media shadow as 3000 ms long with no preparation delay, so
        // playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity view = tap(map[0], m);
        // The pause button shows once playing; pausing must bring back the play button.
        waitFor(() -> view.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.pause_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.playbtn).getVisibility());
    }

    @Test
    public void redrawTheSketchOfADrawingMarker() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GoogleMap[] map = new GoogleMap[1];
        Marker m = fileMarker(map, 19, 2, "UploadFolderDrawing", png());
        Activity view = tap(map[0], m);
        // The folder data is kept from before the redraw for comparison.
        String id = view.getIntent().getStringExtra("id"), before = AppTestSupport.get("GetFolderData?orgId=1&locationMarkerId=" + id);
        waitFor(() -> view.findViewById(R.id.edit_drawingbtn).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.edit_drawingbtn).performClick();
        Activity draw = next();
        // Saving the unchanged sketch still stores a new file.
        draw.findViewById(R.id.save_btn).performClick();
        waitFor(draw::isFinishing);
        String after = AppTestSupport.get("GetFolderData?orgId=1&locationMarkerId=" + id);
        // Field 4, the unique file name, must differ afterwards, and "0" would mean no row.
        assertTrue(after, !after.equals("0") && !after.split("#")[4].equals(before.split("#")[4]));
    }

    @Test
    public void convertOldLocationMarkerToNote() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        // Type 15 is stored here; after conversion the row carries type 17.
        Marker m = locationMarker(map, 15);
        Activity view = tap(map[0], m);
        view.findViewById(R.id.editlocationbtn).performClick();
        Activity edit = next();
        waitFor(() -> textOf(edit, R.id.locationplace).equals("M" + n));
        Spinner kind = edit.findViewById(R.id.markerselector);
        kind.setSelection(4);   // Note
        idle();
        kind.setSelection(1);   // Location again: the loaded marker
        // Switching back must reload the stored name before the note form is chosen again.
        waitFor(() -> edit.findViewById(R.id.locationplace) != null && textOf(edit, R.id.locationplace).equals("M" + n));
        kind.setSelection(4);
        idle();
        // The note form replaces the location form and is filled and saved in its place.
        loaded(edit, R.id.multiroutespinner);
        type(edit, R.id.multi_name, "Note" + n);
        edit.findViewById(R.id.savemultibutton).performClick();
        waitFor(edit::isFinishing);
        // Resuming the View screen lets it react to the finished edit.
        resume(view);
        String stored = "GetLocationMarkersByRouteIds?orgId=1&routeIds=" + routeId;
        waitFor(() -> !AppTestSupport.get0(stored).contains("#M" + n + "#"));   // the old marker is gone
        // The single stored row is the note: new id, same route, type 17, the note's name, and the
        // old point 11.02, 77.02.
        assertTrue(AppTestSupport.get(stored), AppTestSupport.get(stored).matches("\\d+#" + routeId + "#17#Note" + n + "#.*#11.02#77.02"));
    }

    @Test
    public void viewLocationMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = locationMarker(map, 2);
        Activity view = tap(map[0], m);
        // The view shows the name and the description "first" that storedMarker set.
        assertEquals("M" + n + "#first", textOf(view, R.id.loc_nametxt) + "#" + textOf(view, R.id.loc_descriptionstxt));
    }

    @Test
    public void editLocationMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = locationMarker(map, 2);
        Activity view = tap(map[0], m);
        view.findViewById(R.id.editlocationbtn).performClick();
        Activity edit = next();
        waitFor(() -> textOf(edit, R.id.locationplace).equals("M" + n));
        loaded(edit, R.id.locationroutespinner);
        type(edit, R.id.locationplace, "Renamed" + n);
        edit.findViewById(R.id.savelocationbutton).performClick();
        // The renamed marker keeps the old point, and no marker keeps the old title.
        assertEquals(m.getPosition(), marker(map[0], "Renamed" + n).getPosition());
        assertNull(find(map[0], "M" + n));
    }

    @Test
    public void deleteLocationMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = locationMarker(map, 2);
        Activity view = tap(map[0], m);
        view.findViewById(R.id.deletelocationbtn).performClick();
        // yes() confirms the delete dialog; "0" is the server's reply when the route has no
        // markers.
        yes();
        waitFor(() -> find(map[0], "M" + n) == null);
        assertEquals("0", AppTestSupport.get("GetLocationMarkersByRouteIds?orgId=1&routeIds=" + routeId));
    }

    @Test
    public void deleteAudioMarkerWithItsFile() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = fileMarker(map, 18, 4, "UploadFolderAudio", new byte[]{1, 2, 3});
        Activity view = tap(map[0], m);
        waitFor(() -> !ViewAudioMarker.audioId.isEmpty());   // the screen has its folder data
        // The delete button here is the audio View screen's.
        view.findViewById(R.id.deletedrawingnbtn).performClick();
        yes();
        waitFor(() -> find(map[0], "M" + n) == null);
        assertEquals("0", AppTestSupport.get("GetLocationMarkersByRouteIds?orgId=1&routeIds=" + routeId));
    }

    @Test
    public void moveLocationMarker() throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        Marker m = locationMarker(map, 2);
        // Reposition makes the marker draggable; the drag is then simulated by moving it and
        // calling the drag-end listener.
        tap(map[0], m).findViewById(R.id.repos_loc_btn).performClick();
        waitFor(m::isDraggable);
        m.setPosition(new LatLng(11.03, 77.01));
        map[0].getOnMarkerDragListener().onMarkerDragEnd(m);
        // Confirms the move; the map then redraws, so the marker found by title becomes a new
        // object.
        yes();
        waitFor(() -> find(map[0], "M" + n) != m);
        // The stored row ends with the new latitude and longitude.
        assertTrue(AppTestSupport.get("GetLocationMarkersByRouteIds?orgId=1&routeIds=" + routeId).endsWith("#11.03#77.01"));
        assertEquals(new LatLng(11.03, 77.01), find(map[0], "M" + n).getPosition());
    }

    @Test
    public void resolveIncidentFromTheMap() throws Exception {
        routeId = route("Road " + n, 11.0, 77.0, 11.1, 77.1);
        // An attended incident at (11.05, 77.05) on the route, with a user, date and time.
        AppTestSupport.get("SetIncident?orgId=1&routeId=" + routeId + "&incidentName=Leak" + n + "&incidentStatus=Attended&userId=1"
                + "&incidentDate=01-01-2024&incidentTime=10:00%20AM&x=11.05&y=77.05");
        GoogleMap map = showRoutes(routeId, "Leak" + n);
        Marker before = marker(map, "Leak" + n);
        Activity view = tap(map, before);
        // Resolve opens the resolve form; after its save the map is redrawn, seen as a new marker
        // object under the same title.
        view.findViewById(R.id.resolvebtn).performClick();
        Activity resolve = next();
        loaded(resolve, R.id.assigned_user1);
        type(resolve, R.id.job_description1, "welded");
        resolve.findViewById(R.id.saveincidentbutton1).performClick();
        waitFor(() -> find(map, "Leak" + n) != null && find(map, "Leak" + n) != before);
        // Both the redrawn marker's View screen and the stored row show Resolved.
        assertEquals("Resolved", textOf(tap(map, find(map, "Leak" + n)), R.id.incstatustxt));
        assertTrue(AppTestSupport.get("GetIncidentsByRouteIds?orgId=1&routeIds=" + routeId).contains("#Resolved#"));
    }

    @Test
    public void freezeEndConnection() throws Exception {
        routeId = route("Road " + n, 11.0, 77.0, 11.1, 77.1);
        // A junction of jnType 0 on the route at (11.05, 77.05), whose View screen has the freeze
        // button.
        AppTestSupport.get("SetJunctions?orgId=1&jnName=Home" + n + "&jnType=0&location=L&routes=(" + routeId + ")&description=d&x=11.05&y=77.05");
        GoogleMap map = showRoutes(routeId, "Home" + n);
        Marker before = marker(map, "Home" + n);
        // Freezing redraws the junction, so the wait looks for a marker object other than the one
        // tapped.
        tap(map, before).findViewById(R.id.disable_jn_btn).performClick();
        waitFor(() -> find(map, "Home" + n) != null && find(map, "Home" + n) != before);
        // The stored row's last two fields both become 0.
        assertTrue(AppTestSupport.get("GetJunctionsByRouteIds?orgId=1&routeIds=" + routeId).endsWith("#0#0"));
        assertNotEquals(before, find(map, "Home" + n));
    }
}
