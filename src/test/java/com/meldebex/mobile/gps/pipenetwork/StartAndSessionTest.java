/*
 * Robolectric tests of the start screens: logging in with right, wrong or empty fields, the stored
 * account and failed purchase that are replayed on start, password reset and change, logout, a
 * hidden mode, opening KML and KMZ files with the app, the language chosen for the next start and
 * the intro slides. They share the "saveddata" preferences read through prefs(), the static fields
 * of MainActivity and LoginActivity, and a server that AppTestSupport starts and queries through
 * get. Tests that change an account first make an organisation of their own with newOrgAdmin, so
 * organisation 1's admin, used by loginAsAdmin, stays as it was. Each test drives the screens
 * through AppTestSupport's login and drawer helpers and then checks the intent started next, the
 * dialogs and toasts shown and the server's replies.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static com.meldebex.mobile.gps.pipenetwork.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Dashboard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start, session and account and the intro slides. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSessionTest {
    /**
     * Gives each test fresh files and folders, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same preferences file the app writes its account, language and purchase into.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("saveddata", 0);
    }

    /** An organisation of its own (made on the server directly) whose admin login this returns; password "pw1234". */
    private static String newOrgAdmin() throws Exception {
        // The server has to run before the organisation can be made on it.
        AppTestSupport.startServer();
        // Up to eight digits of the clock, so repeated calls give different names; a clock of
        // 1234567891234 gives "u67891234" and the admin login "au67891234".
        String x = "u" + (System.nanoTime() % 100_000_000L);
        String id = newOrg(x, 2, 2, 30);
        // The id is the failure message; above 1 it is not the organisation that loginAsAdmin
        // uses.
        assertTrue(id, Integer.parseInt(id.trim()) > 1);
        return "a" + x;
    }

    /**
     * Opens the login screen as the launcher would.
     */
    private static LoginActivity openLogin() throws Exception {
        return AppTestSupport.openLogin(AppTestSupport.launcherIntent());
    }

    @Test
    public void loginWithRightPasswordOpensDashboard() throws Exception {
        MainActivity main = AppTestSupport.loginAsAdmin();
        assertEquals(1, MainActivity.orgId);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_frame_container) instanceof Dashboard);
        // A successful login keeps the user name for the next start.
        assertEquals(AppTestSupport.ADMIN, prefs().getString("username", null));
    }

    @Test
    public void wrongPasswordShowsAuthenticationFailedAndForgotButton() throws Exception {
        LoginActivity login = openLogin();
        typeAndLogin(login, AppTestSupport.ADMIN, "wrong");
        // idleUntil runs the looper until the condition holds and reports whether it did.
        assertTrue(AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(text(R.string.authentication_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotPwdBtn).getVisibility());
        // A failed login starts no other screen.
        assertNull(nextStarted());
    }

    @Test
    public void emptyFieldShowsToast() throws Exception {
        LoginActivity login = openLogin();
        typeAndLogin(login, "", "");
        assertEquals(text(R.string.type_valid_username_pwd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedAccountLogsInWithoutForm() throws Exception {
        // commit() writes before the login screen reads; with a stored user name, password and
        // type, the form is skipped.
        prefs().edit().putString("username", AppTestSupport.ADMIN).putString("password", AppTestSupport.PASSWORD)
                .putInt("userType", 0).commit();
        openLogin();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull("no welcome dialog", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void retryOfStoredFailedPurchaseReplaysIt() throws Exception {
        // Field 6 of the login reply is the organisation id, and field 4 of GetOrgValidity is its
        // user count.
        String org = AppTestSupport.get("GetUserByMode1?loginId=" + newOrgAdmin() + "&password=pw1234&mode=1&sessionId=0"
                + "&country=x&logFlag=1").split("#")[6];
        String users = AppTestSupport.get("GetOrgValidity?orgId=" + org).split("#")[4];
        // A purchase stored as its server request, with its time, device and event, stands for one
        // that failed; the next start offers to try it again.
        prefs().edit().putString("purchases", MainActivity.ip + "ExtendUserCount?orgId=" + org + "&totalUsers=1")
                .putString("purchaseTime", "01-01-2025 10:00").putString("purchaseDevice", "test")
                .putString("purchaseEvent", "extra_one_user").commit();
        openLogin();
        yes(); // Retry
        // A replayed purchase is removed from the preferences.
        assertTrue(AppTestSupport.idleUntil(() -> !prefs().contains("purchases")));
        // The stored request adds one user to the organisation.
        assertEquals(Integer.parseInt(users) + 1, Integer.parseInt(AppTestSupport.get("GetOrgValidity?orgId=" + org).split("#")[4]));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String user = newOrgAdmin();
        LoginActivity login = openLogin();
        typeAndLogin(login, user, "wrong");
        assertTrue(AppTestSupport.idleUntil(() -> login.findViewById(R.id.forgotPwdBtn).getVisibility() == View.VISIBLE));
        // Closes the failure alert so the forgot button can be used.
        yes();
        login.findViewById(R.id.forgotPwdBtn).performClick();
        // Kept so the wait below can tell the result dialog from this confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        yes(); // confirm
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
        assertEquals(text(R.string.reset_password_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the reset, the server's reply to the old password begins with "0#".
        assertTrue(AppTestSupport.get("GetUserByMode1?loginId=" + user + "&password=pw1234&mode=1&sessionId=0&country=x&logFlag=1")
                .startsWith("0#"));
    }

    @Test
    public void contactButtonsStartTheirIntents() throws Exception {
        LoginActivity login = openLogin();
        // The mail and SMS buttons start a wrapper whose EXTRA_INTENT carries the actual intent.
        login.findViewById(R.id.email_login).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        login.findViewById(R.id.sms_login).performClick();
        assertEquals("smsto", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        login.findViewById(R.id.call_login).performClick();
        // Calling asks for confirmation before the dialler opens.
        yes();
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        login.findViewById(R.id.whatsapp_login).performClick();
        assertEquals("com.whatsapp", nextStarted().getPackage());
        login.findViewById(R.id.fb_login).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // The logo opens the vendor's web address.
        login.findViewById(R.id.loginlogo).performClick();
        assertEquals("http://vendor.example/", nextStarted().getDataString());
    }

    @Test
    public void saModeLoginIsNotLoggedNorSaved() throws Exception {
        String user = newOrgAdmin();
        LoginActivity login = openLogin();
        // Five taps on the logo, with the home item pressed after each of the first four, switch
        // the hidden mode on.
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.imageViewLogo).performClick();
            if (i < 4) shadowOf(login).clickMenuItem(android.R.id.home);
        }
        assertEquals("SA Mode", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, user, "pw1234");
        // An alert comes up after this login; yes() goes on to the main screen.
        assertTrue(AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        yes();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // In this mode the account is not kept in the preferences.
        assertNull(prefs().getString("username", null));
        String org = AppTestSupport.get("GetUserByMode1?loginId=" + user + "&password=pw1234&mode=1&sessionId=0&country=x&logFlag=1")
                .split("#")[6];
        // Nor is the login written to the organisation's log.
        assertEquals("0", AppTestSupport.get("GetLogList?orgId=" + org).trim());
    }

    @Test
    public void kmlFileOpenedWithTheAppBecomesUnsavedRoute() throws Exception {
        // Three coordinate tuples, each on its own line, become the three points of one route.
        File kml = tmp.newFile("pipes.kml");
        Files.writeString(kml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Canal road</name>"
                + "<description>imported</description><LineString><coordinates>\n"
                + "76.2601,9.9312,0\n76.2611,9.9322,0\n76.2625,9.9330,0\n</coordinates></LineString></Placemark></Document></kml>\n");
        // A view intent aimed at the login screen, as when a file manager opens a file with the
        // app; the login carries it on to the import.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(kml)).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        AppTestSupport.login(AppTestSupport.ADMIN, AppTestSupport.PASSWORD, view);
        assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.showedToast(text(R.string.main_import_success))));
        assertEquals(1, MainActivity.DB.getListOfUnSavedRoute().size());
        int id = MainActivity.DB.getListOfUnSavedRoute().get(0);
        // The route's '#' separated details hold the placemark's name and description; the details
        // are the failure message.
        assertTrue(MainActivity.DB.getRouteDetails(id), MainActivity.DB.getRouteDetails(id).contains("#Canal road#imported#"));
        assertEquals(3, MainActivity.DB.getRoute(id).size());

        // a file manager hands a content URI without a file ending, typed KML; its tuples are on one line
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("kml", "application/vnd.google-earth.kml+xml");
        // Both mappings are registered, so the import can look up an extension for either type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("kmz", "application/vnd.google-earth.kmz");
        // A provider that only reports the KML type for any URI, so the file's kind can come from
        // its type alone.
        ShadowContentResolver.registerProviderInternal("files.manager", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "application/vnd.google-earth.kml+xml"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri doc = Uri.parse("content://files.manager/document/4711");
        // Two placemarks: the first with three-value tuples, the second with tuples of longitude
        // and latitude only.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(doc, new ByteArrayInputStream((
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Ferry lane</name><LineString><coordinates>76.27,9.94,0 76.28,9.95,0</coordinates></LineString></Placemark>"
                + "<Placemark><name>Dock road</name><LineString><coordinates>76.29,9.96 76.30,9.97 76.31,9.98</coordinates></LineString></Placemark>"
                + "</Document></kml>\n").getBytes()));
        view = new Intent(Intent.ACTION_VIEW, doc).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        AppTestSupport.login(AppTestSupport.ADMIN, AppTestSupport.PASSWORD, view);
        // The route from the first import stays, so two more make three.
        assertTrue(AppTestSupport.idleUntil(() -> MainActivity.DB.getListOfUnSavedRoute().size() == 3));
        Set<String> routes = new TreeSet<>();   // name:points of each route on the phone
        // Field 2 of the details is the name; the sorted set keeps the expected string's order
        // fixed.
        for (int route : MainActivity.DB.getListOfUnSavedRoute())
            routes.add(MainActivity.DB.getRouteDetails(route).split("#")[2] + ":" + MainActivity.DB.getRoute(route).size());
        assertEquals("[Canal road:3, Dock road:3, Ferry lane:2]", routes.toString());

        // a KMZ in a folder whose name holds a dot gets its name back after the import
        File kmz = new File(tmp.newFolder("maps.v2"), "ring.kmz");
        // The KMZ holds the first KML as its one entry, adding one route, four in all.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(Files.readAllBytes(kml.toPath()));
        }
        AppTestSupport.login(AppTestSupport.ADMIN, AppTestSupport.PASSWORD,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(kmz)).setClass(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The KMZ must still exist under its own name once the import is done.
        assertTrue(AppTestSupport.idleUntil(() -> MainActivity.DB.getListOfUnSavedRoute().size() == 4 && kmz.exists()));
    }

    @Test
    public void chosenLanguageShowsOnNextStart() throws Exception {
        MainActivity main = AppTestSupport.loginAsAdmin();
        // Opens the language screen from the drawer.
        drawer(main, MainActivity.CHANGE_LANGUAGE);
        Activity lang = Robolectric.buildActivity(ChangeLanguageActivity.class, nextStarted()).setup().get();
        ((Spinner) lang.findViewById(R.id.select_language_spinner)).setSelection(4); // Portuguese
        lang.findViewById(R.id.changeLangBtn).performClick();
        // Confirms the change, which saves the code and closes both screens.
        yes();
        assertEquals("pt", prefs().getString("language", null));
        assertTrue(main.isFinishing() && lang.isFinishing());
        Resources app = RuntimeEnvironment.getApplication().getResources(); // a new process: the phone's language
        // The app's resources and the default locale are set back to English, so only the saved
        // choice can bring Portuguese back.
        Configuration phone = new Configuration(app.getConfiguration());
        phone.setLocale(Locale.ENGLISH);
        app.updateConfiguration(phone, app.getDisplayMetrics());
        Locale.setDefault(Locale.ENGLISH);
        LoginActivity login = openLogin(); // from the launcher again; the saved account logs in
        // The saved account's auto-login starts the main screen through this intent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, nextIntent()).setup().get();
        // Both languages' strings are read, to tell which one each screen shows.
        Resources pt = resources(new Locale("pt")), en = resources(Locale.ENGLISH);
        assertShown(pt, en, R.string.login, ((TextView) login.findViewById(R.id.loginbtn)).getText());
        assertShown(pt, en, R.string.user_name, ((EditText) login.findViewById(R.id.login_username)).getHint());
        assertShown(pt, en, R.string.main_drawer_dashboard, again.getTitle());
        ListView drawer = again.findViewById(R.id.main_drawer_list);
        // Row 1 of the drawer is the map entry.
        assertShown(pt, en, R.string.main_drawer_map, (CharSequence) drawer.getAdapter().getItem(1));
    }

    /**
     * Builds resources for one locale from a copy of the app's configuration, leaving the app's
     * own resources as they are.
     */
    private static Resources resources(Locale locale) {
        Configuration c = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        c.setLocale(locale);
        return RuntimeEnvironment.getApplication().createConfigurationContext(c).getResources();
    }

    /** The screen shows the string of that language, not the English one. */
    private static void assertShown(Resources language, Resources english, int id, CharSequence shown) {
        assertEquals(language.getString(id), shown.toString());
        // Also fails when a translation equals the English text, since the check could not then
        // tell the two languages apart.
        assertNotEquals(english.getString(id), shown.toString());
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        String user = newOrgAdmin();
        MainActivity main = AppTestSupport.login(user, "pw1234");
        // Drawer position 9 shows the settings list.
        drawer(main, 9);
        assertTrue(AppTestSupport.idleUntil(() -> main.findViewById(R.id.settings_list_view) != null));
        ListView settings = main.findViewById(R.id.settings_list_view);
        // Clicks row 5, the change password entry, with a view from the adapter as that row's
        // view.
        settings.performItemClick(settings.getAdapter().getView(5, null, settings), 5, 5); // change password
        Activity change = Robolectric.buildActivity(ChangePassword.class, nextStarted()).setup().get();
        ((EditText) change.findViewById(R.id.old_password_txt)).setText("pw1234");
        ((EditText) change.findViewById(R.id.new_password_txt1)).setText("new987");
        ((EditText) change.findViewById(R.id.new_password_txt2)).setText("new987");
        change.findViewById(R.id.change_password_btn).performClick();
        assertTrue(AppTestSupport.idleUntil(change::isFinishing));
        // The new password replaces the stored one.
        assertEquals("new987", prefs().getString("password", null));
        // The server now takes the new password.
        assertNotNull(AppTestSupport.login(user, "new987"));
    }

    @Test
    public void logoutForgetsAccountAndReturnsToLogin() throws Exception {
        String user = newOrgAdmin();
        MainActivity main = AppTestSupport.login(user, "pw1234");
        // Logging out starts the login screen and closes the main one.
        drawer(main, MainActivity.LOGOUT);
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(prefs().getString("username", null));
        String org = String.valueOf(MainActivity.orgId);
        // The logout's log entry is polled for, since it may reach the server only after the
        // screen has changed.
        assertTrue(AppTestSupport.idleUntil(() -> get0("GetLogList?orgId=" + org).split("&&")[0].split("#").length == 3));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // A second of real time on the looper: an auto-login would start a screen during it.
        long until = System.nanoTime() + 1_000_000_000L;
        AppTestSupport.idleUntil(() -> System.nanoTime() > until);
        assertNull("no auto-login", nextStarted());
        // The login form starts empty.
        assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void introSlidesFromDrawer() throws Exception {
        MainActivity main = AppTestSupport.loginAsAdmin();
        drawer(main, MainActivity.INTRO);
        Intent intro = nextStarted();
        // Opens the intro from the intent the drawer started.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intro).setup().get();
        View next = splash.findViewById(R.id.splash_next_btn), back = splash.findViewById(R.id.splash_back_btn),
                register = splash.findViewById(R.id.splashregisterbtn);
        // Going forward shows the back button; going back to the first slide shows skip again.
        next.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_skip_btn).getVisibility());
        // A leftward swipe on the picture moves forward like next.
        swipeLeft(splash.findViewById(R.id.splash_imageview));
        assertEquals(View.VISIBLE, back.getVisibility());
        // Four more taps reach the slide that offers registration.
        for (int i = 0; i < 4; i++) next.performClick();
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        assertEquals(RegisterNewOrgByPayment.class.getName(), nextStarted().getComponent().getClassName());
        // A fresh intro, where skip closes it at once.
        Activity again = Robolectric.buildActivity(SplashScreenActivity.class, intro).setup().get();
        again.findViewById(R.id.splash_skip_btn).performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * Sends a leftward drag at y 100 sharing one down time: down at x 600, moves to 450 and 300,
     * up at 150, 20 ms apart, so 450 px in 60 ms.
     */
    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        float y = 100;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 450, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 150, y, 0));
    }
}
