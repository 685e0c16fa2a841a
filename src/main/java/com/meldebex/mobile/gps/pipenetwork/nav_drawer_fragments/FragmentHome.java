/*
 * Shows pipeline routes and their markers on a Google map, fed by server replies, MainActivity.DB
 * and other screens. Public entry points wrap their work in whenReady, which runs it at once or
 * queues it for mapReady. mapReady resets the tables, sets the listeners, draws the current routes
 * unless a queued call picks the view, then runs the queue. Markers sit in one table keyed
 * "family/key" with an Item tag, so they can be replaced by the key screens send back. Route
 * geometry is cached by id; recording and shape editing write vertices to MainActivity.DB, then
 * open SavePathActivity.
 */
package com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.AddPatrolMarkerActivity;
import com.meldebex.mobile.gps.pipenetwork.AudioRecording;
import com.meldebex.mobile.gps.pipenetwork.CalculateDistance;
import com.meldebex.mobile.gps.pipenetwork.EditTextFilter;
import com.meldebex.mobile.gps.pipenetwork.FiberCalInputActivity;
import com.meldebex.mobile.gps.pipenetwork.FolderDrawingActivity2;
import com.meldebex.mobile.gps.pipenetwork.ImportKMZUtils;
import com.meldebex.mobile.gps.pipenetwork.LoginActivity;
import com.meldebex.mobile.gps.pipenetwork.MainActivity;
import com.meldebex.mobile.gps.pipenetwork.MeasureDataClass;
import com.meldebex.mobile.gps.pipenetwork.OneTimeSettings;
import com.meldebex.mobile.gps.pipenetwork.R;
import com.meldebex.mobile.gps.pipenetwork.RequestData;
import com.meldebex.mobile.gps.pipenetwork.SavePathActivity;
import com.meldebex.mobile.gps.pipenetwork.ViewAudioMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewDrawingActivity;
import com.meldebex.mobile.gps.pipenetwork.ViewEditRouteOptions;
import com.meldebex.mobile.gps.pipenetwork.ViewFibreTrackingMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewImageActivity;
import com.meldebex.mobile.gps.pipenetwork.ViewIncidentMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewInfoMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewJunctionActivity;
import com.meldebex.mobile.gps.pipenetwork.ViewLocationMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewLoopMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewNoteMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewPatchMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewPatrolMarker;
import com.meldebex.mobile.gps.pipenetwork.ViewWifiMarker;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.polylineAnimation.MapAnimator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The map screen (drawer position 1). It draws the routes of MainActivity.routeids_currently_in_map
 * with their markers, and whatever other screens send to the map; a marker tap opens its View
 * screen, a long press (or the add action) the form for a new marker there. It also moves markers,
 * records new routes, edits a route's shape, marks measured points and shows fibre traces. Other
 * screens reach it only through its static methods, so its state is static too; a call made while
 * the map is not ready waits for it.
 * <p>
 * Every marker carries an Item: its family, the key the other screens find it by (the
 * "markermapstring" they get, or the one they rebuild from the "description" array it gave them)
 * and the extras of the screen it opens. Families: route, loc (location, note, image, audio and
 * drawing markers), loop, patch, wifi, patrol, incident, junction, vertex (route edit), track and
 * calc (fibre tracking), measure, split, offline (location markers of the route being recorded,
 * kept in MainActivity.DB) and label (the text beside a route's or junction's marker).
 */
public class FragmentHome extends Fragment {

    /**
     * Folders under the external storage root; takePhoto writes camera images into dirImage.
     */
    public static File dirImage = new File(Environment.getExternalStorageDirectory(), "PipelineMap" + File.separator + "FolderImages");
    public static File dirAudio = new File(Environment.getExternalStorageDirectory(), "PipelineMap" + File.separator + "FolderAudio");
    /**
     * junctionUpdateInProgress is cleared after every junction reply and by viewMultipleJunctions;
     * while it is set, that reply does not move the camera. routeEditMode is true while vertices
     * are editable, and showRoutes clears it.
     */
    public static boolean junctionUpdateInProgress, routeEditMode;

    /**
     * CAMERA_REQUEST is matched in onActivityResult; PERMISSION_REQUEST is used for every
     * permission request made here.
     */
    static final int CAMERA_REQUEST = 31, PERMISSION_REQUEST = 32;
    /**
     * The live fragment; the static takePhoto starts the camera through it, so the result comes
     * back to this fragment's onActivityResult.
     */
    static FragmentHome fragment;
    static Activity activity;
    /**
     * Null until mapReady and again after onDestroyView; whenReady queues calls while it is null.
     */
    static GoogleMap map;
    static TextView infoTxt;
    /** Calls that came before the map was ready; viewPending: one of them decides what the map shows. */
    static final List<Runnable> pending = new ArrayList<>();
    static boolean viewPending;
    /** GetRouteDetails reply per route id (MainActivity.deleteCacheForRoute drops one). */
    static final Map<Integer, String> routeCache = new HashMap<>();
    /**
     * Ids drawn by showRoutes or drawRouteInViewMode; a route reply for an id not in this set is
     * cached but not drawn.
     */
    static final Set<Integer> shownRoutes = new HashSet<>();
    /**
     * The drawn line of each route, so a redraw can remove the old one and zoomToRoutes can
     * collect every shown point.
     */
    static final Map<Integer, Polyline> routeLines = new HashMap<>();
    /**
     * One animator per route id; this table is not cleared with the map, so a route keeps its
     * animator across redraws.
     */
    static final Map<Integer, MapAnimator> animators = new HashMap<>();
    /** family + "/" + key -> marker */
    static final Map<String, Marker> markers = new HashMap<>();
    /**
     * Number of GetRouteDetails requests still open: the second loading pop-up appears when it
     * leaves 0 and is dismissed when it returns to 0.
     */
    static int routesLoading;

    /**
     * The marker currently made draggable for a move, or null; while it is set, a long press does
     * nothing and tapping it opens no screen. reposFrom is its place before the drag, restored on
     * cancel or failure.
     */
    static Marker reposMarker;
    static LatLng reposFrom;

    /**
     * The route being edited: its id, organisation and cable count (field 17), from which
     * ViewEditRouteOptions gets containsCables.
     */
    static int editRouteId, editOrgId, editCables;
    /**
     * Vertex i of the edited route has the marker key "i"; dragging that marker replaces element
     * i.
     */
    static List<LatLng> editPoints = new ArrayList<>();
    static Polyline editLine;
    /**
     * The route info marker's description, passed on to SavePathActivity as markerDescription.
     */
    static String[] editDescription;

    /**
     * -1 when no measurement is waiting; measure resets it, so a later reply for the same route
     * does not place the mark again.
     */
    static int measureRouteId = -1, measureCableId;
    static double measureKm, measureLoopKm;

    /**
     * True from startRecording to stopRecording; recorded holds the accepted points in order, and
     * recordListener is kept so stopRecording can unregister it.
     */
    static boolean recording;
    static int recordRouteId;
    static final List<LatLng> recorded = new ArrayList<>();
    static Polyline recordLine;
    static LocationListener recordListener;

    /**
     * A MapView needs the host's lifecycle calls passed on, which onCreateView, onResume, onPause,
     * onDestroyView and onLowMemory do.
     */
    MapView mapView;
    /**
     * Kept between takePhoto and onActivityResult, which builds the new image marker from them.
     */
    static File photoFile;
    static LatLng photoPoint;

    /** What a marker stands for: family, key, record it was made from and the extras of the screen it opens. */
    static class Item {
        /**
         * key must be unique within its family; id is sent as the "id" extra, record keeps the
         * reply text so a move can rewrite its coordinates, and markerString is sent as
         * "markermapstring".
         */
        String family, key, id, title, record, markerString;
        String[] description;
        LatLng position;
        Class<?> screen;
        int x, y;   // indexes of latitude and longitude in the record
        /**
         * Defaults taken when an Item is made; route, incident and junction records replace them
         * with the values from their own fields.
         */
        int orgId = MainActivity.orgId;
        String orgName = LoginActivity.orgName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        fragment = this;
        activity = getActivity();
        // Without this, the options-menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
        infoTxt = view.findViewById(R.id.map_info_txt);
        mapView = view.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        // Until the new map arrives, every whenReady call is queued.
        map = null;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapReady(googleMap);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        map = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private static void mapReady(GoogleMap googleMap) {
        // Without an activity nothing can be drawn; the map stays null and calls keep queueing.
        if (activity == null) {
            return;
        }
        map = googleMap;
        // The tables may still hold shapes of an earlier GoogleMap; they are emptied so no key
        // points at a dead marker.
        markers.clear();
        routeLines.clear();
        shownRoutes.clear();
        recordLine = null;
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                chooseMarkerType(point);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return markerClicked(marker);
            }
        });
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            public void onMarkerDragStart(Marker marker) {
            }

            public void onMarkerDrag(Marker marker) {
            }

            public void onMarkerDragEnd(Marker marker) {
                markerMoved(marker);
            }
        });
        // The queue is copied and emptied before running, so a call that queues again lands in a
        // new list rather than the one being iterated.
        List<Runnable> calls = new ArrayList<>(pending);
        pending.clear();
        // When a queued call decides what the map shows, the default routes are not drawn first,
        // since that call would clear them anyway.
        if (!viewPending) {
            showRoutes(MainActivity.routeids_currently_in_map);
        }
        viewPending = false;
        for (Runnable call : calls) {
            call.run();
        }
        // The storage line is fetched once for each new map.
        fileSizeRemaining();
    }

    /**
     * Runs now when the map is ready, else once it is (a map of an earlier MainActivity is not).
     * view: the call decides what the map shows.
     */
    static void whenReady(boolean view, Runnable call) {
        // Comparing activities catches a map left from an earlier MainActivity: after a recreate,
        // calls queue until the new fragment's mapReady.
        if (map != null && activity == MainActivity.activity) {
            call.run();
        } else {
            pending.add(call);
            // Once any queued call decides the view, viewPending stays true until mapReady clears
            // it.
            viewPending |= view;
        }
    }

    // ---------------- requests ----------------

    static void request(String endpoint, String direction, String tag) {
        // Only spaces are escaped here; callers encode the other parts, such as the user name
        // through Uri.encode.
        String url = (MainActivity.ip + endpoint).replaceAll(" ", "%20");
        Log.d("api_req", url);
        new RequestData(activity).execute(url, direction, tag);
    }

    static void volley(String endpoint, Response.Listener<String> listener) {
        String url = (MainActivity.ip + endpoint).replaceAll(" ", "%20");
        Log.d("api_req", url);
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error reaches the same listener as "", so each listener treats
                        // it like an empty reply.
                        listener.onResponse("");
                    }
                }), "api_req");
    }

    /** Distance in km between two points (CalculateDistance). */
    static double distanceKm(LatLng a, LatLng b) {
        return new CalculateDistance().getDistancebwPoints(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    static void toast(int text) {
        Toast.makeText(activity, activity.getResources().getString(text), Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty reply (which is also how network errors arrive) and "0" both count as failure.
     */
    static boolean failed(String reply) {
        return reply.isEmpty() || reply.equals("0");
    }

    // ---------------- routes ----------------

    public static void viewMultipleRoutes(String routeIds) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                showRoutes(routeIds);
            }
        });
    }

    /** The routes of the chosen cables (cable health index). */
    public static void viewMultipleRoutesByCableIds(String routeIds, String cableIds) {
        viewMultipleRoutes(routeIds);
    }

    public static void reloadRoutes(String routeIds) {
        viewMultipleRoutes(routeIds);
    }

    public static void deleteCacheForRoute(int routeId) {
        routeCache.remove(routeId);
    }

    /** Clears the map and draws these routes (from the cache or the server) with every marker on them. */
    static void showRoutes(String routeIds) {
        clearMap();
        routeEditMode = false;
        activity.invalidateOptionsMenu();
        List<String> ids = new ArrayList<>();
        // String.valueOf turns a null list into "null", which has no digits and is skipped; " 12,
        // x,7" gives ids 12 and 7.
        for (String id : String.valueOf(routeIds).split(",")) {
            if (!id.trim().matches("[0-9]+")) {
                continue;
            }
            ids.add(id.trim());
            // shownRoutes is a set, so "5,5" draws route 5 once, while the request query still
            // carries both ids.
            shownRoutes.add(Integer.parseInt(id.trim()));
        }
        // With no valid id the map stays cleared and no marker requests are sent.
        if (ids.isEmpty()) {
            return;
        }
        // Cached routes are drawn at once; the others are drawn when multipleRoutesResponse
        // receives them.
        for (int id : shownRoutes) {
            if (routeCache.containsKey(id)) {
                drawRoute(routeCache.get(id));
            } else {
                requestRoute(id);
            }
        }
        // One request per marker family covers every valid id, so each family's markers for all
        // shown routes arrive in a single reply.
        String query = "?orgId=" + MainActivity.orgId + "&routeIds=" + String.join(",", ids);
        request("GetIncidentsByRouteIds" + query, "receive", "allIncidentsByRoutes");
        request("GetJunctionsByRouteIds" + query, "receive", "allJunctionsByRoutes");
        request("GetLocationMarkersByRouteIds" + query, "receive", "allLocationMarkers");
        request("GetLoopsByRouteIds" + query, "receive", "allLoopMarkers");
        request("GetPatchesByRouteIds" + query, "receive", "allPatchMarkers");
        // Wi-Fi markers come through Volley, and their reply is added right here rather than
        // through a response method.
        volley("GetWiFiMarkersByRouteIds" + query, new Response.Listener<String>() {
            @Override
            public void onResponse(String reply) {
                whenReady(false, new Runnable() {
                    @Override
                    public void run() {
                        addAll("wifi", reply, false);
                    }
                });
            }
        });
    }

    static void requestRoute(int routeId) {
        // The post-increment shows the pop-up only for the first open request; later requests just
        // raise the count.
        if (routesLoading++ == 0) {
            MainActivity.loadingPopup.showLoadingPopUp2(activity);
        }
        request("GetRouteDetails?orgId=" + MainActivity.orgId + "&routeId=" + routeId + "&loginId=" + Uri.encode(LoginActivity.userName),
                "receive", "multipleRoutes");
    }

    /** A GetRouteDetails reply: one record per vertex, joined by "&#&" (layout in SavePathActivity.routeEditResponse). */
    public static void multipleRoutesResponse(String reply) {
        // Every reply lowers the count, failed or not; the clamp at 0 keeps a reply that no
        // request here counted from driving it negative.
        if (--routesLoading <= 0) {
            routesLoading = 0;
            MainActivity.loadingPopup.dismissLoadingPopup2();
            MainActivity.loadingPopup.dismissLoadingPopup();
        }
        // A reply of "2" is also treated as failure here.
        if (failed(reply) || reply.equals("2") || activity == null) {
            if (activity != null) {
                toast(R.string.unable_to_load);
            }
            return;
        }
        // The route id is field 11 of the first vertex record; split with -1 keeps empty fields,
        // so the indexes do not shift.
        int id = Integer.parseInt(reply.split("&#&")[0].split("#", -1)[11]);
        // Cached even before the map is ready, so a later showRoutes finds it without a request.
        routeCache.put(id, reply);
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                // A reply for the route being edited builds the vertex markers instead of the
                // normal drawing.
                if (routeEditMode && id == editRouteId) {
                    startEdit(reply);
                } else if (shownRoutes.contains(id)) {
                    drawRoute(reply);
                }
                // A waiting measurement needed this route's geometry, and it has now arrived.
                if (id == measureRouteId) {
                    measure();
                }
            }
        });
    }

    /** Draws one route of the routes-in-view-mode reply (ShowRoutesUnderCluster, MainActivity.routeDetailsResponse) and zooms to it. */
    public static void drawRouteInViewMode(String routeDetailsReply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                int id = Integer.parseInt(routeDetailsReply.split("&#&")[0].split("#", -1)[11]);
                routeCache.put(id, routeDetailsReply);
                shownRoutes.add(id);
                drawRoute(routeDetailsReply);
                zoomTo(points(routeDetailsReply));
            }
        });
    }

    static List<LatLng> points(String routeDetails) {
        List<LatLng> points = new ArrayList<>();
        for (String record : routeDetails.split("&#&")) {
            String[] f = record.split("#", -1);
            // Latitude is field 4 and longitude field 5; a record missing either is skipped, and
            // text that is not a number reads as 0.
            if (f.length > 5 && !f[4].isEmpty() && !f[5].isEmpty()) {
                points.add(new LatLng(num(f[4]), num(f[5])));
            }
        }
        return points;
    }

    /** The route's line (outer colour, width from the diameter), its flow animation and its info marker. */
    static void drawRoute(String routeDetails) {
        String[] f = routeDetails.split("&#&")[0].split("#", -1);
        int id = Integer.parseInt(f[11]);
        List<LatLng> points = points(routeDetails);
        // The old line goes first, so redrawing a route never leaves two lines on the map.
        Polyline old = routeLines.remove(id);
        if (old != null) {
            old.remove();
        }
        // A route without vertices gets neither a line nor an info marker, but its old line has
        // already been removed.
        if (points.isEmpty()) {
            return;
        }
        int colour = colour(f[0]);
        // Width is field 1 divided by 5, kept between 4 and 16: 50 gives 10, 110 gives 16, 10
        // gives 4.
        int width = (int) Math.max(4, Math.min(16, num(f[1]) / 5));
        PolylineOptions line = new PolylineOptions().color(colour).width(width);
        for (LatLng point : points) {
            line.add(point);
        }
        routeLines.put(id, map.addPolyline(line));
        int flow = (int) num(f[18]);
        // Only flow values 1 and 2 animate, and only with at least two points and the flowing
        // effect turned on.
        if ((flow == 1 || flow == 2) && OneTimeSettings.isFlowingEffectActivated && points.size() > 1) {
            // one animator per route: a new animation of the route stops its last one
            if (!animators.containsKey(id)) {
                animators.put(id, new MapAnimator().getInstance());
            }
            animators.get(id).animateRoute(map, new ArrayList<>(points), colour, Color.WHITE, flow, width);
        }
        // Each arriving route re-zooms to every drawn route, so the view widens as the replies
        // come in.
        put(routeItem(f, points), R.drawable.orphanroutes);
        zoomToRoutes();
    }

    /** The info marker of a route: ViewInfoMarker's extras (description: id, name, code, remarks, km, cables, MSO, start). */
    static Item routeItem(String[] f, List<LatLng> points) {
        Item item = new Item();
        item.family = "route";
        item.key = item.id = f[11];
        item.title = f[12];
        // The marker sits on the middle vertex: 5 points give index 2, and 4 points also give
        // index 2.
        item.position = points.get(points.size() / 2);
        item.description = new String[]{f[11], f[12], f[14], f[15], f[10],
                f[17] + " " + activity.getResources().getString(R.string.cables), f[3], points.get(0).latitude + "," + points.get(0).longitude};
        item.markerString = f[11];
        // num turns an organisation field that is not a number into 0.
        item.orgId = (int) num(f[16]);
        item.screen = ViewInfoMarker.class;
        return item;
    }

    /**
     * Colour of a name of R.array.colors, through the fibre colour of the same name in English (the
     * colour names are data; fiber_colors_text is shown in the app's language).
     */
    static int colour(String name) {
        // A copy of the configuration, so the app's own resources keep their locale.
        Configuration english = new Configuration(activity.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        String[] names = activity.createConfigurationContext(english).getResources().getStringArray(R.array.fiber_colors_text);
        int[] colours = activity.getResources().getIntArray(R.array.fiber_colors_array);
        // Matching is case-insensitive and stops at the shorter array; a name that matches nothing
        // draws blue.
        for (int i = 0; i < names.length && i < colours.length; i++) {
            if (names[i].equalsIgnoreCase(name.trim())) {
                return colours[i];
            }
        }
        return Color.BLUE;
    }

    static void zoomToRoutes() {
        List<LatLng> all = new ArrayList<>();
        for (Polyline line : routeLines.values()) {
            all.addAll(line.getPoints());
        }
        zoomTo(all);
    }

    static void zoomTo(List<LatLng> points) {
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng point : points) {
            bounds.include(point);
        }
        LatLngBounds box = bounds.build();
        // All points equal give a box of zero size, which has no fitting zoom, so a fixed zoom is
        // used.
        if (box.southwest.equals(box.northeast)) {
            // one point: the marker zoom of the general settings
            int zoom = activity.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getInt("markerZoom", 10);
            // Zoom 10 when the general settings never stored markerZoom.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(box.southwest, zoom));
        } else {
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            // Passing the screen size lets the bounds update work before the map view is laid out;
            // padding is 1/8 of the width, e.g. 135 px at 1080.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(box, screen.widthPixels, screen.heightPixels, screen.widthPixels / 8));
        }
    }

    /** A route was deleted (ViewInfoMarker): it leaves the map and routeids_currently_in_map. */
    public static void updateInfoMarker(String routeId, String status, String a, String b, boolean flag) {
        // A route id that is not a number reads as 0.
        routeCache.remove((int) num(routeId));
        // remove(Object) drops the first exactly equal entry: removing "5" from "3,5,7" leaves
        // "3,7".
        List<String> ids = new ArrayList<>(Arrays.asList(MainActivity.routeids_currently_in_map.split(",")));
        ids.remove(routeId);
        MainActivity.routeids_currently_in_map = String.join(",", ids);
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                showRoutes(MainActivity.routeids_currently_in_map);
            }
        });
    }

    /** The one named path of the "path" reply: name&@&#RRGGBB&@&width&@&lat@&@lng&@&... */
    public static void receivePathCoords(String path) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                // Example: "Main&@&#FF0000&@&5&@&6.9@&@79.8" gives colour #FF0000, width 5 and one
                // point; Color.parseColor throws on a colour it cannot read.
                String[] f = path.split("&@&");
                PolylineOptions line = new PolylineOptions().color(Color.parseColor(f[1])).width((float) num(f[2]));
                List<LatLng> points = new ArrayList<>();
                // Points start at field 3, after name, colour and width.
                for (int i = 3; i < f.length; i++) {
                    String[] v = f[i].split("@&@");
                    points.add(new LatLng(num(v[0]), num(v[1])));
                    line.add(points.get(points.size() - 1));
                }
                map.addPolyline(line);
                zoomTo(points);
            }
        });
    }

    // ---------------- markers ----------------

    /** Clears the map; a route being recorded stays drawn, with its location markers. */
    static void clearMap() {
        // map.clear removes every shape, so the tables are emptied and the shape fields set to
        // null, making later code draw new shapes instead of reusing removed ones.
        map.clear();
        markers.clear();
        routeLines.clear();
        shownRoutes.clear();
        reposMarker = null;
        editLine = null;
        recordLine = null;
        // A recording survives the clear: its line and location markers are drawn again at once.
        if (recording && !recorded.isEmpty()) {
            drawRecording();
        }
        if (recording) {
            drawOfflineMarkers();
        }
    }

    static void put(Item item, int icon) {
        // Replacing by key means adding a record that is already shown updates its marker instead
        // of duplicating it.
        remove(item.family, item.key);
        // Icon 0 selects the default red pin.
        Marker marker = map.addMarker(new MarkerOptions().position(item.position).title(item.title)
                .icon(icon == 0 ? BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED) : BitmapDescriptorFactory.fromResource(icon)));
        marker.setTag(item);
        markers.put(item.family + "/" + item.key, marker);
        label(item);
    }

    static void remove(String family, String key) {
        Marker marker = markers.remove(family + "/" + key);
        if (marker != null) {
            marker.remove();
        }
        // A label is stored under "label/" plus its owner's table key, so it goes with its owner.
        Marker label = markers.remove("label/" + family + "/" + key);
        if (label != null) {
            label.remove();
        }
    }

    /**
     * The general settings' text beside a route's info marker (isAddInfoTextMarker) or a junction
     * marker (isAddJnTextMarker): a marker at the same place whose icon is the text, right of the point.
     */
    static void label(Item item) {
        SharedPreferences prefs = activity.getSharedPreferences("saveddata", Context.MODE_PRIVATE);
        // && binds tighter than ||: route markers are labelled unless turned off, junction markers
        // only when turned on.
        if (!(item.family.equals("route") && prefs.getBoolean("isAddInfoTextMarker", true)
                || item.family.equals("junction") && prefs.getBoolean("isAddJnTextMarker", false))) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * activity.getResources().getDisplayMetrics().density);
        // Text width plus 8 px by 1.4 times the text size: at density 2 the size is 28 px and the
        // height 39 px.
        int width = (int) paint.measureText(item.title) + 8, height = (int) (paint.getTextSize() * 1.4f);
        // twice as wide as the text, the text in the right half: the bottom centre sits on the point
        Bitmap text = Bitmap.createBitmap(2 * width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(text);
        paint.setColor(0xC0FFFFFF);
        // The left half stays transparent; the right half gets a white background with alpha 0xC0,
        // about 75 % opaque.
        canvas.drawRect(width, 0, 2 * width, height, paint);
        paint.setColor(Color.BLACK);
        // The baseline sits one text size below the top, leaving 0.4 of the size below it.
        canvas.drawText(item.title, width + 4, paint.getTextSize(), paint);
        Item label = new Item();
        label.family = "label";
        label.key = item.family + "/" + item.key;
        label.title = item.title;
        label.position = item.position;
        // The label has no screen, so tapping it opens nothing.
        Marker marker = map.addMarker(new MarkerOptions().position(item.position).contentDescription(item.title)
                .icon(BitmapDescriptorFactory.fromBitmap(text)));
        marker.setTag(label);
        markers.put("label/" + label.key, marker);
    }

    static void removeFamily(String family) {
        // Iterating a copy of the keys lets entries be removed from the table during the loop.
        for (String key : new ArrayList<>(markers.keySet())) {
            if (key.startsWith(family + "/")) {
                markers.remove(key).remove();
            }
        }
    }

    /** Adds (or replaces) the marker of one record of a family (layouts in the comments). */
    static Item add(String family, String record) {
        // -1 keeps trailing empty fields, so every index below stays valid for records that end in
        // empty fields.
        String[] f = record.split("#", -1);
        Item item = new Item();
        item.family = family;
        item.record = record;
        item.id = f[0];
        // Coordinates are fields 6 and 7 unless a family sets other indexes.
        item.x = 6;
        item.y = 7;
        int icon;
        switch (family) {
            case "loc": {   // id#routeId#type#name#description#lat#lng; the screens rebuild the key as d0#d3#d4#d1#d2
                item.x = 5;
                item.y = 6;
                item.title = f[3];
                item.description = new String[]{f[0], f[3], f[4], f[5], f[6]};
                item.key = f[0] + "#" + f[5] + "#" + f[6] + "#" + f[3] + "#" + f[4];
                int type = (int) num(f[2]);
                // Types 16 to 19 open the image, note, audio and drawing screens; any other type
                // opens the location screen.
                item.screen = type == 16 ? ViewImageActivity.class : type == 17 ? ViewNoteMarker.class : type == 18 ? ViewAudioMarker.class
                        : type == 19 ? ViewDrawingActivity.class : ViewLocationMarker.class;
                icon = type == 16 ? R.drawable.image_icon : type == 17 ? R.drawable.noteicon : type == 18 ? R.drawable.audioicon
                        : type == 19 ? R.drawable.drawing_icon : R.drawable.flagmarker;
                break;
            }
            case "loop":   // loopId#orgId#cableId#routeId#metres#description#lat#lng[#cableCode]
                item.title = activity.getResources().getString(R.string.cable_loop);
                // Field 8 (the cable code) is used when present, else the cable id; index 7 always
                // holds the cable id, which measure compares.
                item.description = new String[]{f[0], f[4], f.length > 8 ? f[8] : f[2], f[3], f[5], f[6], f[7], f[2]};
                icon = R.drawable.cableloop;
                item.screen = ViewLoopMarker.class;
                break;
            case "patch":   // id#routeId#cableId#cableCode#fibreFlags#description#lat#lng
                item.title = activity.getResources().getString(R.string.patch);
                item.description = new String[]{f[0], f[3], f[5], f[4], f[6], f[7], f[1]};
                icon = R.drawable.patchmarker;
                item.screen = ViewPatchMarker.class;
                break;
            case "wifi":   // id#name#range#description#routeName#routeId#lat#lng
                item.title = f[1];
                // copyOf keeps fields 0 to 7, so the key becomes those eight fields joined by "#".
                item.description = Arrays.copyOf(f, 8);
                icon = R.drawable.wifimarkerwhite;
                item.screen = ViewWifiMarker.class;
                break;
            case "patrol": {   // id#remarks#severity#routeId#userId#orgId#lat#lng#date#time[#routeName]
                String routeName = f.length > 10 ? f[10] : "";
                item.title = activity.getResources().getString(R.string.patrol);
                // Route name, remarks, severity, route id, user id and "date time"; the route name
                // is empty when field 10 is absent.
                item.description = new String[]{f[0], routeName, f[1], f[2], f[3], f[4], f[8] + " " + f[9]};
                item.key = f[0];
                // read back by AddPatrolMarkerActivity.loadDataForEdit: 0 id, 2 remarks, 3 severity, 5 user, 6 date, 7 time
                item.markerString = f[0] + "#" + f[3] + "#" + f[1] + "#" + f[2] + "#" + routeName + "#" + f[4] + "#" + f[8] + "#" + f[9];
                icon = R.drawable.patrolmarker1;
                item.screen = ViewPatrolMarker.class;
                break;
            }
            case "incident":   // list layout of GetAllIncidentsByOrgId (21 fields)
                item.x = 10;
                item.y = 11;
                item.title = f[4];
                // The last description entry joins fields 16 and 17, trimmed, so it is a single
                // word when one of them is empty.
                item.description = new String[]{f[0], f[4], f[5], f[6], f[12], f[7] + " " + f[8], f[13], f[9], f[14], f[15],
                        (f[16] + " " + f[17]).trim(), f[18]};
                item.key = f[0];
                // Incidents carry their own organisation id and name, in fields 19 and 20.
                item.orgId = (int) num(f[19]);
                item.orgName = f[20];
                // Status "Resolved", in any letter case, gets the resolved icon.
                icon = f[6].equalsIgnoreCase("Resolved") ? R.drawable.resolvedmarker : R.drawable.incidentmarker;
                item.screen = ViewIncidentMarker.class;
                break;
            case "junction": {   // id#name#type#description#location#routeIds#lat#lng#orgId#orgName#active#purpose
                int type = (int) num(f[2]);
                String[] types = activity.getResources().getStringArray(R.array.junctiontype);
                item.title = f[1];
                // The type is kept inside the name array: a type past the end shows the last name,
                // a negative type the first.
                item.description = new String[]{f[0], f[4], types[Math.max(0, Math.min(type, types.length - 1))], f[5].replace(",", ", "), f[3],
                        f[1], f[5], f[6], f[7], f[10], f[2]};
                item.key = f[0];
                item.orgId = (int) num(f[8]);
                item.orgName = f[9];
                // Types 1 to 3 have fixed icons; other types are chosen by the active field: "0",
                // "2" or anything else.
                icon = type == 1 ? R.drawable.ic_filter_jnbox_36dp : type == 2 ? R.drawable.ic_filter_jnboxlarge_36dp
                        : type == 3 ? R.drawable.ic_filter_ctrlrm_36dp : f[10].equals("0") ? R.drawable.ic_filter_endcon0
                        : f[10].equals("2") ? R.drawable.ic_filter_dis_36dp : R.drawable.ic_filter_endcon1;
                item.screen = ViewJunctionActivity.class;
                break;
            }
            default:
                throw new IllegalArgumentException(family);
        }
        // Families with no explicit key (loop, patch, wifi) are keyed by their description joined
        // with "#".
        if (item.key == null) {
            item.key = String.join("#", item.description);
        }
        if (item.markerString == null) {
            item.markerString = item.key;
        }
        // parseDouble (not num) throws on bad coordinates, so addAll skips such a record instead
        // of placing it at 0,0.
        item.position = new LatLng(Double.parseDouble(f[item.x]), Double.parseDouble(f[item.y]));
        put(item, icon);
        return item;
    }

    /** Adds the records of a list reply ("&&"); zoom: then shows them all. */
    static void addAll(String family, String reply, boolean zoom) {
        // "" or "0" adds nothing and leaves the camera alone.
        if (failed(reply)) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        for (String record : reply.split("&&")) {
            try {
                points.add(add(family, record).position);
            } catch (RuntimeException e) {
                Log.e("FragmentHome", family + " record not shown: " + record, e);
            }
        }
        if (zoom) {
            zoomTo(points);
        }
    }

    static boolean markerClicked(Marker marker) {
        Item item = (Item) marker.getTag();
        // Offline markers open a dialog before the check for a screen, since they have none.
        if (item != null && item.family.equals("offline")) {
            return offlineMarkerClicked(item);
        }
        // Returning false leaves the tap to the map's default handling, which shows the title and
        // centres the marker.
        if (item == null || item.screen == null || marker == reposMarker) {
            return false;
        }
        // Every View screen gets these extras; the family-specific ones follow.
        Intent intent = new Intent(activity, item.screen)
                .putExtra("title", item.title)
                .putExtra("description", item.description)
                .putExtra("id", item.id)
                .putExtra("latitude", item.position.latitude)
                .putExtra("longitude", item.position.longitude)
                .putExtra("markermapstring", item.markerString)
                .putExtra("orgId", item.orgId)
                .putExtra("orgName", item.orgName);
        if (item.family.equals("vertex")) {
            // The vertex's index in editPoints, and whether the edited route has cables.
            intent.putExtra("index", Integer.parseInt(item.id)).putExtra("containsCables", editCables > 0);
        }
        if (item.family.equals("track") || item.family.equals("calc")) {
            intent.putExtra("markerData", item.markerString);
        }
        activity.startActivity(intent);
        return true;
    }

    public static void locationMarkerResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("loc", reply, false);
            }
        });
    }

    public static void addNoteMarkerResponse(String reply) {
        locationMarkerResponse(reply);
    }

    public static void addImageMarkerResponse(String reply) {
        locationMarkerResponse(reply);
    }

    public static void addDrawingMarkerResponse(String reply) {
        locationMarkerResponse(reply);
    }

    public static void addAudioMarkerResponse(String reply) {
        locationMarkerResponse(reply);
    }

    public static void loopMarkerResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("loop", reply, false);
            }
        });
    }

    public static void patchMarkerResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("patch", reply, false);
            }
        });
    }

    public static void addPatrolMarkerResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("patrol", reply, false);
            }
        });
    }

    public static void allIncidentsByRoutesResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("incident", reply, false);
            }
        });
    }

    public static void allJunctionsByRoutesResponse(String reply) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("junction", reply, false);
            }
        });
    }

    /** Removes the marker with that key; readd: adds the one of the reply (an edit). */
    static void update(String family, String key, String reply, boolean readd) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                // The old marker goes first, so an edit that changes the key leaves no stale
                // marker behind.
                remove(family, key);
                if (readd) {
                    addAll(family, reply, false);
                }
            }
        });
    }

    public static void updateLocationMarker(String key, String reply, boolean readd) {
        update("loc", key, reply, readd);
    }

    public static void updateNoteMarker(String key, String reply, boolean readd) {
        update("loc", key, reply, readd);
    }

    public static void updateImageMarker(String key, String reply, boolean readd) {
        update("loc", key, reply, readd);
    }

    public static void updateDrawingMarker(String key, String reply, boolean readd) {
        update("loc", key, reply, readd);
    }

    public static void updateAudioMarker(String key, String reply, boolean readd) {
        update("loc", key, reply, readd);
    }

    public static void updateLoopMarker(String key, String reply, boolean readd) {
        update("loop", key, reply, readd);
    }

    public static void updatePatchMarker(String key, String reply, boolean readd) {
        update("patch", key, reply, readd);
    }

    /** A new Wi-Fi marker comes with the key "" (no add handler exists for it). */
    public static void updateWifiMarker(String key, String reply, boolean readd) {
        update("wifi", key, reply, readd);
    }

    /**
     * The patrol key is its markermapstring (edit) or the five fields ViewPatrolMarker joins
     * (delete): both start with the id. The edit reply starts with UpdatePatrol's "1", not the id.
     */
    public static void updatePatrolMarker(String key, String reply, boolean readd) {
        // The id is the first field of either key form: "42#7#..." gives "42".
        String id = key.split("#")[0];
        // The reply's first field is replaced by the id: "1#7#text..." becomes "42#7#text...", so
        // add keys it under 42; a failed reply goes through unchanged and adds nothing.
        update("patrol", id, failed(reply) || !reply.contains("#") ? reply : id + reply.substring(reply.indexOf('#')), readd);
    }

    public static void updateIncidentMarker(String markermapstring) {
        update("incident", markermapstring, "", false);
    }

    /** The argument is "id" or "id#location#type#...". */
    public static void updateJunctionMarker(String idOrRecord) {
        update("junction", idOrRecord.split("#")[0], "", false);
    }

    public static void viewMultipleIncidents(String incidentIds) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                clearMap();
                requestMultipleIncidents(incidentIds);
            }
        });
    }

    public static void requestMultipleIncidents(String incidentIds) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                request("GetIncidentsByIncidentIds?orgId=" + MainActivity.orgId + "&incidentIds=" + incidentIds,
                        "receive", "multipleIncidents");
            }
        });
    }

    public static void multipleIncidentsResponse(String reply) {
        // An empty reply shows the toast, and addAll then ignores it.
        if (reply.isEmpty()) {
            toast(R.string.unable_to_load);
        }
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                addAll("incident", reply, true);
            }
        });
    }

    public static void viewMultipleJunctions(String junctionIds) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                clearMap();
                junctionUpdateInProgress = false;
                requestMultipleJunctions(junctionIds);
            }
        });
    }

    public static void requestMultipleJunctions(String junctionIds) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                request("GetJunctionsByJnIds?orgId=" + MainActivity.orgId + "&jnIds=" + junctionIds,
                        "receive", "multipleJunctions");
            }
        });
    }

    /** A new junction (junctionUpdateInProgress) is added to what is shown without moving the camera. */
    public static void multipleJunctionsResponse(String reply) {
        if (reply.isEmpty()) {
            toast(R.string.unable_to_load);
        }
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                // Adding a new junction keeps the camera still; the flag is cleared after each
                // reply.
                addAll("junction", reply, !junctionUpdateInProgress);
                junctionUpdateInProgress = false;
            }
        });
    }

    public static void viewMultiplePatrols(String patrolMarkerIds) {
        showPatrols("GetPatrolByIds?orgId=" + MainActivity.orgId + "&ids=" + patrolMarkerIds);
    }

    public static void viewMultiplePatrols(String userIds, String dates, String severity) {
        showPatrols("GetPatrol?orgId=" + MainActivity.orgId + "&userId=" + userIds + "&severity=" + severity + "&rDate=" + dates);
    }

    static void showPatrols(String endpoint) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                clearMap();
                volley(endpoint, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String reply) {
                        whenReady(false, new Runnable() {
                            @Override
                            public void run() {
                                if (reply.isEmpty()) {
                                    toast(R.string.unable_to_load);
                                }
                                addAll("patrol", reply, true);
                            }
                        });
                    }
                });
            }
        });
    }

    // ---------------- new markers ----------------

    /**
     * Long press: the kinds of marker (R.array.markertype without its first entry) and a patrol
     * marker; while a route is recorded, a location marker of that route.
     */
    static void chooseMarkerType(LatLng point) {
        if (routeEditMode || reposMarker != null) {
            return;
        }
        if (recording) {
            addOfflineMarker(point);
            return;
        }
        String[] types = activity.getResources().getStringArray(R.array.markertype);
        // copyOfRange past the end pads one null slot, which gets the patrol label: 8 types give
        // items 1..7 plus patrol.
        String[] items = Arrays.copyOfRange(types, 1, types.length + 1);
        items[items.length - 1] = activity.getResources().getString(R.string.patrol);
        new AlertDialog.Builder(activity).setTitle(R.string.select_item)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which + 1 is the index in markertype; the last item gives types.length,
                        // the patrol value.
                        addMarker(point, which + 1, types.length);
                    }
                }).show();
    }

    static void addMarker(LatLng point, int type, int patrol) {
        // Type 5 opens the drawing screen, 6 the camera and 7 audio recording; other types open
        // AddMarkerActivity.
        if (type == patrol) {
            activity.startActivity(new Intent(activity, AddPatrolMarkerActivity.class)
                    .putExtra("lat", point.latitude).putExtra("lng", point.longitude)
                    .putExtra("routeIdsInMap", MainActivity.routeids_currently_in_map)
                    .putExtra("suggestedRouteId", nearestRoute(point))
                    .putExtra("isEditMode", false).putExtra("isMapVisible", true));
        } else if (type == 6) {
            takePhoto(point);
        } else {
            activity.startActivity(newMarker(type == 5 ? FolderDrawingActivity2.class : type == 7 ? AudioRecording.class
                    : AddMarkerActivity.class, point, type));
        }
    }

    /** The extras AddMarkerActivity reads for a new marker (FolderDrawingActivity2 and AudioRecording pass them on). */
    static Intent newMarker(Class<?> screen, LatLng point, int type) {
        return new Intent(activity, screen).putExtra("latitude", point.latitude).putExtra("longitude", point.longitude)
                .putExtra("markerTypeFromPopUp", type).putExtra("subMarkerTypeFromPopUp", 0)
                .putExtra("isEditMode", false).putExtra("isMapVisible", true)
                .putExtra("orgId", MainActivity.orgId).putExtra("orgName", LoginActivity.orgName);
    }

    /**
     * Id of the shown route with the vertex nearest to the point, within the nearby range of the
     * general settings (seek bar n: 0.1 + n/10 km); "0" when none is.
     */
    static String nearestRoute(LatLng point) {
        String nearest = "0";
        int range = activity.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getInt("nearByRange", 4);
        // Seek bar 4 gives 0.5 km; best then shrinks to each closer vertex, so the nearest one
        // within range wins.
        double best = 0.1 + range / 10.0;
        for (int id : shownRoutes) {
            // Only routes already in the cache are checked; routes still loading cannot be
            // suggested.
            if (!routeCache.containsKey(id)) {
                continue;
            }
            for (LatLng vertex : points(routeCache.get(id))) {
                double km = distanceKm(point, vertex);
                if (km <= best) {
                    best = km;
                    nearest = String.valueOf(id);
                }
            }
        }
        return nearest;
    }

    /** Camera photo for an image marker: a file in dirImage whose name holds "renamehere" (replaced by the marker id). */
    static void takePhoto(LatLng point) {
        // Without the camera permission only the request is made; the user has to choose the
        // marker type again once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
            return;
        }
        if (!checkPermission("RW")) {
            return;
        }
        dirImage.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // Org id, the fixed word "renamehere" and a yyyyMMddHHmmss stamp make up the file name.
        photoFile = new File(dirImage, MainActivity.orgId + "_renamehere_" + stamp + ".jpg");
        photoPoint = point;
        // The camera app writes through a FileProvider URI, with a write grant for it.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                        activity.getResources().getString(R.string.file_provider_authority), photoFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Started through the fragment, so the result reaches this fragment's onActivityResult
        // rather than the activity's.
        fragment.startActivityForResult(camera, CAMERA_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or a photo that was never written, leaves no marker form open.
        if (requestCode != CAMERA_REQUEST || resultCode != Activity.RESULT_OK || photoFile == null || !photoFile.exists()) {
            return;
        }
        // fileSize is in KB, as a string: 2048 bytes give "2.0".
        startActivity(newMarker(AddMarkerActivity.class, photoPoint, 6)
                .putExtra("fileSavePath", dirImage.getAbsolutePath() + File.separator)
                .putExtra("uniqueName", photoFile.getName())
                .putExtra("fileSize", String.valueOf(photoFile.length() / 1024.0))
                .putExtra("typeOFile", "I"));
    }

    /** "RW": storage read and write permission; asks for it and answers false when not held. */
    public static boolean checkPermission(String which) {
        // MainActivity.activity is used when the map screen was never created.
        Activity host = activity != null ? activity : MainActivity.activity;
        List<String> missing = new ArrayList<>();
        if (which.contains("R")) {
            missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (which.contains("W")) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Iterating a copy lets granted permissions be removed from the list.
        for (String permission : new ArrayList<>(missing)) {
            if (ContextCompat.checkSelfPermission(host, permission) == PackageManager.PERMISSION_GRANTED) {
                missing.remove(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested; the answer arrives later through the
        // activity, so this call returns false now.
        ActivityCompat.requestPermissions(host, missing.toArray(new String[0]), PERMISSION_REQUEST);
        return false;
    }

    /** Storage left for the files of image, drawing and audio markers (GetFolderSize: usedKB#quotaKB). */
    public static void fileSizeRemaining() {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                volley("GetFolderSize?orgId=" + MainActivity.orgId, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String reply) {
                        String[] f = reply.split("#");
                        // While a recording runs, infoTxt shows the distance instead.
                        if (f.length < 2 || infoTxt == null || recording) {
                            return;
                        }
                        // Quota minus used, one decimal: "1200#5000" shows 3800.0.
                        infoTxt.setText(activity.getResources().getString(R.string.map_storage_left,
                                String.format(Locale.US, "%.1f", num(f[1]) - num(f[0]))));
                        infoTxt.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    // ---------------- moving a marker ----------------

    public static void reposLocMarker(String key) {
        reposition("loc", key);
    }

    public static void reposNoteMarker(String key) {
        reposition("loc", key);
    }

    public static void reposImageMarker(String key) {
        reposition("loc", key);
    }

    public static void reposDrawingMarker(String key) {
        reposition("loc", key);
    }

    public static void reposAudioMarker(String key) {
        reposition("loc", key);
    }

    public static void reposLoopMarker(String key) {
        reposition("loop", key);
    }

    public static void reposPatchMarker(String key) {
        reposition("patch", key);
    }

    public static void reposWifiMarker(String key) {
        reposition("wifi", key);
    }

    public static void reposIncidentMarker(String markermapstring) {
        reposition("incident", markermapstring);
    }

    public static void reposJnMarker(String junctionId) {
        reposition("junction", junctionId);
    }

    /** Makes the marker draggable; dropping it asks whether to save the new place. */
    static void reposition(String family, String key) {
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                // Only a marker on the current map can be moved; an unknown key does nothing.
                Marker marker = markers.get(family + "/" + key);
                if (marker == null) {
                    return;
                }
                // One marker at a time: the previous one stops being draggable where it is.
                if (reposMarker != null) {
                    reposMarker.setDraggable(false);
                }
                reposMarker = marker;
                reposFrom = marker.getPosition();
                marker.setDraggable(true);
                zoomTo(Collections.singletonList(reposFrom));
                toast(R.string.map_drag_marker);
            }
        });
    }

    static void markerMoved(Marker marker) {
        Item item = (Item) marker.getTag();
        if (item != null && item.family.equals("vertex") && routeEditMode) {
            // The vertex id is its index in editPoints; the line is redrawn from the updated list.
            editPoints.set(Integer.parseInt(item.id), marker.getPosition());
            editLine.setPoints(editPoints);
            item.position = marker.getPosition();
        } else if (item != null && item.family.equals("offline")) {
            // A moved offline marker is saved to MainActivity.DB at once, without a prompt.
            MainActivity.DB.editOfflineMarkerPos(Long.parseLong(item.id), String.valueOf(marker.getPosition().latitude),
                    String.valueOf(marker.getPosition().longitude));
            item.position = marker.getPosition();
        } else if (marker == reposMarker) {
            // Not cancelable, so the user must pick save or cancel, and one of the two always
            // settles the marker.
            new AlertDialog.Builder(activity).setMessage(R.string.map_save_position).setCancelable(false)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.loadingPopup.showLoadingPopUp(activity);
                            // The family name is sent as markerType.
                            request("UpdateMarkerPosition?orgId=" + MainActivity.orgId + "&markerType=" + item.family + "&id=" + item.id
                                    + "&x=" + marker.getPosition().latitude + "&y=" + marker.getPosition().longitude
                                    + "&loginId=" + Uri.encode(LoginActivity.userName), "send", "reposMarker");
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel puts the marker back and ends the move without a request.
                            marker.setPosition(reposFrom);
                            marker.setDraggable(false);
                            reposMarker = null;
                        }
                    }).show();
        }
    }

    /** Reply to a moved marker's save: "0"/"" puts it back, else its record and key take the new place. */
    public static void saveMarkerPosResponse(String reply) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        Marker marker = reposMarker;
        // Cleared first, so the marker is released whatever the reply.
        reposMarker = null;
        if (marker == null) {
            return;
        }
        marker.setDraggable(false);
        Item item = (Item) marker.getTag();
        if (failed(reply)) {
            marker.setPosition(reposFrom);
            toast(R.string.unable_to_save);
            return;
        }
        // The coordinates are rewritten at the family's x and y indexes and the marker is added
        // again, so a key that contains them (as the loc key does) follows the new place.
        String[] f = item.record.split("#", -1);
        f[item.x] = String.valueOf(marker.getPosition().latitude);
        f[item.y] = String.valueOf(marker.getPosition().longitude);
        remove(item.family, item.key);
        // Every family that reposition is called with has a case in add.
        add(item.family, String.join("#", f));
        toast(R.string.success);
    }

    // ---------------- route recording ----------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem record = menu.findItem(R.id.map_record_btn);
        if (record == null) {
            return;
        }
        // Recording and adding are hidden in edit mode, when save and cancel are shown instead.
        record.setTitle(recording ? R.string.map_stop_recording : R.string.start_recording).setVisible(!routeEditMode);
        menu.findItem(R.id.map_add_btn).setVisible(!routeEditMode);
        menu.findItem(R.id.map_edit_save_btn).setVisible(routeEditMode);
        menu.findItem(R.id.map_edit_cancel_btn).setVisible(routeEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.map_record_btn) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (id == R.id.map_add_btn && map != null) {
            chooseMarkerType(map.getCameraPosition().target);
        } else if (id == R.id.map_edit_save_btn) {
            // -1 means saving without a split.
            saveEditedRoute(-1);
        } else if (id == R.id.map_edit_cancel_btn) {
            // Redrawing the current routes also leaves edit mode, since showRoutes clears
            // routeEditMode.
            showRoutes(MainActivity.routeids_currently_in_map);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Records position updates as an unsaved route numbered by ImportKMZUtils.newRouteNumber (a
     * number no unsaved route holds), a point once it is LoginActivity.movementThreshold metres from the last.
     */
    static void startRecording() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
            return;
        }
        // Any points still stored under that number are removed before recording starts.
        recordRouteId = ImportKMZUtils.newRouteNumber();
        MainActivity.DB.deleteRoute(recordRouteId, true);
        recorded.clear();
        recording = true;
        // GPS sensitivity of the general settings (low, medium, high): how often a position is taken
        int sensitivity = activity.getSharedPreferences("saveddata", Context.MODE_PRIVATE).getInt("gpsSensitivity", 1);
        // 0 gives 5000 ms, 1 gives 2000 ms and 2 gives 1000 ms; other stored values are clamped
        // into 0..2.
        long interval = new long[]{5000, 2000, 1000}[Math.max(0, Math.min(2, sensitivity))];
        recordListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                recordPoint(location);
            }
        };
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Minimum distance 0: recordPoint does the distance filtering itself.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, recordListener);
        activity.invalidateOptionsMenu();
    }

    static void recordPoint(Location location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        double km = 0;
        if (!recorded.isEmpty()) {
            LatLng last = recorded.get(recorded.size() - 1);
            km = distanceKm(point, last);
            // Example: with a 10 m threshold, a point 0.008 km (8 m) from the last one is dropped.
            if (km * 1000 < LoginActivity.movementThreshold) {
                return;
            }
        }
        MainActivity.DB.open_addPointDB();
        // The point index is the count so far; km is the distance from the previous point, 0 for
        // the first.
        MainActivity.DB.addPoint(recordRouteId, recorded.size(), point.latitude, point.longitude, km);
        MainActivity.DB.close_addPointDB();
        recorded.add(point);
        // Points are still stored while there is no map; only the drawing waits.
        if (map == null) {
            return;
        }
        drawRecording();
        map.moveCamera(CameraUpdateFactory.newLatLng(point));
        // The total length comes from CalculateDistance over all recorded points.
        infoTxt.setText(activity.getResources().getString(R.string.distance) + " : " + new CalculateDistance().getDistance(recorded));
        infoTxt.setVisibility(View.VISIBLE);
    }

    static void drawRecording() {
        if (recordLine == null) {
            recordLine = map.addPolyline(new PolylineOptions().color(Color.RED).width(8));
        }
        recordLine.setPoints(recorded);
    }

    /** Ends the recording and opens SavePathActivity for the new route. */
    static void stopRecording() {
        ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(recordListener);
        // The listener was removed first, so no point arrives after recording has stopped.
        recording = false;
        activity.invalidateOptionsMenu();
        infoTxt.setVisibility(View.GONE);
        // Fewer than two points make no route, so the stored rows are deleted.
        if (recorded.size() < 2) {
            MainActivity.DB.deleteRoute(recordRouteId, true);
            toast(R.string.map_recording_too_short);
            return;
        }
        // Status 0 marks a newly recorded route; saveEditedRoute stores 1.
        MainActivity.DB.addRouteStatus(recordRouteId, 0);
        activity.startActivity(new Intent(activity, SavePathActivity.class).putExtra("isEditMode", false)
                .putExtra("routeEditMode", false).putExtra("tempSaveId", recordRouteId).putExtra("isMapVisible", true));
    }

    // ---------------- location markers of the route being recorded ----------------

    /**
     * A long press while recording: name, description and type (R.array.locationtype) of a
     * location marker kept in MainActivity.DB under the recorded route, which SavePathActivity
     * sends with the route (SetLocMarker).
     */
    static void addOfflineMarker(LatLng point) {
        View form = activity.getLayoutInflater().inflate(R.layout.dialog_offline_marker, null);
        // 50 and 400 characters, the same limits as the marker forms.
        EditText name = form.findViewById(R.id.offline_marker_name), description = form.findViewById(R.id.offline_marker_des);
        name.setFilters(new EditTextFilter().setCharFilter(50));
        description.setFilters(new EditTextFilter().setCharFilter(400));
        Spinner type = form.findViewById(R.id.offline_marker_type);
        ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(activity, R.array.locationtype, R.layout.spinner_item);
        types.setDropDownViewResource(R.layout.spinner_dropdown);
        type.setAdapter(types);
        new AlertDialog.Builder(activity).setTitle(R.string.location).setView(form)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With an empty name the dialog still closes and nothing is saved.
                        if (name.getText().toString().isEmpty()) {
                            toast(R.string.required);
                            return;
                        }
                        // The type is stored as its spinner position.
                        MainActivity.DB.addMarker(recordRouteId, name.getText().toString(), description.getText().toString(),
                                String.valueOf(type.getSelectedItemPosition()), String.valueOf(point.latitude), String.valueOf(point.longitude));
                        // All offline markers are redrawn; put replaces the existing ones by key.
                        drawOfflineMarkers();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** The recorded route's markers, draggable: DB.getMarkerDetails gives "id#description#name#type#lat#lng" joined by "&&". */
    static void drawOfflineMarkers() {
        for (String record : MainActivity.DB.getMarkerDetails(recordRouteId).split("&&")) {
            String[] f = record.split("#", -1);
            // Skips blank entries, such as the single "" an empty result splits into.
            if (f.length < 6) {
                continue;
            }
            Item item = new Item();
            item.family = "offline";
            item.key = item.id = f[0];
            item.title = f[2];
            item.record = record;
            item.position = new LatLng(num(f[4]), num(f[5]));
            put(item, R.drawable.flagmarker);
            // Draggable, so markerMoved can save the new place straight to the database.
            markers.get("offline/" + item.key).setDraggable(true);
        }
    }

    /** A tap: its name and description, and delete (DB.deleteMarker). */
    static boolean offlineMarkerClicked(Item item) {
        // The message is field 1, the description.
        new AlertDialog.Builder(activity).setTitle(item.title).setMessage(item.record.split("#", -1)[1])
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.DB.deleteMarker(Long.parseLong(item.id));
                        remove(item.family, item.key);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
        return true;
    }

    // ---------------- route shape editing ----------------

    /** ViewInfoMarker's "edit on map": the route's vertices become draggable markers; a tap opens ViewEditRouteOptions. */
    public static void viewRouteInEditMode(String routeId, int orgId, String orgName) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                // showRoutes("") clears the map and resets routeEditMode, so the flag must be set
                // after it.
                showRoutes("");
                routeEditMode = true;
                editRouteId = (int) num(routeId);
                editOrgId = orgId;
                activity.invalidateOptionsMenu();
                // Without a cached route, startEdit runs when the reply arrives, because
                // multipleRoutesResponse checks routeEditMode and the id.
                if (routeCache.containsKey(editRouteId)) {
                    startEdit(routeCache.get(editRouteId));
                } else {
                    requestRoute(editRouteId);
                }
            }
        });
    }

    static void startEdit(String routeDetails) {
        String[] f = routeDetails.split("&#&")[0].split("#", -1);
        editPoints = points(routeDetails);
        if (editPoints.isEmpty()) {
            return;
        }
        // routeItem gives the same description that ViewInfoMarker receives for the route.
        editDescription = routeItem(f, editPoints).description;
        editCables = (int) num(f[17]);
        drawEdit();
        zoomTo(editPoints);
    }

    static void drawEdit() {
        // Everything is rebuilt each time: the old vertex markers and the old line go first.
        removeFamily("vertex");
        if (editLine != null) {
            editLine.remove();
        }
        PolylineOptions line = new PolylineOptions().color(Color.RED).width(6);
        for (LatLng point : editPoints) {
            line.add(point);
        }
        editLine = map.addPolyline(line);
        for (int i = 0; i < editPoints.size(); i++) {
            Item vertex = new Item();
            vertex.family = "vertex";
            vertex.key = vertex.id = String.valueOf(i);
            // Titles count from 1, while keys are 0-based indexes into editPoints.
            vertex.title = String.valueOf(i + 1);
            vertex.position = editPoints.get(i);
            vertex.screen = ViewEditRouteOptions.class;
            put(vertex, R.drawable.nodeicon);
            markers.get("vertex/" + i).setDraggable(true);
        }
    }

    /** ViewEditRouteOptions' "reverse": the vertices in the other order. */
    public static void invertPathOnMap() {
        if (!routeEditMode || map == null) {
            return;
        }
        // After reversing, marker i is rebuilt to match the new order of editPoints.
        Collections.reverse(editPoints);
        drawEdit();
    }

    /** ViewEditRouteOptions' split at vertex index: marks it and saves the route with splitIndex. */
    public static void addSplitMarker(LatLng point, int vertexIndex) {
        if (!routeEditMode || map == null) {
            return;
        }
        Item split = new Item();
        split.family = "split";
        split.key = split.id = String.valueOf(vertexIndex);
        split.position = point;
        // Icon 0 gives the default pin.
        put(split, 0);
        saveEditedRoute(vertexIndex);
    }

    /** Writes the edited vertices to MainActivity.DB under the route's id and lets SavePathActivity send them. */
    static void saveEditedRoute(int splitIndex) {
        // Old points stored under the route's id are deleted before the edited ones are written.
        MainActivity.DB.deleteRoute(editRouteId, true);
        MainActivity.DB.open_addPointDB();
        for (int i = 0; i < editPoints.size(); i++) {
            LatLng p = editPoints.get(i);
            // Each vertex stores the km from the previous one, and 0 for the first.
            MainActivity.DB.addPoint(editRouteId, i, p.latitude, p.longitude, i == 0 ? 0 : distanceKm(p, editPoints.get(i - 1)));
        }
        MainActivity.DB.close_addPointDB();
        MainActivity.DB.addRouteStatus(editRouteId, 1);
        Intent save = new Intent(activity, SavePathActivity.class).putExtra("isEditMode", false).putExtra("routeEditMode", true)
                .putExtra("routeIdEdit", editRouteId).putExtra("routeOrgIdBeingEdited", editOrgId).putExtra("tempSaveId", editRouteId)
                .putExtra("markerDescription", editDescription).putExtra("isMapVisible", true);
        if (splitIndex >= 0) {
            save.putExtra("splitIndex", splitIndex);
        }
        activity.startActivity(save);
    }

    // ---------------- measuring ----------------

    /** MeasureActivity: marks the point distanceKm along the route, less the extra loop and the cable's loops. */
    public static void viewMeasuredRoute(String routeId, double distanceKm, String cableId, double extraLoopKm) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                measureRouteId = (int) num(routeId);
                measureKm = distanceKm;
                measureCableId = (int) num(cableId);
                measureLoopKm = extraLoopKm;
                // Other routes are cleared only when the measured route is not already shown.
                if (!shownRoutes.contains(measureRouteId)) {
                    showRoutes(routeId);
                }
                // Otherwise measure runs once multipleRoutesResponse receives the route.
                if (routeCache.containsKey(measureRouteId)) {
                    measure();
                }
            }
        });
    }

    static void measure() {
        // The id is reset before the work, so the mark is placed once even if the same route's
        // reply arrives again.
        List<LatLng> route = points(routeCache.get(measureRouteId));
        measureRouteId = -1;
        if (route.isEmpty()) {
            return;
        }
        List<Double> along = new ArrayList<>();
        double km = 0;
        // Cumulative km: three points 1 km apart give [0, 1, 2].
        for (int i = 0; i < route.size(); i++) {
            if (i > 0) {
                km += distanceKm(route.get(i), route.get(i - 1));
            }
            along.add(km);
        }
        MeasureDataClass data = new MeasureDataClass(along, route);
        data.totalLoopDist = measureLoopKm;
        for (Marker marker : markers.values()) {
            Item item = (Item) marker.getTag();
            // Each loop on the measured cable adds its metres as km: a 200 m loop adds 0.2.
            if (item.family.equals("loop") && num(item.description[7]) == measureCableId) {
                data.totalLoopDist += num(item.description[1]) / 1000;
            }
        }
        // Example: 1.5 km less 0.2 km of loops gives 1.3, which falls in the segment from 1 to 2
        // with part 0.3.
        double target = Math.max(0, measureKm - data.totalLoopDist);
        // If the target lies past the end of the route, the mark goes on the last vertex.
        LatLng point = data.measuringRoute.get(data.measuringRoute.size() - 1);
        for (int i = 1; i < data.dist.size(); i++) {
            if (data.dist.get(i) < target) {
                continue;
            }
            LatLng a = data.measuringRoute.get(i - 1), b = data.measuringRoute.get(i);
            // Linear interpolation in latitude and longitude; a segment of zero length gives part
            // 0.
            double part = data.dist.get(i) > data.dist.get(i - 1) ? (target - data.dist.get(i - 1)) / (data.dist.get(i) - data.dist.get(i - 1)) : 0;
            point = new LatLng(a.latitude + (b.latitude - a.latitude) * part, a.longitude + (b.longitude - a.longitude) * part);
            break;
        }
        Item item = new Item();
        item.family = "measure";
        // A fixed key, so a new measurement replaces the old mark.
        item.key = item.id = "0";
        // The title shows the requested distance, not the one reduced by loops.
        item.title = activity.getResources().getString(R.string.map_measured_point) + String.format(Locale.US, " : %.3f Km", measureKm);
        item.position = point;
        put(item, R.drawable.flagmarker);
        zoomTo(Collections.singletonList(point));
    }

    // ---------------- fibre tracking ----------------

    /**
     * A GetFibberTracking trace (FibreTrackingActivity, FibreTrackingFromJn); with lossTracking the
     * GetFiberTrackingLoss URL they built is sent too and its points are added.
     */
    public static void viewMultipleFibres(String trackingResult, boolean lossTracking, String lossTrackingURL) {
        whenReady(true, new Runnable() {
            @Override
            public void run() {
                clearMap();
                multipleFibresResponse(trackingResult);
                // The loss URL is sent as given, without adding MainActivity.ip.
                if (lossTracking && lossTrackingURL != null && !lossTrackingURL.isEmpty()) {
                    volley(lossTrackingURL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String reply) {
                            if (failed(reply)) {
                                toast(R.string.unable_to_load);
                                return;
                            }
                            // The previous loss points are removed before the new ones are added.
                            updateTrackingMarker();
                            addJnCalculationMarkers(reply);
                        }
                    });
                }
            }
        });
    }

    /**
     * Records joined by "&&": "P#routeId#colour#lat,lng;lat,lng..." a traced route, and
     * "T#title#id#km#colours#cableIds#colourNames#statuses#lat#lng" a point where a fibre can be
     * picked (FiberCalInputActivity's markerData).
     */
    public static void multipleFibresResponse(String reply) {
        if (failed(reply)) {
            toast(R.string.unable_to_load);
            return;
        }
        whenReady(false, new Runnable() {
            @Override
            public void run() {
                List<LatLng> all = new ArrayList<>();
                for (String record : reply.split("&&")) {
                    String[] f = record.split("#", -1);
                    if (f[0].equals("P")) {
                        // Field 2 is read as the colour integer, truncated from the parsed number.
                        PolylineOptions line = new PolylineOptions().color((int) num(f[2])).width(8);
                        for (String vertex : f[3].split(";")) {
                            String[] v = vertex.split(",");
                            all.add(new LatLng(num(v[0]), num(v[1])));
                            line.add(all.get(all.size() - 1));
                        }
                        map.addPolyline(line);
                    } else if (f[0].equals("T") && f.length > 9 && !f[8].isEmpty()) {
                        // Only a "T" record with at least 10 fields and a latitude becomes a
                        // marker.
                        Item item = new Item();
                        item.family = "track";
                        // The whole record is both key and markerData, so each distinct record
                        // gets its own marker.
                        item.key = item.markerString = record;
                        item.id = f[2];
                        item.title = f[1];
                        item.position = new LatLng(num(f[8]), num(f[9]));
                        item.screen = FiberCalInputActivity.class;
                        put(item, R.drawable.fibre_cal_marker);
                        all.add(item.position);
                    }
                }
                zoomTo(all);
            }
        });
    }

    /** Before new loss points: the previous ones go. */
    public static void updateTrackingMarker() {
        if (map != null) {
            removeFamily("calc");
        }
    }

    /** GetFiberTrackingLoss: points joined by '!', each "lat~lng~title~markerData" (ViewFibreTrackingMarker's). */
    public static void addJnCalculationMarkers(String reply) {
        if (map == null) {
            return;
        }
        for (String point : reply.split("!")) {
            // Limit 4 keeps any "~" inside markerData: "6.9~79.8~Joint~a~b" gives markerData
            // "a~b".
            String[] f = point.split("~", 4);
            Item item = new Item();
            item.family = "calc";
            // The whole point text is the key, so repeated points replace each other.
            item.key = item.id = point;
            item.title = f[2];
            item.markerString = f[3];
            item.position = new LatLng(Double.parseDouble(f[0]), Double.parseDouble(f[1]));
            item.screen = ViewFibreTrackingMarker.class;
            put(item, R.drawable.fibre_cal_marker);
        }
    }

    static double num(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
