package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the list-screen tests (incidents, patrols, designs, settings, super admin, about):
 * logs in as the master admin, opens the screens the app starts, presses popup-menu items and
 * dialog buttons, and finds list rows by their text.
 */
abstract class ScreenTestBase {
    MainActivity main;
    /** Makes this test's names unique (server data and static fields outlive a test). */
    String n;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        // a spinner's setSelection notifies after layout, as on a device (Robolectric's shortcut
        // notifies at once, even for position -1)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        main = AppTestSupport.loginAsAdmin();
        n = String.valueOf(System.nanoTime() % 1_000_000_000L);
    }

    @After
    public void closeScreens() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    static String get(String query) throws Exception {
        return AppTestSupport.get(query);
    }

    /** get() for use inside a condition. */
    static String get0(String query) {
        try {
            return get(query);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new organisation of the master's (set-up data): "Org" + tag + n of that role (2 operator,
     * 3 dealer) with room for that many users, e-mail "o" + tag + n + "@example.com", phone
     * "+91123456"; its admin "Admin" + tag + n logs in as "a" + tag + n with password pw1234.
     * Returns its id.
     */
    String newOrg(String tag, int users, int role) throws Exception {
        return get("SetNewOrganization?masterOrgId=1&orgName=Org" + tag + n + "&totalUsers=" + users + "&orgRole=" + role
                + "&validity=30&userName=Admin" + tag + n + "&loginId=a" + tag + n + "&password=pw1234&orgEmail=o" + tag + n
                + "@example.com&orgPhone=91123456");
    }

    /** newOrg("", users, 2), and its admin logs in and is then the user of main. Returns its id. */
    String newOrgAndLogin(int users) throws Exception {
        String id = newOrg("", users, 2);
        main = AppTestSupport.login("a" + n, "pw1234");
        return id;
    }

    /** Runs the main looper and its clock (the screens use delayed handlers) until the condition holds. */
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

    /** No request of the screens is waiting for its reply (they show the loading popup meanwhile). */
    static boolean loaded() {
        Dialog d = MainActivity.loadingPopup.mySpinnerDialog;
        return d == null || !d.isShowing();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Creates and shows the screen the app started last; it must be of that class. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return (T) open(intent);
    }

    static Intent nextIntent() throws InterruptedException {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The screen comes back to the front (e.g. after the screen it started finished). */
    void resume(Activity a) {
        for (ActivityController<? extends Activity> c : opened) if (c.get() == a) c.pause().resume();
        idle();
    }

    /** The drawer screen at that position, as a drawer tap shows it. */
    void drawer(int position) {
        ((ListView) main.findViewById(R.id.main_drawer_list)).performItemClick(null, position, position);
        idle();
    }

    /** Presses a button of the newest showing dialog (framework or AppCompat alert). */
    static void dialogButton(int which) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && button(ShadowDialog.getLatestDialog(), which) != null);
        button(ShadowDialog.getLatestDialog(), which).performClick();
        idle();
    }

    private static View button(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) return ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        if (d instanceof android.app.AlertDialog) return ((android.app.AlertDialog) d).getButton(which);
        return null;
    }

    static void yes() throws InterruptedException {
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses the row of the list and clicks that item of the popup menu it shows. */
    static void longPress(ListView list, int row, int menuItemId) throws Exception {
        View v = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, v, row, row);
        popupItem(menuItemId);
    }

    static void tick(AdapterView<?> list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** The items of the popup menu shown last (the list of the newest window that has one). */
    @SuppressWarnings("unchecked")
    static ListView popupMenu() throws Exception {
        idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(global));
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

    /** Index of the first row whose item title (or text) contains the text, -1 if none. */
    static int rowOf(AdapterView<?> list, String text) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) if (label(a.getItem(i)).contains(text)) return i;
        return -1;
    }

    static int waitForRow(AdapterView<?> list, String text) throws InterruptedException {
        waitFor(() -> rowOf(list, text) >= 0);
        return rowOf(list, text);
    }

    /** Index of the row whose item has that id, -1 if none. */
    static int rowWithId(AdapterView<?> list, int id) {
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) if (Integer.valueOf(id).equals(field(a.getItem(i), "id"))) return i;
        return -1;
    }

    /** The item's title and description fields if it has them (the app's list items), else its text. */
    static String label(Object item) {
        Object title = field(item, "title");
        return title == null ? String.valueOf(item) : title + "\n" + field(item, "description");
    }

    static Object field(Object item, String name) {
        try {
            return item == null ? null : item.getClass().getField(name).get(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
