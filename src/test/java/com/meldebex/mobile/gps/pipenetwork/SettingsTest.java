/*
 * Robolectric tests that drive the admin's settings screens, each opened through setting(index,
 * class) from ScreenTestBase, and check what the screens show and what the server then returns.
 * The cable type, incident type and maker tests follow one pattern: add an entry through the add
 * menu item, edit it and then delete it through the row's long-press menu, with the delete
 * confirmed by yes(). The user tests work on an organisation made by newOrgAndLogin, so the user
 * list starts with the admin alone. The general settings test checks the values written to the
 * "saveddata" preferences instead of the server.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings list (drawer position 9) of an organisation's admin. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreenTestBase {

    @Test
    public void generalSettingsAreKeptOnThePhone() throws Exception {
        // The flowing-effect box is read but left untouched, so the static flag it feeds must
        // still match it after the save.
        OneTimeSettings settings = setting(0, OneTimeSettings.class);
        boolean flowing = ((CheckBox) settings.findViewById(R.id.isAddShowFlowingEffect)).isChecked();
        ((Spinner) settings.findViewById(R.id.unitSpinner)).setSelection(1);
        ((SeekBar) settings.findViewById(R.id.nearbyRangeSeekBar)).setProgress(6);
        // A prefix check, so whatever is printed after the 0.7 does not matter.
        assertTrue(textOf(settings, R.id.nearBySettingLabel).startsWith(text(R.string.range) + " : 0.7"));   // 0.1 + 6/10 km
        ((CheckBox) settings.findViewById(R.id.isAddJnTextCheckbox)).setChecked(true);
        // Runs pending looper work, such as the spinner's posted selection callback, so every
        // change is in place before save reads the fields.
        idle();
        settings.findViewById(R.id.save_button).performClick();
        // Saving closes the screen.
        assertTrue(settings.isFinishing());
        // Values are stored raw: the seek bar's progress 6 is stored, not the 0.7 it shows.
        SharedPreferences prefs = main.getSharedPreferences("saveddata", 0);
        assertEquals(1, prefs.getInt("unit", -1));
        assertEquals(6, prefs.getInt("nearByRange", -1));
        assertTrue(prefs.getBoolean("isAddJnTextMarker", false));
        assertEquals(flowing, OneTimeSettings.isFlowingEffectActivated);   // as the untouched box showed it
    }

    @Test
    public void cableTypesAreAddedEditedAndDeleted() throws Exception {
        // Entry 1 of the settings list manages cable types.
        ManageCableType manage = setting(1, ManageCableType.class);
        ListView list = manage.findViewById(R.id.cableTypeListView);
        // The add menu item starts the add screen, which next() then returns.
        shadowOf(manage).clickMenuItem(R.id.addItem);
        AddCableType add = next(AddCableType.class);
        type(add, R.id.cableTypeName, "Duct" + n);
        add.findViewById(R.id.cableTypeSave).performClick();
        // waitForRow waits until the list shows the saved name and gives its row, whose long-press
        // menu then offers edit.
        longPress(list, waitForRow(list, "Duct" + n), R.id.editmenubtn);
        AddCableType edit = next(AddCableType.class);
        // The edit screen fills its fields after it opens, so the test waits for the old name
        // before typing over it.
        waitFor(() -> textOf(edit, R.id.cableTypeName).equals("Duct" + n));
        type(edit, R.id.cableTypeName, "Pipe" + n);
        type(edit, R.id.cableTypeCode, "C" + n);
        edit.findViewById(R.id.cableTypeSave).performClick();
        // The server lists each type as '#' separated fields with the code just before the name.
        waitFor(() -> get0("GetAllCableTypes?orgId=1").contains("#C" + n + "#Pipe" + n + "#"));   // the edited code is saved
        longPress(list, waitForRow(list, "Pipe" + n), R.id.deletemenubtn);
        yes();
        // Waiting on loaded() as well means the reload after the delete has finished before the
        // server is asked.
        waitFor(() -> rowOf(list, "Pipe" + n) < 0 && loaded());
        assertTrue(!get("GetAllCableTypes?orgId=1").contains("Pipe" + n));
    }

    @Test
    public void cableTypeOfARouteIsNotDeleted() throws Exception {
        // The new type's id comes back from the server and is written into a two-vertex route, so
        // the type is in use before the screen opens.
        String typeId = get("SetCableTypeToOrg?orgId=1&cableTypeCode=&cableTypeName=Used" + n + "&cableDesc=&noOfPairs=1&width=1");
        get("SetOrphanRoute1?orgId=1&routeId=0&routeCode=U" + n + "&routeName=R" + n + "&pipeType=Used" + n + "&pipeTypeId=" + typeId
                + "&diameter=20&vertices=(1,12,78,0),(2,12.1,78.1,1)");
        ManageCableType manage = setting(1, ManageCableType.class);
        ListView list = manage.findViewById(R.id.cableTypeListView);
        longPress(list, waitForRow(list, "Used" + n), R.id.deletemenubtn);
        yes();
        // A type used by a route is refused with this toast.
        waitFor(() -> text(R.string.cable_type_in_use).equals(ShadowToast.getTextOfLatestToast()));
        // The server still holds the type after the refused delete.
        assertTrue(get("GetAllCableTypes?orgId=1").contains("Used" + n));
    }

    @Test
    public void incidentTypesAreAddedEditedAndDeleted() throws Exception {
        // Entry 2 of the settings list manages incident types.
        ManageIncidentTypes manage = setting(2, ManageIncidentTypes.class);
        ListView list = manage.findViewById(R.id.manage_incident_type_list);
        shadowOf(manage).clickMenuItem(R.id.addItem);
        AddIncidentType add = next(AddIncidentType.class);
        type(add, R.id.incident_type_name, "Cut" + n);
        add.findViewById(R.id.add_incident_type_btn).performClick();
        longPress(list, waitForRow(list, "Cut" + n), R.id.editmenubtn);
        AddIncidentType edit = next(AddIncidentType.class);
        waitFor(() -> textOf(edit, R.id.incident_type_name).equals("Cut" + n));
        type(edit, R.id.incident_type_name, "Leak" + n);
        edit.findViewById(R.id.add_incident_type_btn).performClick();
        longPress(list, waitForRow(list, "Leak" + n), R.id.deletemenubtn);
        yes();
        waitFor(() -> rowOf(list, "Leak" + n) < 0 && loaded());
        assertTrue(!get("GetIncidentTypesByOrgId?orgId=1").contains("Leak" + n));
    }

    @Test
    public void makersAreAddedEditedAndDeleted() throws Exception {
        // Entry 3 of the settings list manages makers.
        ManageMSO manage = setting(3, ManageMSO.class);
        ListView list = manage.findViewById(R.id.manage_mso_list);
        shadowOf(manage).clickMenuItem(R.id.addItem);
        AddMSOActivity add = next(AddMSOActivity.class);
        type(add, R.id.mso_name, "Maker" + n);
        add.findViewById(R.id.add_mso_btn).performClick();
        // The add screen closes itself once the server has taken the save.
        waitFor(add::isFinishing);
        resume(manage);   // back on the list, which loads again
        longPress(list, waitForRow(list, "Maker" + n), R.id.editmenubtn);
        AddMSOActivity edit = next(AddMSOActivity.class);
        // Unlike the other edit screens, this one already shows the name when it opens, so no wait
        // is needed.
        assertEquals("Maker" + n, textOf(edit, R.id.mso_name));
        type(edit, R.id.mso_name, "Brand" + n);
        edit.findViewById(R.id.add_mso_btn).performClick();
        waitFor(edit::isFinishing);
        resume(manage);
        longPress(list, waitForRow(list, "Brand" + n), R.id.deletemenubtn);
        yes();
        waitFor(() -> rowOf(list, "Brand" + n) < 0 && loaded());
        assertTrue(!get("GetMsoList?orgId=1").contains("Brand" + n));
    }

    @Test
    public void usersAreAddedEditedDisabledAndDeleted() throws Exception {
        String org = newOrgAndLogin(3);
        ManageUsers manage = setting(4, ManageUsers.class);
        ListView list = manage.findViewById(R.id.manageUserslistView);
        // A fresh organisation's list holds one row before anything is added.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);   // the admin
        shadowOf(manage).clickMenuItem(R.id.addItem);
        AddUserActivity add = next(AddUserActivity.class);
        // The type list fills after the screen opens, and setSelection(2) below needs at least
        // three entries.
        waitFor(() -> ((Spinner) add.findViewById(R.id.user_type_spinner)).getCount() > 2);
        type(add, R.id.user_name_txt, "Field Man");
        type(add, R.id.login_name_txt, "f" + n);
        type(add, R.id.login_password_txt, "pass1");
        ((Spinner) add.findViewById(R.id.user_type_spinner)).setSelection(2);
        idle();
        add.findViewById(R.id.save_user_btn).performClick();
        int row = waitForRow(list, "Field Man");
        // The row's item carries the user's id, which GetOneUser needs below.
        String userId = "" + field(list.getAdapter().getItem(row), "id");
        longPress(list, row, R.id.edituserbtn);
        AddUserActivity edit = next(AddUserActivity.class);
        waitFor(() -> textOf(edit, R.id.login_name_txt).equals("f" + n));
        type(edit, R.id.login_password_txt, "pass2");
        edit.findViewById(R.id.save_user_btn).performClick();
        waitFor(edit::isFinishing);
        // GetOneUser answers with '#' separated fields; field 3 holds the password and field 4 the
        // chosen type position, 2 here.
        String[] user = get("GetOneUser?orgId=" + org + "&userId=" + userId + "&sessionId=" + LoginActivity.sessionId
                + "&loginId=" + LoginActivity.userName).split("#");
        assertEquals("pass2", user[3]);
        assertEquals("2", user[4]);
        // Kept to tell when the list has loaded again: a reload sets a new adapter.
        Object shown = list.getAdapter();
        longPress(list, waitForRow(list, "Field Man"), R.id.enable_disablebtn);   // it is enabled: "disable"
        // stored, and the list loaded again (its loading popup would come over the next confirmation)
        waitFor(() -> get0("GetAllUsers?orgId=" + org).endsWith("#0") && list.getAdapter() != shown && loaded());
        longPress(list, waitForRow(list, "Field Man"), R.id.deleteuserbtn);
        yes();
        waitFor(() -> rowOf(list, "Field Man") < 0 && loaded());
        // Users come back separated by "&&", so a single entry means only the admin is left.
        assertEquals(1, get("GetAllUsers?orgId=" + org).split("&&").length);
    }

    @Test
    public void userLimitReachedLeadsToLicence() throws Exception {
        newOrgAndLogin(1);
        // With only the admin in the list, pressing add meets the user limit.
        ManageUsers manage = setting(4, ManageUsers.class);
        ListView list = manage.findViewById(R.id.manageUserslistView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(manage).clickMenuItem(R.id.addItem);
        yes();   // "limit reached": to the licence screen
        // Confirming the limit message starts the licence screen.
        assertEquals(LicenseDetails.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void usageLogOfOwnOrganisation() throws Exception {
        String org = newOrgAndLogin(2);
        // Entry 6 of the settings list shows usage.
        UsageStatus usage = setting(6, UsageStatus.class);
        assertEquals(View.GONE, usage.findViewById(R.id.assign_usage_btn).getVisibility());   // not the admin's own controls
        usage.findViewById(R.id.get_usage_btn).performClick();
        // The count is 1: newOrgAndLogin's own login.
        waitFor(() -> textOf(usage, R.id.usage_login_count).equals("1") && loaded());
        // Tapping the login count opens the log of who logged in.
        usage.findViewById(R.id.usage_login_count).performClick();
        LinearLayout log = usage.findViewById(R.id.userlog_layout);
        waitFor(() -> log.getVisibility() == View.VISIBLE && loaded());
        assertTrue(texts(log).contains("Admin" + n));   // who logged in
        usage.findViewById(R.id.previous_btn).performClick();   // the day before: nobody logged in
        // Moving back a day sets the static offset to -1.
        waitFor(() -> UsageStatus.dayOffset == -1 && loaded());
    }

    /**
     * Gathers every text under a view, depth first, one per line: a TextView, including subclasses
     * such as Button, gives its text and a newline, a ViewGroup gives its children's texts joined
     * in order, and any other view gives "". A layout holding labels "Admin" and "Today" yields
     * "Admin\nToday\n".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
