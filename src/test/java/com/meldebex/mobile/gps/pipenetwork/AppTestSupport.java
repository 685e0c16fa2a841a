package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.WaterServer;

/**
 * Shared by the tests: the server replacement on 127.0.0.1 with its master organisation, the app
 * pointed at it, waiting on Robolectric's paused main looper, and the dialogs, popup menus and
 * started screens every test meets. ScreenTestBase extends it, so its tests call these unqualified.
 */
public class AppTestSupport {
    public static final String ADMIN = "admin", PASSWORD = "secret";
    private static String base;

    AppTestSupport() {}

    /** Starts the server once per class loader and points the app at it; returns its base URL. */
    public static synchronized String startServer() throws Exception {
        if (base == null) {
            File dir = Files.createTempDirectory("water").toFile();
            int port = WaterServer.start(0, "jdbc:h2:mem:water" + System.nanoTime(), ADMIN, PASSWORD, 30, dir);
            base = "http://127.0.0.1:" + port + "/";
        }
        LoginActivity.ip = base + "Water/";
        LoginActivity.ip_image = LoginActivity.ip_image2 = base;
        MainActivity.ip = LoginActivity.ip;
        return base;
    }

    /** A direct GET on the server, e.g. get("GetAllClusters?orgId=1"), to read back what a job stored. */
    public static String get(String nameAndQuery) throws Exception {
        try (InputStream in = new URL(base + "Water/" + nameAndQuery.replace(" ", "%20")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** get() for use inside a condition. */
    static String get0(String query) {
        try {
            return get(query);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's database, for what no endpoint reads or writes (help videos, broadcasts). */
    static Connection serverDb() throws ReflectiveOperationException {
        Field con = Class.forName("server.Db").getDeclaredField("con");
        con.setAccessible(true);
        return (Connection) con.get(null);
    }

    /**
     * A new organisation of the master's (set-up data): "Org" + x of that role (2 operator, 3
     * dealer) with room for that many users, valid for that many days, e-mail "o" + x +
     * "@example.com", phone "+91123456"; its admin "Admin" + x logs in as "a" + x with password
     * pw1234. Returns its id.
     */
    static String newOrg(String x, int users, int role, int days) throws Exception {
        return get("SetNewOrganization?masterOrgId=1&orgName=Org" + x + "&totalUsers=" + users + "&orgRole=" + role
                + "&validity=" + days + "&userName=Admin" + x + "&loginId=a" + x + "&password=pw1234&orgEmail=o" + x
                + "@example.com&orgPhone=91123456");
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the main looper and its clock (the screens use delayed handlers) until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The user allows these permissions. */
    static void allow(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The screen (or other activity) the app started last, if any, taken off the list. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start a screen (or other activity) and returns its intent. */
    static Intent nextIntent() throws InterruptedException {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextStarted()) != null);
        return intent[0];
    }

    /** The drawer screen at that position, as a drawer tap shows it. */
    static void drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.main_drawer_list)).performItemClick(null, position, position);
        idle();
    }

    /**
     * Presses a button of the newest showing alert (framework or AppCompat); the screens' loading
     * popups, which may come over it, are dialogs too.
     */
    static void dialogButton(int which) throws InterruptedException {
        View[] found = new View[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
                if (shown.get(i).isShowing()) found[0] = button(shown.get(i), which);
            return found[0] != null;
        });
        found[0].performClick();
        idle();
    }

    private static View button(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) return ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        if (d instanceof AlertDialog) return ((AlertDialog) d).getButton(which);
        return null;
    }

    static void yes() throws InterruptedException {
        dialogButton(DialogInterface.BUTTON_POSITIVE);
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

    /** The items of the popup menu shown last (the list of the newest window that has one). */
    static ListView popupMenu() throws Exception {
        idle();
        List<View> roots = windowRoots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView menu = findMenuList(roots.get(r));
            if (menu != null) return menu;
        }
        fail("no popup menu shown");
        return null;
    }

    /** Ids of the visible items of the popup menu shown last. */
    static List<Integer> popupItems() throws Exception {
        ListAdapter a = popupMenu().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) ids.add(((MenuItem) a.getItem(i)).getItemId());
        return ids;
    }

    /** Clicks the item with that id in the popup menu shown last. */
    static void popupItem(int itemId) throws Exception {
        ListView menu = popupMenu();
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

    /** The intent the launcher starts the app with (LoginActivity, action MAIN, category LAUNCHER). */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    /** Starts the server and opens LoginActivity as the given intent starts it. */
    static LoginActivity openLogin(Intent start) throws Exception {
        startServer();
        return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    /** openLogin(start) with a saved account forgotten first, so the form is used and not the auto-login. */
    static LoginActivity openLoginForm(Intent start) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("saveddata", 0).edit()
                .remove("username").remove("password").commit();
        return openLogin(start);
    }

    /** Types user and password into the login form and presses login. */
    static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.loginbtn).performClick();
    }

    /** login(ADMIN, PASSWORD): the master organisation's admin (userType 0, orgId 1). */
    public static MainActivity loginAsAdmin() throws Exception {
        return login(ADMIN, PASSWORD);
    }

    /**
     * Starts the server, opens LoginActivity from the launcher, types user and password into its
     * form, presses login, accepts the welcome dialog (and an organisation message, if any) and
     * returns the MainActivity that LoginActivity started, created and resumed. A saved account
     * is forgotten first, so the form is used and not the auto-login. Fails when no MainActivity
     * is started within 20 s.
     */
    public static MainActivity login(String user, String password) throws Exception {
        return login(user, password, launcherIntent());
    }

    /** As login(user, password), with LoginActivity started by the given intent (e.g. a VIEW on a .kml). */
    public static MainActivity login(String user, String password, Intent start) throws Exception {
        startServer();
        // The map's "flowing effect" (MapAnimator) loops for ever; Robolectric's running Choreographer
        // plays it inside a single idle()/idleFor() call that then never ends (and an animation started
        // in one test goes on in the next). So the tests' user has it off, as the general settings allow.
        OneTimeSettings.isFlowingEffectActivated = false;
        // Likewise the route-loading popup's fades start each other from their end listeners, a chain
        // Robolectric plays in one idle() call for ever: the tests show the plain loading popup instead.
        MainActivity.loadingPopup = new LoadingPopup() {
            @Override
            public void showLoadingPopUp2(android.app.Activity activity) {
                showLoadingPopUp(activity);
            }

            @Override
            public void dismissLoadingPopup2() {
                dismissLoadingPopup();
            }
        };
        typeAndLogin(openLoginForm(start), user, password);
        Intent[] main = new Intent[1];
        AlertDialog[] accepted = new AlertDialog[1];
        boolean started = idleUntil(() -> {
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main[0] = next;
                return true;
            }
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != accepted[0] && d.isShowing()) {
                accepted[0] = d;
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return false;
        });
        if (!started) throw new AssertionError("login of " + user + " did not start MainActivity");
        // the user allows the location MainActivity asks for (otherwise the permission request is a started activity)
        allow(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }
}
