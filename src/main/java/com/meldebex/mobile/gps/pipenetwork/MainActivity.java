/*
 * Hosts the screen after login: a navigation drawer whose positions 0 to 10 swap fragments in the
 * content frame through displayView, while later positions start activities or log out. onCreate
 * keeps the running instance in static fields, so the static entry points used by other screens
 * (map views, reply handlers, hint, tutorial step) reach it. displayView logs and does nothing
 * when there is no instance. The options menu is rebuilt from currentPosition and the static
 * filter state of the shown screen, and its actions go back to that screen's static methods.
 * Location fixes from every enabled provider update the shared position, and a KML or KMZ in the
 * launch intent is extracted and handed to ImportKMZUtils.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.meldebex.mobile.gps.pipenetwork.model.DBhelper;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.About;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Clusters;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Connections;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Customers;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Dashboard;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Incidents;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.NetworkDesignList;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Patroling;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.SettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The main screen after login: a navigation drawer whose entries show the drawer screens
 * (displayView) and open the screens nothing else starts, the options menu of the screen shown,
 * and the static state the other screens read (ip, orgId, loadingPopup, DB, colours, tutorial
 * step, position). The running instance is kept in a static field so the static methods reach it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One shared popup: LoadImage and the reply handlers show and dismiss this same instance.
     */
    public static LoadingPopup loadingPopup = new LoadingPopup();
    /**
     * Copied once, when the class is initialised; later changes to LoginActivity.ip are not seen
     * here.
     */
    public static String ip = LoginActivity.ip;
    public static int orgId;
    /**
     * The route ids last sent to the map; showMap and displayView(1) turn null into "".
     */
    public static String routeids_currently_in_map = "";

    // Row backgrounds of the list adapters and the chart palette. Constants, so Dashboard's static
    // initialiser sees them before any MainActivity exists.
    public static Drawable defaultDrawable = new ColorDrawable(Color.TRANSPARENT);
    /**
     * The colour constants are ARGB ints with a full-alpha top byte (0xFF).
     */
    public static final int selection = 0xFFBBDEFB;
    public static final int disabled = 0xFFE0E0E0;
    public static final int red = 0xFFE53935;
    public static final int transparent = Color.TRANSPARENT;
    public static final int graph1 = 0xFF1565C0;
    public static final int graph2 = 0xFFFF9800;
    public static final int graph3 = 0xFF43A047;
    public static final int graph4 = 0xFF8E24AA;

    /**
     * Replaced with a new helper in each onCreate.
     */
    public static DBhelper DB;
    public static Location locationForAd;
    public static double latitude, longitude;
    /**
     * The tutorial step: loaded from preferences in onCreate, changed by the screens, and stored
     * by saveTutorialMode.
     */
    public static int isTutorialMode;
    public static Activity activity;
    public static boolean notifyTrackingMode;

    /**
     * Drawer positions 0-10 are the drawer screens (displayView); the rest open activities. The
     * dealer entries after LOGOUT are listed for dealer and corporate organisations only.
     */
    static final int CABLE_HEALTH = 11, JUNCTION_HEALTH = 12, MANAGE_DEVICES = 13, CHANGE_LANGUAGE = 14,
            INTRO = 15, LOGOUT = 16, DEALER_ALLOTMENT = 17, DEALER_SALES_LOG = 18;
    /**
     * Request code for the location permission request, matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 31;

    /**
     * Cleared in onDestroy only while it still refers to the instance being destroyed, so an older
     * instance cannot clear a newer one.
     */
    static MainActivity mainActivity;
    /**
     * -1 until the first fragment is shown; set only when displayView actually loads one.
     */
    static int currentPosition = -1;
    /**
     * Kept so the options menu actions can reach the patrol screen that is shown.
     */
    static Patroling patroling;

    DrawerLayout drawerLayout;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    TextView gettingStartedTxt;
    String[] drawerTitles;
    LocationManager locationManager;

    /**
     * Each fix overwrites the static position through setLocation.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before displayView(0) below, which does nothing while mainActivity is null.
        mainActivity = this;
        activity = this;
        orgId = LoginActivity.orgId;
        DB = new DBhelper(this);
        loadTutorialMode();

        drawerTitles = getResources().getStringArray(R.array.main_drawer_items);
        // For organisations with a role type other than 3 or 4, the titles are cut to LOGOUT + 1 =
        // 17 entries (positions 0 to 16), so the dealer entries 17 and 18 are not listed.
        if (LoginActivity.orgRoleType != 3 && LoginActivity.orgRoleType != 4) {
            drawerTitles = Arrays.copyOf(drawerTitles, LOGOUT + 1);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        drawerList = (ListView) findViewById(R.id.main_drawer_list);
        // List positions equal indices into drawerTitles, which drawerItemClicked and
        // displayView's title lookup rely on.
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, drawerTitles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the chosen entry acts, including entries that start
                // another activity.
                drawerLayout.closeDrawer(drawerList);
                drawerItemClicked(position);
            }
        });

        gettingStartedTxt = (TextView) findViewById(R.id.main_getting_started);
        gettingStartedTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the hint on tap, whatever the tutorial step is.
                v.setVisibility(View.GONE);
                // After the first saved route (step 3) the next tip is about the route's junctions.
                if (isTutorialMode == 3) {
                    isTutorialMode = 1;
                    saveTutorialMode();
                }
            }
        });

        // Registered as the drawer listener so the home icon follows the drawer's open state;
        // syncState in onPostCreate sets its first state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main_open_drawer, R.string.main_close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // getSupportActionBar returns null when the theme has no action bar; the exception is only
        // logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Dashboard is the first screen, and this sets currentPosition to 0 before the menu is
        // first built.
        displayView(0);

        // Without location permission this only sends the permission request; updates start from
        // onRequestPermissionsResult.
        startLocationUpdates();

        Bundle extras = getIntent().getExtras();
        // An import runs only when the launch intent carries kmzUriString.
        if (extras != null && extras.containsKey("kmzUriString")) {
            importKmz(extras.getString("kmzUriString"));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Stops the updates so the listener, which writes static position fields, is no longer
            // called after this instance is gone.
            locationManager.removeUpdates(locationListener);
        }
        if (mainActivity == this) {
            mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            super.onBackPressed();
        }
    }

    private void drawerItemClicked(int position) {
        // Positions 0 to 10 are fragment screens; every later position is handled by the switch
        // below.
        if (position <= 10) {
            displayView(position);
            return;
        }
        switch (position) {
            case CABLE_HEALTH:
                startActivity(new Intent(this, CableHealthIndex.class));
                break;
            case JUNCTION_HEALTH:
                startActivity(new Intent(this, JunctionHealthIndex.class));
                break;
            case MANAGE_DEVICES:
                // The master list ("- Master") belongs to the master organisation only.
                Intent devices = new Intent(this, ManageDevices.class);
                // userMode is true for every organisation except id 1.
                devices.putExtra("userMode", LoginActivity.orgId != 1);
                startActivity(devices);
                break;
            case CHANGE_LANGUAGE:
                startActivity(new Intent(this, ChangeLanguageActivity.class));
                break;
            case INTRO:
                startActivity(new Intent(this, SplashScreenActivity.class));
                break;
            case LOGOUT:
                logout();
                break;
            case DEALER_ALLOTMENT:
                // the organisation's own credits, in dealer mode: its add action buys a credit pack
                Intent allotment = new Intent(this, DealerAllotment.class);
                allotment.putExtra("orgId", LoginActivity.orgId);
                allotment.putExtra("title", LoginActivity.orgName);
                allotment.putExtra("dealerMode", true);
                startActivity(allotment);
                break;
            case DEALER_SALES_LOG:
                Intent sales = new Intent(this, DealerSalesLog.class);
                sales.putExtra("dealerOrgId", LoginActivity.orgId);
                sales.putExtra("title", LoginActivity.orgName);
                sales.putExtra("dealerMode", true);
                startActivity(sales);
                break;
        }
    }

    /**
     * Shows the drawer screen at position in the content frame: 0 Dashboard, 1 map (FragmentHome),
     * 2 Route, 3 Clusters, 4 Connections, 5 Incidents, 6 Patroling, 7 NetworkDesignList,
     * 8 Customers, 9 SettingsFragment, 10 About. Does nothing while no MainActivity is running.
     */
    public static void displayView(int position) {
        // Static callers can run with no instance, for example after onDestroy has cleared it, so
        // this logs and returns.
        if (mainActivity == null) {
            Log.e("MainActivity", "displayView(" + position + ") without a running MainActivity");
            return;
        }
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new Dashboard();
                break;
            case 1:
                // Same normalisation as showMap, for callers that open the map straight through
                // the drawer.
                if (routeids_currently_in_map == null) {
                    routeids_currently_in_map = "";
                }
                fragment = new FragmentHome();
                break;
            case 2:
                fragment = new Route();
                break;
            case 3:
                fragment = new Clusters();
                break;
            case 4:
                fragment = new Connections();
                break;
            case 5:
                fragment = new Incidents();
                break;
            case 6:
                // Stored in the static field as well, so menu actions reach the patrol screen
                // shown.
                patroling = new Patroling();
                fragment = patroling;
                break;
            case 7:
                fragment = new NetworkDesignList();
                break;
            case 8:
                fragment = new Customers();
                break;
            case 9:
                fragment = new SettingsFragment();
                break;
            case 10:
                fragment = new About();
                break;
        }
        // fragment stays null only for positions outside 0 to 10.
        if (fragment != null) {
            // Set before invalidateOptionsMenu so that the rebuilt menu sees the new screen.
            currentPosition = position;
            android.app.FragmentManager fragmentManager = mainActivity.getFragmentManager();
            // Other screens call this through timed handlers, possibly before this activity is
            // resumed again, so the state loss of an early commit is accepted.
            fragmentManager.beginTransaction()
                    .replace(R.id.main_frame_container, fragment).commitAllowingStateLoss();
            mainActivity.drawerList.setItemChecked(position, true);
            // The title is taken from drawerTitles at the same index, so position must be within
            // the array.
            mainActivity.setTitle(mainActivity.drawerTitles[position]);
            // Makes onCreateOptionsMenu run again, showing the menu items of the new screen.
            mainActivity.invalidateOptionsMenu();
        } else {
            Log.e("MainActivity", "No new fragment loaded");
        }
    }

    /** Switches to the map unless it is shown already; a null route list becomes "". */
    private static void showMap() {
        if (routeids_currently_in_map == null) {
            routeids_currently_in_map = "";
        }
        // When the map is already shown it is not recreated; the FragmentHome call that follows
        // acts on the existing map.
        if (currentPosition != 1) {
            displayView(1);
        }
    }

    public static void viewMultipleRoutes(String routeIds) {
        // The ids are stored before showMap, so a map created by displayView(1) is created with
        // this value already set.
        routeids_currently_in_map = routeIds;
        showMap();
        FragmentHome.viewMultipleRoutes(routeIds);
    }

    public static void viewMultipleRoutesByCableIds(String routeIds, String cableIds) {
        routeids_currently_in_map = routeIds;
        showMap();
        FragmentHome.viewMultipleRoutesByCableIds(routeIds, cableIds);
    }

    public static void viewMultipleJunctions(String junctionIds) {
        // Unlike the route methods, the junction, incident, patrol and fibre views leave
        // routeids_currently_in_map unchanged.
        showMap();
        FragmentHome.viewMultipleJunctions(junctionIds);
    }

    public static void viewMultipleIncidents(String incidentIds) {
        showMap();
        FragmentHome.viewMultipleIncidents(incidentIds);
    }

    public static void viewMultiplePatrols(String patrolMarkerIds) {
        showMap();
        FragmentHome.viewMultiplePatrols(patrolMarkerIds);
    }

    public static void viewMultiplePatrols(String userIds, String dates, String severity) {
        showMap();
        FragmentHome.viewMultiplePatrols(userIds, dates, severity);
    }

    public static void viewMultipleFibres(String trackingResult, boolean lossTracking, String lossTrackingURL) {
        showMap();
        FragmentHome.viewMultipleFibres(trackingResult, lossTracking, lossTrackingURL);
    }

    public static void viewRouteInEditMode(String routeId, int orgId, String orgName) {
        showMap();
        FragmentHome.viewRouteInEditMode(routeId, orgId, orgName);
    }

    public static void viewMeasuredRoute(String routeId, double distanceKm, String cableId, double extraLoopKm) {
        showMap();
        FragmentHome.viewMeasuredRoute(routeId, distanceKm, cableId, extraLoopKm);
    }

    public static void deleteCacheForRoute(int routeId) {
        // Does not switch screens; it passes straight on to FragmentHome.
        FragmentHome.deleteCacheForRoute(routeId);
    }

    /** Handler of the receive tag routeDetails (a GetRouteDetails reply). */
    public static void routeDetailsResponse(String reply) {
        // The popup is dismissed before the reply is checked, so it closes on failure too.
        loadingPopup.dismissLoadingPopup();
        // An empty reply or "0" counts as no data and only shows a toast.
        if (reply.isEmpty() || reply.equals("0")) {
            if (activity != null) {
                Toast.makeText(activity, activity.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
            }
        } else {
            showMap();
            FragmentHome.drawRouteInViewMode(reply);
        }
    }

    /** Result of a KML/KMZ import (ImportKMZUtils). On success the screens showing unsaved routes are redrawn. */
    public static void showToastMessage(Boolean isComplete) {
        // No toast is possible without an activity, and no screen is redrawn either.
        if (activity == null) {
            return;
        }
        if (isComplete) {
            Toast.makeText(activity, activity.getResources().getString(R.string.main_import_success), Toast.LENGTH_LONG).show();
            // Dashboard (0) and map (1) are recreated through displayView so that they show the
            // newly imported routes; other screens stay as they are.
            if (currentPosition == 0 || currentPosition == 1) {
                displayView(currentPosition);
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.main_import_failed), Toast.LENGTH_LONG).show();
        }
    }

    /** Shows message in the getting-started hint above the screens; a tap hides it. */
    public static void setMsgGettingStarted(String message, boolean show) {
        // Does nothing while no instance is running.
        if (mainActivity == null) {
            return;
        }
        mainActivity.gettingStartedTxt.setText(message);
        mainActivity.gettingStartedTxt.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Stores isTutorialMode in the "saveddata" preferences that LoginActivity uses. */
    public static void saveTutorialMode() {
        if (activity == null) {
            return;
        }
        // Mode 0 is MODE_PRIVATE; apply stores the value asynchronously.
        SharedPreferences preferences = activity.getSharedPreferences("saveddata", 0);
        preferences.edit().putInt("tutorialMode", isTutorialMode).apply();
    }

    private void loadTutorialMode() {
        // 0 when no step has been saved yet.
        isTutorialMode = getSharedPreferences("saveddata", 0).getInt("tutorialMode", 0);
    }

    private static void setLocation(Location location) {
        // getLastKnownLocation can return null; the previous position is then kept.
        if (location != null) {
            locationForAd = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // Permission is requested only when neither fine nor coarse location is granted; either
        // one is enough to continue.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        // Only enabled providers are used, each asked for fixes every 5000 ms with a minimum
        // distance of 0 m, and its last known fix is applied first.
        for (String provider : locationManager.getProviders(true)) {
            try {
                setLocation(locationManager.getLastKnownLocation(provider));
                locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e("MainActivity", e.toString());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            // Any one granted result restarts the updates; an empty array, as from a cancelled
            // request, does nothing.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    break;
                }
            }
        }
    }

    /**
     * Imports the KML or KMZ the app was opened with as unsaved routes. A KMZ is renamed to .zip
     * and extracted into a folder named after it; ImportKMZUtils renames it back and removes the
     * extracted files when it is done, then calls showToastMessage.
     */
    private void importKmz(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            File file;
            // A URI without a scheme is treated as a plain file path.
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                file = new File(uri.getPath());
            } else {
                // content:// has no path of its own: copy it into the cache folder under its name,
                // given the ending of its type where the name has none (as a file manager's URI)
                String name = new File(uri.getPath()).getName(), type = getContentResolver().getType(uri);
                // The regex matches .kml or .kmz case-insensitively. For example, "doc.KMZ" is
                // kept as it is, while "1234" gets "." plus the extension MimeTypeMap gives for
                // its type.
                if (type != null && !name.matches("(?i).*\\.km[lz]")) {
                    name += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                }
                // Written into the cache folder, replacing any cached file of the same name.
                file = new File(getCacheDir(), name);
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
            String path = file.getPath();
            // For example, ".../routes.kmz" gives base ".../routes", zip ".../routes.zip" and
            // extraction folder ".../routes".
            if (path.toLowerCase().endsWith(".kmz")) {
                String base = path.substring(0, path.length() - 4);
                File zip = new File(base + ".zip");
                // If the rename fails, the import stops with a failure toast before anything is
                // extracted.
                if (!file.renameTo(zip)) {
                    showToastMessage(false);
                    return;
                }
                File folder = new File(base);
                String kmlPath = unzip(zip, folder);
                if (kmlPath == null) {
                    // Renamed back so the file is left under its .kmz name when no .kml is found
                    // in it.
                    zip.renameTo(file);
                    showToastMessage(false);
                    return;
                }
                // Both paths are passed: the extracted .kml to import, and the original .kmz path
                // for ImportKMZUtils to restore.
                new ImportKMZUtils().execute(kmlPath, path);
            } else {
                new ImportKMZUtils().execute(path);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "KML import: " + e);
            showToastMessage(false);
        }
    }

    /** Extracts zip into folder; returns the path of the first .kml in it, or null. */
    private static String unzip(File zip, File folder) throws java.io.IOException {
        String kmlPath = null;
        // The folder is created first so that entries can be written into it.
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                // Entries whose names resolve outside the folder, such as "../x.kml", are skipped.
                // The appended separator stops a sibling such as "routes2" from passing as inside
                // "routes".
                if (!out.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Creates the parent folders for entries in subfolders, even when no directory
                // entry for them comes first.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy reads from the ZipInputStream only up to the end of the current entry,
                    // where read returns -1.
                    copy(in, os);
                }
                // Only the first .kml in entry order is kept; later ones are extracted but not
                // imported.
                if (kmlPath == null && out.getName().toLowerCase().endsWith(".kml")) {
                    kmlPath = out.getPath();
                }
            }
        }
        return kmlPath;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Tells the server (tag logout), forgets the saved account and goes back to the login screen,
     * which then does not log in by itself.
     */
    private void logout() {
        // Only userName is URI-encoded; spaces left anywhere in the request are turned into %20
        // below.
        String getdata = "SetLogout?orgId=" + LoginActivity.orgId + "&loginId=" + Uri.encode(LoginActivity.userName)
                + "&sessionId=" + LoginActivity.sessionId;
        getdata = (ip + getdata).replaceAll(" ", "%20");
        Log.d("api_req", getdata);
        // The request is sent without waiting for its reply; the credentials are removed and the
        // login screen opened straight away.
        new RequestData(this).execute(getdata, "receive", "logout");

        SharedPreferences.Editor editor = getSharedPreferences("saveddata", 0).edit();
        // Removing the saved username and password is what keeps the login screen from logging in
        // again by itself.
        editor.remove("username");
        editor.remove("password");
        editor.apply();

        Intent intent = new Intent(this, LoginActivity.class);
        // Launched as from the home screen, with MAIN and LAUNCHER.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
        // Finished so Back from the login screen does not return here.
        finish();
    }

    /////////// options menu of the screen shown

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screens, menu);
        // Visibility depends on currentPosition, so displayView calls invalidateOptionsMenu after
        // changing it.
        int p = currentPosition;
        // Route (2) and Incidents (5) count as selectable lists only while one of their lists is
        // visible; Clusters (3) and Connections (4) always do.
        boolean routeList = p == 2 && (Route.isAllRoutesVisible || Route.isOrphanVisible);
        boolean incidentList = p == 5 && (Incidents.isUnattendedVisible || Incidents.isAttendedVisible || Incidents.isResolvedVisible);
        // a list whose rows can be ticked is shown
        boolean selectable = routeList || p == 3 || p == 4 || incidentList;
        menu.findItem(R.id.helpBtn).setVisible(p == 0 || p == 1);
        menu.findItem(R.id.main_lock_orientation).setVisible(p == 0);
        menu.findItem(R.id.addItem).setVisible(p == 3 || p == 7);
        menu.findItem(R.id.menu_showonmap).setVisible(selectable || p == 6);
        menu.findItem(R.id.menu_selectall).setVisible(selectable);
        menu.findItem(R.id.main_show_as_list).setVisible(p == 6);
        menu.findItem(R.id.main_delete_before).setVisible(p == 6);
        menu.findItem(R.id.menu_jntype).setVisible(p == 4);
        menu.findItem(R.id.menu_device_filter).setVisible(p == 4);
        menu.findItem(R.id.filterItem).setVisible(routeList || p == 8);
        menu.findItem(R.id.main_pair_filter).setVisible(routeList);
        if (p == 4) {
            setJunctionFilterIcons(menu);
        } else if (p == 2) {
            // Route filterType 1 shows the internet icon and 2 the TV icon; any other value shows
            // the all-items icon.
            menu.findItem(R.id.filterItem).setIcon(Route.filterType == 1 ? R.drawable.internet_icon
                    : Route.filterType == 2 ? R.drawable.tvicon : R.drawable.ic_filter_all_36dp);
        } else if (p == 8) {
            // Checked in order, and the first match wins: jnStatus 0, jnStatus 2, fttxFilter 2,
            // then filterType -1. For example, jnStatus 1 with fttxFilter 2 gives nodeicon.
            menu.findItem(R.id.filterItem).setIcon(Customers.jnStatus == 0 ? R.drawable.ic_filter_endcon1
                    : Customers.jnStatus == 2 ? R.drawable.ic_filter_endcon0
                    : Customers.fttxFilter == 2 ? R.drawable.nodeicon
                    : Customers.filterType == -1 ? R.drawable.ic_filter_all_36dp : R.drawable.ic_filter_endcon_36dp);
        }
        return true;
    }

    /** The filter icons of the junction list, as ShowJunctionsUnderCluster shows them. */
    private void setJunctionFilterIcons(Menu menu) {
        MenuItem type = menu.findItem(R.id.menu_jntype);
        int purpose = Connections.endconnectionPurposeType;
        // With status 1 the icon follows filterType; with status 0 or 2 it follows only the
        // purpose type (1 internet, 2 TV, else plain).
        if (Connections.jnStatus == 1) {
            if (Connections.filterType == -1) {
                type.setIcon(R.drawable.ic_filter_all_36dp);
            } else if (Connections.filterType == 0) {
                type.setIcon(purpose == 1 ? R.drawable.ic_filter_endcon_internet
                        : purpose == 2 ? R.drawable.ic_filter_endcon_tv : R.drawable.ic_filter_endcon_36dp);
            } else if (Connections.filterType == 1) {
                type.setIcon(R.drawable.ic_filter_jnbox_36dp);
            } else if (Connections.filterType == 2) {
                type.setIcon(R.drawable.ic_filter_jnboxlarge_36dp);
            } else if (Connections.filterType == 3) {
                type.setIcon(R.drawable.ic_filter_ctrlrm_36dp);
            }
        } else if (Connections.jnStatus == 0) {
            type.setIcon(purpose == 1 ? R.drawable.ic_filter_endcon1_internet
                    : purpose == 2 ? R.drawable.ic_filter_endcon1_tv : R.drawable.ic_filter_endcon1);
        } else if (Connections.jnStatus == 2) {
            type.setIcon(purpose == 1 ? R.drawable.ic_filter_endcon0_internet
                    : purpose == 2 ? R.drawable.ic_filter_endcon0_tv : R.drawable.ic_filter_endcon0);
        }
        // Device filter type 0 shows the all-devices icon; any other value shows the filtered one.
        menu.findItem(R.id.menu_device_filter).setIcon(Connections.filterDevType == 0
                ? R.drawable.ic_filter_devicesall : R.drawable.ic_filter_devices);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        int p = currentPosition;
        if (id == R.id.helpBtn) {
            // Help opens the map help on the map (1) and the dashboard help on any other screen.
            startActivity(new Intent(this, p == 1 ? MapHelpActivity.class : DashboardHelpActivity.class));
        } else if (id == R.id.main_lock_orientation) {
            // The checked state is flipped by hand, and the new value is passed to Dashboard.
            item.setChecked(!item.isChecked());
            Dashboard.lockDashboardOrientation(item.isChecked());
        } else if (id == R.id.addItem) {
            if (p == 3) {
                Intent intent = new Intent(this, AddClustersActivity.class);
                intent.putExtra("isEditMode", false);
                startActivity(intent);
            } else if (p == 7) {
                newNetworkDesign();
            }
        } else if (id == R.id.menu_showonmap) {
            if (p == 2) {
                Route.viewSelectedRoutes();
            } else if (p == 3) {
                Clusters.viewSelectedClusters();
            } else if (p == 4) {
                Connections.viewSelectedJunctions();
            } else if (p == 5) {
                Incidents.viewSelectedIncidents();
            } else if (p == 6 && patroling != null) {
                patroling.viewSelectedOnMap(true);
            }
        } else if (id == R.id.menu_selectall) {
            if (p == 2) {
                Route.toggleSelectAll();
            } else if (p == 3) {
                Clusters.toggleSelectAll();
            } else if (p == 4) {
                Connections.toggleSelectAll();
            } else if (p == 5) {
                Incidents.toggleSelectAll();
            }
        } else if (id == R.id.main_show_as_list && patroling != null) {
            patroling.viewSelectedOnMap(false);
        } else if (id == R.id.main_delete_before && patroling != null) {
            patroling.deleteAllDataBeforeSpecificDate();
        } else if (id == R.id.filterItem) {
            if (p == 2) {
                // The view of the menu item serves as the popup's anchor.
                Route.showFilterPopup(findViewById(R.id.filterItem));
            } else if (p == 8) {
                Customers.showFilterPopup(findViewById(R.id.filterItem));
            }
        } else if (id == R.id.main_pair_filter) {
            // The pair filter popup is anchored to the filter item's view, which is shown on the
            // same route list.
            Route.showPairFilterPopup(findViewById(R.id.filterItem));
        } else if (id == R.id.menu_jntype) {
            Connections.showFilterPopup(findViewById(R.id.menu_jntype));
        } else if (id == R.id.menu_device_filter) {
            Connections.showDeviceFilterPopup(findViewById(R.id.menu_device_filter));
        } else {
            // Items not handled here go to the superclass; everything handled above returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A new, unnamed design in the mode the design list is in (advanced or simple). */
    private void newNetworkDesign() {
        Intent intent;
        // The new design opens in whichever mode the design list's static flag holds.
        if (NetworkDesignList.isAdvancedDesignMode) {
            intent = new Intent(this, AdvancedNetworkDesign.class);
            // An advanced design starts with id 0 and the title "unnamed".
            intent.putExtra("nId", 0L);
            intent.putExtra("title", "unnamed");
        } else {
            intent = new Intent(this, NetworkDesign.class);
        }
        intent.putExtra("isEditMode", false);
        intent.putExtra("orgId", LoginActivity.orgId);
        intent.putExtra("orgName", LoginActivity.orgName);
        startActivity(intent);
    }
}
