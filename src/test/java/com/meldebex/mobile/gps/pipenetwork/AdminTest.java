/*
 * Drives the master organisation's admin screens under Robolectric and checks each change against
 * the server. Organisations are filtered, sorted, searched, created, edited, disabled, extended,
 * given users and devices, contacted and deleted; dealer allotments and sales are recorded; master
 * devices are managed and put on the distributors' list; a server job runs and a broadcast is
 * stored. Most tests make their own organisation with newOrg, work the screen through the drawer,
 * menus and dialogs, wait for the screen to finish or the list to load, and then read the server's
 * reply, splitting rows at '&&' and fields at '#'.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The master
 * organisation's admin manages organisations, dealers, the device master list, server jobs and
 * broadcasts. Organisations changed here are made by the test (the master's own stay as they are).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest extends ScreenTestBase {

    private ManageOrganizations orgs() throws Exception {
        return setting(8, ManageOrganizations.class);
    }

    private static ListView orgList(ManageOrganizations orgs) {
        return orgs.findViewById(R.id.manage_org_listview);
    }

    /** Long press on the organisation's row, then that item of its menu. */
    private static void onOrg(ManageOrganizations orgs, String name, int menuItem) throws Exception {
        ListView list = orgList(orgs);
        // The row is looked up by name on every call, because the list reloads after each change
        // and row indexes can shift between calls.
        longPress(list, waitForRow(list, name), menuItem);
    }

    /** One row of getOrganization's list for this organisation (filter all). */
    private static String orgRecord(String id) {
        // Rows are told apart by their leading id followed by '#', so an id that is the prefix of
        // another does not match. Returning an empty string instead of null lets callers test
        // isEmpty, which the delete test uses as the sign that the organisation is gone.
        for (String r : get0("GetOrganization?orgId=1&orgRole=0&sortOrder=1").split("&&")) if (r.startsWith(id + "#")) return r;
        return "";
    }

    /** A device of the master organisation, stored on the server; returns its id. */
    private static String masterDevice(String name) throws Exception {
        // The reply is taken as the new device's id; distributorsListTellsSameNamedDevicesApart
        // parses it as an int.
        return get("SetDeviceByDeviceId?orgId=1&devName=" + name + "&devColor=570&devTermText=0&devTermColor=i/p&loss=&devType=0&custDP=0");
    }

    /**
     * The device list's "assign to distributors" on that device's row. Distributors, because the
     * operators' list would go into every operator organisation the tests make.
     */
    private AssignDeviceToOrgType distributorsList(String device) throws Exception {
        // Drawer entry 13 opens the device list. The assign screen only exists after the long
        // press on the device's row, so next is called after it.
        drawer(13);
        ListView list = next(ManageDevices.class).findViewById(R.id.manage_devices_listview);
        longPress(list, waitForRow(list, device), R.id.assigntodistributorbtn);
        return next(AssignDeviceToOrgType.class);
    }

    private void filterDealers(ManageOrganizations orgs) throws Exception {
        // The filter menu opens a popup whose dealer item switches the list; with no filter
        // chosen, operators are listed.
        shadowOf(orgs).clickMenuItem(R.id.filterItem);
        popupItem(R.id.filter_del);
    }

    @Test
    public void organisationsAreFilteredSortedAndSearched() throws Exception {
        // The two organisations differ only in the last newOrg argument. The test expects OrgO in
        // the first list and OrgD only after the dealer filter.
        newOrg("O", 2, 2);
        newOrg("D", 2, 3);
        ManageOrganizations orgs = orgs();
        assertTrue(orgs.getSupportActionBar().getTitle().toString().endsWith(" - SA"));
        ListView list = orgList(orgs);
        waitForRow(list, "OrgO" + n);   // operators first
        assertEquals(-1, rowOf(list, "OrgD" + n));
        filterDealers(orgs);
        // loaded() is part of the wait so that the next assert, that OrgO is gone, sees the
        // finished reload and not the list still showing operators.
        waitFor(() -> rowOf(list, "OrgD" + n) >= 0 && loaded());
        assertEquals(-1, rowOf(list, "OrgO" + n));
        shadowOf(orgs).clickMenuItem(R.id.sortItem);
        // A single click of the sort item is expected to set the static sortType to 2, and the
        // list must then reload with the dealer still in it.
        assertEquals(2, ManageOrganizations.sortType);
        waitFor(() -> rowOf(list, "OrgD" + n) >= 0 && loaded());
        ((EditText) list.findViewById(R.id.list_search)).setText("OrgD" + n);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);   // the search box and the one organisation
    }

    @Test
    public void organisationIsCreatedAndEdited() throws Exception {
        ManageOrganizations orgs = orgs();
        shadowOf(orgs).clickMenuItem(R.id.addItem);
        AddNewOrg add = next(AddNewOrg.class);
        type(add, R.id.org_name_txt, "New" + n);
        type(add, R.id.org_size_txt, "2");
        type(add, R.id.org_validity_txt, "60");
        type(add, R.id.org_admin_fullname, "Boss" + n);
        type(add, R.id.org_admin_username, "b" + n);
        type(add, R.id.org_admin_password, "pw9876");
        type(add, R.id.org_email_txt, "n" + n + "@example.com");
        type(add, R.id.org_phone_txt, "4412345");
        add.findViewById(R.id.save_org_btn).performClick();
        // Waiting until the add screen finishes keeps the long press below from searching the list
        // before the new row can be there.
        waitFor(add::isFinishing);
        onOrg(orgs, "New" + n, R.id.editmenubtn);
        AddNewOrg edit = next(AddNewOrg.class);
        waitFor(() -> textOf(edit, R.id.org_name_txt).equals("New" + n) && loaded());
        assertEquals("2", textOf(edit, R.id.org_size_txt));
        type(edit, R.id.org_name_txt, "Renamed" + n);
        type(edit, R.id.org_remarks_txt, "moved");
        edit.findViewById(R.id.save_org_btn).performClick();
        waitFor(edit::isFinishing);
        waitForRow(orgList(orgs), "Renamed" + n);
        // Field 6 of the new admin's login reply is used as the organisation's id. In the
        // organisation record, field 1 holds the name, field 4 the remarks and field 5 the user
        // count.
        String id = get("GetUserByMode1?loginId=b" + n + "&password=pw9876&mode=1&sessionId=0&logFlag=1").split("#")[6];
        String[] org = get("GetOrganizationById?orgId=" + id).split("#");
        assertEquals("Renamed" + n, org[1]);
        assertEquals("moved", org[4]);
        assertEquals("3", org[5]);   // two users besides the admin
    }

    @Test
    public void organisationIsDisabledExtendedGivenUsersAndDeleted() throws Exception {
        String id = newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.change_status);
        yes();
        // Field 4 of the organisation's record is expected to read 0 once the status change is
        // confirmed.
        waitFor(() -> orgRecord(id).split("#")[4].equals("0") && loaded());
        onOrg(orgs, "Org" + n, R.id.extend_validity);
        // The dialog takes the admin's password and a day count. Adding 10 days should bring field
        // 9 of the record to 40.
        fillDialog(new int[]{R.id.alert_password, R.id.alert_noofdays}, AppTestSupport.PASSWORD, "10");
        waitFor(() -> orgRecord(id).split("#")[9].equals("40") && loaded());
        onOrg(orgs, "Org" + n, R.id.buyextrausersbtn);
        // Buying 3 extra users should bring field 7 of the record to 5.
        fillDialog(new int[]{R.id.alert_password, R.id.alert_noofusers}, AppTestSupport.PASSWORD, "3");
        waitFor(() -> orgRecord(id).split("#")[7].equals("5") && loaded());
        onOrg(orgs, "Org" + n, R.id.deletemenubtn);
        fillDialog(new int[]{R.id.alert_password}, AppTestSupport.PASSWORD);
        // The delete dialog asks only for the password. Afterwards the organisation drops out of
        // the list, so orgRecord returns an empty string.
        waitFor(() -> orgRecord(id).isEmpty() && loaded());
    }

    @Test
    public void wrongPasswordDeletesNothing() throws Exception {
        String id = newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.deletemenubtn);
        fillDialog(new int[]{R.id.alert_password}, "wrong");
        // A wrong password is answered with this toast, and the record must still be on the
        // server.
        assertEquals("Incorrect Password", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!orgRecord(id).isEmpty());
    }

    @Test
    public void adminPasswordIsReset() throws Exception {
        newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.reset_password);
        ResetAdminPassword reset = next(ResetAdminPassword.class);
        // The wait makes sure the admin's login, "a" plus n, has been filled in from the server
        // before the new password is typed.
        waitFor(() -> textOf(reset, R.id.org_admin_username).equals("a" + n));
        type(reset, R.id.org_admin_password, "fresh77");
        reset.findViewById(R.id.save_reset_pwd).performClick();
        waitFor(reset::isFinishing);
        // The test only checks that the new password logs in, reading field 5 of the reply; the
        // old password is not tried.
        assertEquals("1", get("GetUserByMode1?loginId=a" + n + "&password=fresh77&mode=1&sessionId=0&logFlag=1").split("#")[5]);
    }

    @Test
    public void loginMessageIsShownAtNextLogin() throws Exception {
        newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.set_msg_org);
        SetMessageToOrg msg = next(SetMessageToOrg.class);
        waitFor(ScreenTestBase::loaded);
        type(msg, R.id.admin_msg, "Hello" + n);
        // Clicking the date field must open a DatePickerDialog. yes() then confirms it with the
        // date it opened on.
        msg.findViewById(R.id.admin_date).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        yes();   // today
        msg.findViewById(R.id.save_msg_btn).performClick();
        waitFor(msg::isFinishing);
        // Logging in again as the organisation's admin replaces main. The message counts as shown
        // if any shown dialog's message view holds exactly that text.
        main = AppTestSupport.login("a" + n, "pw1234");
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            shown |= t != null && t.getText().toString().equals("Hello" + n);
        }
        assertTrue(shown);
    }

    @Test
    public void usageIsMarkedAndLoginsListed() throws Exception {
        newOrg("", 2, 2);
        String login = "GetUserByMode1?loginId=a" + n + "&password=pw1234&mode=1&sessionId=0";
        get(login + "&country=India");   // the organisation's admin logged in today
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.usage_status);
        UsageStatus usage = next(UsageStatus.class);
        usage.findViewById(R.id.get_usage_btn).performClick();
        // The single login made above should be counted once.
        waitFor(() -> textOf(usage, R.id.usage_login_count).equals("1") && loaded());
        usage.findViewById(R.id.assign_usage_btn).performClick();
        // Assign and ignore switch field 15 of the admin's login reply between 1 and 0, and each
        // state is read back with logFlag=1.
        waitFor(() -> get0(login + "&logFlag=1").split("#")[15].equals("1") && loaded());
        usage.findViewById(R.id.ignore_usage_btn).performClick();
        waitFor(() -> get0(login + "&logFlag=1").split("#")[15].equals("0") && loaded());
        usage.findViewById(R.id.user_logins_show).performClick();
        ShowUserDetails logins = next(ShowUserDetails.class);
        ListView list = logins.findViewById(R.id.userDetailsListView);
        // The login list offers e-mail per user, and the address must be the organisation's own,
        // "o" plus n at example.com.
        longPress(list, waitForRow(list, "Admin" + n), R.id.emailmenubtn);
        Intent mail = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("o" + n + "@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void devicesAreGivenToOrganisation() throws Exception {
        masterDevice("Give" + n);
        String id = newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.assigndevicebtn);
        AddDeviceToOrg give = next(AddDeviceToOrg.class);
        ListView list = give.findViewById(R.id.device_master_listview);
        int row = waitForRow(list, "Give" + n);
        waitFor(ScreenTestBase::loaded);   // the target's devices are ticked first
        tick(list, row);
        shadowOf(give).clickMenuItem(R.id.addItem);
        waitFor(give::isFinishing);
        // The device name framed by '#' must now appear in the organisation's device list.
        assertTrue(get("GetAllDevices?orgId=" + id).contains("#Give" + n + "#"));
    }

    @Test
    public void organisationIsContacted() throws Exception {
        newOrg("", 2, 2);
        ManageOrganizations orgs = orgs();
        onOrg(orgs, "Org" + n, R.id.email_org);
        Intent mail = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("o" + n + "@example.com", mail.getData().getSchemeSpecificPart());
        onOrg(orgs, "Org" + n, R.id.phone_org);
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The same digits are given with a plus to the dialer and, without the plus, in the
        // WhatsApp jid.
        assertEquals("tel:+91123456", call.getDataString());
        onOrg(orgs, "Org" + n, R.id.whatsapp_org);
        Intent chat = nextIntent();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("91123456@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void organisationWithoutEmailIsNotMailed() throws Exception {
        get("SetNewOrganization?masterOrgId=1&orgName=Org" + n + "&totalUsers=2&orgRole=2&validity=30&userName=Admin" + n
                + "&loginId=a" + n + "&password=pw1234&orgEmail=&orgPhone=91123456");
        ManageOrganizations orgs = orgs();
        while (nextStarted() != null) ;   // what was started before
        onOrg(orgs, "Org" + n, R.id.email_org);
        // With no e-mail address, the menu item must start nothing at all.
        assertNull(nextStarted());
    }

    @Test
    public void dealerAllotmentIsAddedAndDeleted() throws Exception {
        String dealer = newOrg("", 2, 3);
        ManageOrganizations orgs = orgs();
        filterDealers(orgs);
        onOrg(orgs, "Org" + n, R.id.dealerallotmentbtn);
        DealerAllotment allotments = next(DealerAllotment.class);
        shadowOf(allotments).clickMenuItem(R.id.addItem);
        AddDealerAllotment add = next(AddDealerAllotment.class);
        type(add, R.id.allotmentnum, "5");
        type(add, R.id.allotment_remarks, "first" + n);
        add.findViewById(R.id.save_allotment_btn).performClick();
        waitFor(add::isFinishing);
        ListView list = allotments.findViewById(R.id.manage_allotment_listview);
        int row = waitForRow(list, "first" + n);
        // Adding the allotment of 5 sets field 7 of the dealer's validity record to 5, and
        // deleting the allotment brings it back to 0.
        assertEquals("5", get("GetOrgValidity?orgId=" + dealer).split("#")[7]);
        longPress(list, row, R.id.deletemenubtn);
        yes();
        waitFor(() -> rowOf(list, "first" + n) < 0 && loaded());
        assertEquals("0", get("GetOrgValidity?orgId=" + dealer).split("#")[7]);
    }

    @Test
    public void dealerSaleIsMarkedPaid() throws Exception {
        // The dealer is then given one organisation unit and one user unit, and sells Sold plus n,
        // an organisation whose master is the dealer, so that the sales log has a row for it.
        String dealer = newOrg("", 2, 3);
        get("SetDLRAllotmennt?orgId=" + dealer + "&aDate=01-01-2025&aOrgUnits=1&aUserUnits=1&remarks=r&masterOrgId=1");
        get("SetNewOrganization?masterOrgId=" + dealer + "&orgName=Sold" + n + "&totalUsers=2&orgRole=2&validity=365"
                + "&userName=S&loginId=s" + n + "&password=pw1234");
        ManageOrganizations orgs = orgs();
        filterDealers(orgs);
        onOrg(orgs, "Org" + n, R.id.dealersaleslogbtn);
        DealerSalesLog sales = next(DealerSalesLog.class);
        ListView list = sales.findViewById(R.id.saleslog_listView);
        tick(list, waitForRow(list, "Sold" + n));
        shadowOf(sales).clickMenuItem(R.id.addItem);
        // Ticking the sale and pressing add should set field 8 of the dealer's sales record to 1.
        waitFor(() -> get0("GetAllDLR_Sales?orgId=" + dealer).split("#")[8].equals("1") && loaded());
    }

    @Test
    public void masterDevicesAreAddedEditedAndDeleted() throws Exception {
        drawer(13);   // "Manage devices": the master list for the master organisation
        ManageDevices devices = next(ManageDevices.class);
        assertTrue(devices.getSupportActionBar().getTitle().toString().endsWith(" - Master"));
        ListView list = devices.findViewById(R.id.manage_devices_listview);
        shadowOf(devices).clickMenuItem(R.id.addItem);
        AddNewDevices add = next(AddNewDevices.class);
        ((Spinner) add.findViewById(R.id.terminals_count_spinner)).setSelection(1);   // two terminals
        // Picking a count rebuilds the static terminalEditTexts, and the wait makes sure both
        // fields exist before the device is saved.
        waitFor(() -> AddNewDevices.terminalEditTexts != null && AddNewDevices.terminalEditTexts.size() == 2);
        type(add, R.id.device_name_txt, "Box" + n);
        add.findViewById(R.id.save_new_device).performClick();
        waitFor(add::isFinishing);
        longPress(list, waitForRow(list, "Box" + n), R.id.editmenubtn);
        AddNewDevices edit = next(AddNewDevices.class);
        waitFor(() -> textOf(edit, R.id.device_name_txt).equals("Box" + n) && loaded());
        type(edit, R.id.device_name_txt, "Case" + n);
        edit.findViewById(R.id.save_new_device).performClick();
        waitFor(edit::isFinishing);
        String[] dev = null;
        for (String r : get("GetAllDevices?orgId=1").split("&&")) if (r.contains("#Case" + n + "#")) dev = r.split("#");
        // Field 4 of the device row holds its terminals separated by commas, so two terminals
        // split into two parts.
        assertEquals(2, dev[4].split(",").length);
        longPress(list, waitForRow(list, "Case" + n), R.id.deletemenubtn);
        yes();
        waitFor(() -> rowOf(list, "Case" + n) < 0 && loaded());
        assertTrue(!get("GetAllDevices?orgId=1").contains("#Case" + n + "#"));
    }

    @Test
    public void masterDevicesAreGivenToDistributors() throws Exception {
        masterDevice("Base" + n);
        AssignDeviceToOrgType assign = distributorsList("Base" + n);
        ListView all = assign.findViewById(R.id.device_master_listview1);
        int row = waitForRow(all, "Base" + n);
        waitFor(ScreenTestBase::loaded);   // the distributors' list is ticked first
        tick(all, row);
        shadowOf(assign).clickMenuItem(R.id.addItem);
        waitFor(assign::isFinishing);
        // role=1 returns the distributors' device list, where the ticked device must now be
        // listed.
        assertTrue(get("GetDeviceByRole?orgId=1&role=1").contains("#Base" + n + "#"));
    }

    @Test
    public void distributorsListTellsSameNamedDevicesApart() throws Exception {
        // Two devices share one name, and only the second is put on the distributors' list
        // directly. The ticks must therefore follow device ids rather than names.
        int other = Integer.parseInt(masterDevice("Twin" + n)), listed = Integer.parseInt(masterDevice("Twin" + n));
        get("AssginDeviceToBaseList?orgId=1&role=1&deviceId=" + listed + "&loginId=admin");
        ListView all = distributorsList("Twin" + n).findViewById(R.id.device_master_listview1);
        waitForRow(all, "Twin" + n);
        waitFor(ScreenTestBase::loaded);
        // CustomCheckBoxListAdapter.sba is read as the tick state per row, looked up by the row
        // that holds each device id.
        assertTrue(CustomCheckBoxListAdapter.sba.get(rowWithId(all, listed)));
        assertFalse(CustomCheckBoxListAdapter.sba.get(rowWithId(all, other)));
    }

    @Test
    public void serverJobIsRun() throws Exception {
        ExecuteAPI api = setting(9, ExecuteAPI.class);
        // The job spinner must have a selection and the screen must be loaded before Execute is
        // pressed.
        waitFor(() -> ((Spinner) api.findViewById(R.id.select_api)).getSelectedItem() != null && loaded());
        idle();
        api.findViewById(R.id.execute_api_button).performClick();
        yes();
        waitFor(() -> !textOf(api, R.id.api_output_txt).isEmpty());
        // the first job, the organisations' validity: a line per organisation, the master's among them
        String[] master = get("GetOrgValidity?orgId=1").split("#");
        // The expected line is built from the master's validity record: fields 1 and 2 joined by "
        // : ", field 3 in brackets followed by " days", and then a newline.
        assertTrue(textOf(api, R.id.api_output_txt).contains(master[1] + " : " + master[2] + " (" + master[3] + " days)\n"));
    }

    @Test
    public void messageIsBroadcast() throws Exception {
        BroadcastMessage broadcast = setting(10, BroadcastMessage.class);
        type(broadcast, R.id.title_msg, "News" + n);
        type(broadcast, R.id.des_message, "Maintenance tonight");
        ((android.widget.CheckBox) broadcast.findViewById(R.id.testMsgCheckBox)).setChecked(true);
        broadcast.findViewById(R.id.save_msg_btn).performClick();
        waitFor(broadcast::isFinishing);
        // no endpoint reads broadcasts back: the row is read from the server's database
        try (PreparedStatement q = serverDb().prepareStatement("SELECT descr,notify FROM broadcast WHERE title=?")) {
            q.setString(1, "News" + n);
            ResultSet r = q.executeQuery();
            // r.next() is false when no row has this title, which fails the test before any field
            // is read.
            assertTrue(r.next());
            assertEquals("Maintenance tonight", r.getString(1));
            assertEquals(0, r.getInt(2));   // "test only": no notification
        }
    }
}
