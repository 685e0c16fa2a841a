package com.meldebex.mobile.gps.pipenetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.WaterServer;

/**
 * Shared by the tests: the server replacement on 127.0.0.1 with its master organisation, the app
 * pointed at it, and waiting on Robolectric's paused main looper.
 */
public final class AppTestSupport {
    public static final String ADMIN = "admin", PASSWORD = "secret";
    private static String base;

    private AppTestSupport() {}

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

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The intent the launcher starts the app with (LoginActivity, action MAIN, category LAUNCHER). */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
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
        RuntimeEnvironment.getApplication().getSharedPreferences("saveddata", 0).edit()
                .remove("username").remove("password").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.loginbtn).performClick();
        Intent[] main = new Intent[1];
        AlertDialog[] accepted = new AlertDialog[1];
        boolean started = idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }
}
