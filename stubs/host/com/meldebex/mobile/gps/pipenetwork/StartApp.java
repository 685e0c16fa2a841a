// Host stand-in: plays the phone and its launcher on this machine, starting the server replacement
// and the app's launcher activity under Robolectric (README, "Start").
package com.meldebex.mobile.gps.pipenetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import server.WaterServer;

/**
 * The host's part of the app on this machine, standing in for a phone and its launcher: starts the
 * server replacement (stubs/server) on 127.0.0.1 with a file database under the build folder,
 * points the app at it and runs LoginActivity under Robolectric with the launcher intent. Given
 * -Dlogin and -Dpassword it types them into the login form, presses login, accepts the welcome
 * dialog and opens the main screen. Every screen shown is saved as a PNG (in a folder emptied at
 * start), whose path is printed.
 * It asserts nothing and is no part of the test run (README, "Start"):
 * <pre>
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dlogin=NAME -Dpassword=PW
 * </pre>
 * The server's master admin is -Dadmin / -DadminPassword (default: -Dlogin / -Dpassword; with
 * neither, random ones that are printed), validity -Ddays (default 30). The database keeps its
 * data between runs; its admin is made on the first run only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private File shots;
    private int shotNumber;

    @Test
    public void start() throws Exception {
        String login = System.getProperty("login", ""), password = System.getProperty("password", "");
        String admin = System.getProperty("admin", login), adminPassword = System.getProperty("adminPassword", password);
        if (admin.isEmpty() || adminPassword.isEmpty()) {
            admin = "a" + random(6).toLowerCase();
            adminPassword = random(8);
            System.out.println("server admin (made on the first run only): " + admin + " / " + adminPassword);
        }
        File dir = new File(System.getProperty("build.dir", "target"), "startapp").getAbsoluteFile();
        shots = new File(dir, "screens");
        File[] old = shots.listFiles();   // the screens of an earlier run go
        if (old != null) for (File f : old) f.delete();
        shots.mkdirs();
        int port = WaterServer.start(0, "jdbc:h2:file:" + new File(dir, "water").getPath(), admin, adminPassword,
                Integer.parseInt(System.getProperty("days", "30")), new File(dir, "files"));
        try {
            String base = "http://127.0.0.1:" + port + "/";
            LoginActivity.ip = base + "Water/";
            LoginActivity.ip_image = LoginActivity.ip_image2 = base;
            MainActivity.ip = LoginActivity.ip;
            System.out.println("server: " + LoginActivity.ip);
            run(login, password);
        } finally {
            WaterServer.stop();
        }
    }

    private void run(String login, String password) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        idle(500);
        save(loginActivity.getWindow().getDecorView(), "login");
        if (login.isEmpty()) {
            System.out.println("no -Dlogin/-Dpassword: the login screen only");
            return;
        }
        ((EditText) loginActivity.findViewById(R.id.login_username)).setText(login);
        ((EditText) loginActivity.findViewById(R.id.login_password)).setText(password);
        save(loginActivity.getWindow().getDecorView(), "login_filled");
        loginActivity.findViewById(R.id.loginbtn).performClick();

        Intent main = null;
        Dialog accepted = null;
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (main == null && System.nanoTime() < deadline) {
            idle(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main = next;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (main == null && d instanceof AlertDialog && d != accepted && d.isShowing()) {
                accepted = d;
                idle(200);
                save(d.getWindow().getDecorView(), "dialog");
                View ok = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                ok.performClick();
            }
        }
        if (main == null) {
            System.out.println("the main screen was not opened (see the last dialog)");
            return;
        }
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle(3000);
        save(mainActivity.getWindow().getDecorView(), "main");
    }

    /** Runs the main looper for about ms milliseconds (network replies arrive on it). */
    private static void idle(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.nanoTime() < end);
    }

    private void save(View view, String name) throws Exception {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            System.out.println("screen " + name + " not laid out");
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File out = new File(shots, String.format("%02d_%s.png", ++shotNumber, name));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screen: " + out.getPath());
    }

    private static String random(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(r.nextInt(abc.length())));
        return b.toString();
    }
}
