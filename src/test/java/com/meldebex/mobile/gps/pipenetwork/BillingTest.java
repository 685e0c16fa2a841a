package com.meldebex.mobile.gps.pipenetwork;

import static com.meldebex.mobile.gps.pipenetwork.AppTestSupport.idle;
import static com.meldebex.mobile.gps.pipenetwork.AppTestSupport.newOrg;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldebex.mobile.gps.pipenetwork.util.PaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registration, pricing, licence and purchases over the unpaid store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String TAG = "b" + (System.nanoTime() % 100000);

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        PaidStore.uninstall();
    }

    /** The message of the alert the screen shows next (the loading popup is a plain Dialog, not an alert). */
    private static String alert() throws InterruptedException {
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private long lastProbe = -1, purchaseLogRows;

    /**
     * Rows the app has added to the purchase log since the first call. No endpoint reads that log,
     * so each call adds a probe row through SetPurchaseLog and counts the ids in between.
     */
    private long purchaseLogRows() {
        try {
            long id = Long.parseLong(AppTestSupport.get("SetPurchaseLog?item=probe&status=0"));
            if (lastProbe >= 0) purchaseLogRows += id - lastProbe - 1;
            lastProbe = id;
            return purchaseLogRows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses the buy button of a screen on the unpaid store: the screen's purchase listener logs
     * the store's refusal (response 4, item unavailable); no buy screen opens, no alert shows.
     */
    private static void pressUnpaid(Activity a, int button) throws Exception {
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;   // what was started before
        a.findViewById(button).performClick();
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        List<ShadowLog.LogItem> failed = ShadowLog.getLogsForTag("License Failed");
        assertEquals("IabHelper error - 4", failed.get(failed.size() - 1).msg);
    }

    /** Presses the button again, now on a store where the user pays: returns the sku that was bought. */
    private static String buyPaid(Activity a, int button) {
        PaidStore store = PaidStore.install();
        a.findViewById(button).performClick();
        idle();
        return store.pay(a);
    }

    /** A new organisation (role, users, days of validity) made on the server; its admin is logged in. Returns its id. */
    private static String newOrgLoggedIn(int role, int users, int days) throws Exception {
        String x = "l" + (System.nanoTime() % 100000000L);
        String id = newOrg(x, users, role, days);
        AppTestSupport.login("a" + x, "pw1234");
        assertEquals(id, "" + LoginActivity.orgId);
        return id;
    }

    /** GetOrgValidity field i of an organisation. */
    private static String validity(String orgId, int i) throws Exception {
        return AppTestSupport.get("GetOrgValidity?orgId=" + orgId).split("#")[i];
    }

    /** The licence details screen as Settings opens it, once GetOrgValidity has answered. */
    private static LicenseDetails openLicenseDetails() throws Exception {
        LicenseDetails d = Robolectric.buildActivity(LicenseDetails.class).setup().get();
        TextView valid = d.findViewById(R.id.org_date_textview);
        assertTrue(AppTestSupport.idleUntil(() -> valid.getText().length() > 0));
        return d;
    }

    /** The registration screen as Login's "New user" opens it, with its licence type chosen and the common fields filled. */
    private static RegisterNewOrgByPayment openRegistration(int licence, String adminName, String mail) throws Exception {
        RegisterNewOrgByPayment a = Robolectric.buildActivity(RegisterNewOrgByPayment.class).setup().get();
        assertEquals(PricingActivity.class.getName(),   // the pricing list it opens on top
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        idle();
        RegisterNewOrgByPayment.licenseTypeSpinner.setSelection(licence);
        idle();
        ((EditText) a.findViewById(R.id.org_admin_fullname)).setText(adminName);
        ((EditText) a.findViewById(R.id.org_email_reg)).setText(mail);
        ((EditText) a.findViewById(R.id.org_phone_reg)).setText("+9198765" + (System.nanoTime() % 10000));
        return a;
    }

    /**
     * Free Demo: orgId 4 is the demo organisation, held from the server's start (no ordinary
     * organisation gets it); SetRegisterLog with licence D makes a login there, which logs in with the mailed credentials.
     */
    @Test
    public void demoRegistrationLogsInToTheDemoOrganisation() throws Exception {
        for (int i = 0; i < 4; i++) assertNotEquals("4", newOrg(TAG + "x" + i, 1, 2, 30));   // also the fourth made on a new server
        String name = "Demo Admin " + TAG, mail = TAG + "demo@example.org";
        RegisterNewOrgByPayment a = openRegistration(0, name, mail);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            a.findViewById(R.id.save_org_btn).performClick();
            assertTrue(alert().contains(mail));
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("to: " + Pattern.quote(mail) + " \\| Demo login \\| login name: (\\w+), password: (\\w+)")
                .matcher(printed.toString());
        assertTrue(printed.toString(), m.find());
        AppTestSupport.login(m.group(1), m.group(2));
        assertEquals(4, LoginActivity.orgId);
        assertEquals("Demo", LoginActivity.orgName);
        assertEquals(1, LoginActivity.userType);
    }

    /** Paid licence: the unpaid store sells nothing; paid from the test, SetRegisterLog and SetPurchaseLog follow. */
    @Test
    public void paidRegistrationNeedsAPurchase() throws Exception {
        String org = "Org " + TAG, login = "adm" + TAG;
        RegisterNewOrgByPayment a = openRegistration(2, "Admin " + TAG, TAG + "paid@example.org");
        ((EditText) a.findViewById(R.id.org_name_reg)).setText(org);
        ((EditText) a.findViewById(R.id.org_admin_username)).setText(login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));   // the login name check after typing pauses
        assertTrue(AppTestSupport.idleUntil(() -> RegisterNewOrgByPayment.isLoginNameAvail));

        purchaseLogRows();
        pressUnpaid(a, R.id.save_org_btn);
        assertFalse(AppTestSupport.get("GetOrganization?orgId=1").contains(org));

        assertEquals("pipelinemap_one_register", buyPaid(a, R.id.save_org_btn));
        assertTrue(alert().contains(TAG + "paid@example.org"));
        assertTrue(AppTestSupport.get("GetOrganization?orgId=1").contains(org));
        assertTrue(AppTestSupport.idleUntil(() -> purchaseLogRows() == 1));
    }

    /** The pricing list shows its plans, the demo one free; a tapped plan presets the licence type. */
    @Test
    public void pricingListPresetsTheLicenceType() throws Exception {
        RegisterNewOrgByPayment reg = Robolectric.buildActivity(RegisterNewOrgByPayment.class).setup().get();
        Intent pricing = shadowOf(reg).getNextStartedActivity();
        PricingActivity p = Robolectric.buildActivity(PricingActivity.class, pricing).setup().get();
        LinearLayout list = p.findViewById(R.id.activity_pricing);
        assertTrue(AppTestSupport.idleUntil(() -> list.getChildCount() == 5));
        assertEquals(p.getString(R.string.free), ((TextView) list.getChildAt(0).findViewById(R.id.price_txt)).getText().toString());

        list.getChildAt(0).findViewById(R.id.pricing_item).performClick();
        assertTrue(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, RegisterNewOrgByPayment.licenseTypeSpinner.getSelectedItemPosition());
    }

    /** The licence details of the logged-in organisation, as GetOrgValidity reports them. */
    @Test
    public void licenseDetailsShowTheOrganisationsLicence() throws Exception {
        String org = newOrgLoggedIn(2, 2, 40);
        LicenseDetails d = openLicenseDetails();
        assertEquals("Valid till : " + validity(org, 2), ((TextView) d.findViewById(R.id.org_date_textview)).getText().toString());
        assertEquals("40 days remaining", ((TextView) d.findViewById(R.id.org_expiry_days)).getText().toString());
        assertEquals("2 Users License", ((TextView) d.findViewById(R.id.org_user_count)).getText().toString());
        assertEquals("Org Code : " + validity(org, 6), ((TextView) d.findViewById(R.id.referal_code_txt)).getText().toString());
    }

    /** Renewing a licence near its end: not sold by the unpaid store; paid, ExtendOrgValidity adds a year. */
    @Test
    public void renewLicenseNeedsAPurchase() throws Exception {
        String org = newOrgLoggedIn(2, 2, 10);
        LicenseDetails d = openLicenseDetails();
        purchaseLogRows();
        pressUnpaid(d, R.id.renew_license_btn);
        assertEquals("10", validity(org, 3));

        assertEquals("renew_two", buyPaid(d, R.id.renew_license_btn));
        assertEquals(d.getString(R.string.purchase_completed_sucessfully), alert());
        assertEquals("375", validity(org, 3));
        assertTrue(AppTestSupport.idleUntil(() -> purchaseLogRows() == 1));
    }

    /** A web licence: not sold by the unpaid store; paid, ExtendOrgValidity adds a year. */
    @Test
    public void webLicenseNeedsAPurchase() throws Exception {
        String org = newOrgLoggedIn(2, 1, 200);
        LicenseDetails d = openLicenseDetails();
        purchaseLogRows();
        pressUnpaid(d, R.id.buy_web_license_btn);
        assertEquals("200", validity(org, 3));

        assertEquals("pipelinemap_one_register", buyPaid(d, R.id.buy_web_license_btn));
        assertEquals(d.getString(R.string.purchase_completed_sucessfully), alert());
        assertEquals("565", validity(org, 3));
        assertTrue(AppTestSupport.idleUntil(() -> purchaseLogRows() == 1));
    }

    /** Extra users from the licence details: not sold by the unpaid store; paid, ExtendUserCount adds them. */
    @Test
    public void extraUsersNeedAPurchase() throws Exception {
        String org = newOrgLoggedIn(2, 1, 100);
        LicenseDetails d = openLicenseDetails();
        d.findViewById(R.id.buy_extra_btn).performClick();
        BuyExtraUsers b = Robolectric.buildActivity(BuyExtraUsers.class, shadowOf(d).getNextStartedActivity()).setup().get();
        idle();
        ((Spinner) b.findViewById(R.id.extra_license_spinner)).setSelection(1);   // 2 extra users
        idle();
        purchaseLogRows();
        pressUnpaid(b, R.id.buy_extra_button);
        assertEquals("1", validity(org, 4));

        assertEquals("extra_two_user", buyPaid(b, R.id.buy_extra_button));
        assertEquals(b.getString(R.string.purchase_completed_sucessfully), alert());
        assertEquals("3", validity(org, 4));
        assertTrue(AppTestSupport.idleUntil(() -> purchaseLogRows() == 1));
    }

    /**
     * From a dealer's own login: the drawer's dealer allotment sells a pack of 10
     * credits only on a paid store (SetDLRAllotmennt allots them); Settings' "Manage organisations"
     * then creates an organisation with one of them, a sale in the dealer's sales log.
     */
    @Test
    public void dealerBuysCreditsAndCreatesAnOrganisation() throws Exception {
        String dealer = newOrgLoggedIn(3, 1, 100);
        MainActivity main = MainActivity.mainActivity;
        AppTestSupport.drawer(main, MainActivity.DEALER_ALLOTMENT);
        DealerAllotment allotments = Robolectric.buildActivity(DealerAllotment.class, AppTestSupport.nextIntent()).setup().get();
        shadowOf(allotments).clickMenuItem(R.id.addItem);
        AddDealerAllotment a = Robolectric.buildActivity(AddDealerAllotment.class, shadowOf(allotments).getNextStartedActivity())
                .setup().get();
        TextView credits = a.findViewById(R.id.creditlimittxt);
        assertTrue(AppTestSupport.idleUntil(() -> credits.getText().toString().startsWith("0 ")));
        pressUnpaid(a, R.id.save_allotment_btn);
        assertEquals("0", validity(dealer, 7));

        assertEquals("networkmap_allot_ten_org", buyPaid(a, R.id.save_allotment_btn));
        assertTrue(AppTestSupport.idleUntil(a::isFinishing));
        assertEquals("10", validity(dealer, 7));

        AppTestSupport.drawer(main, 9);
        ScreenTestBase.tick(main.findViewById(R.id.settings_list_view), 8);
        ManageOrganizations orgs = Robolectric.buildActivity(ManageOrganizations.class, AppTestSupport.nextIntent()).setup().get();
        shadowOf(orgs).clickMenuItem(R.id.addItem);
        AddNewOrg add = Robolectric.buildActivity(AddNewOrg.class, shadowOf(orgs).getNextStartedActivity()).setup().get();
        TextView left = add.findViewById(R.id.creditlimittxt);
        assertTrue(AppTestSupport.idleUntil(() -> left.getText().toString().startsWith("10 ")));
        String name = "Shop" + TAG + dealer;
        ((EditText) add.findViewById(R.id.org_name_txt)).setText(name);
        ((EditText) add.findViewById(R.id.org_admin_fullname)).setText("Owner");
        ((EditText) add.findViewById(R.id.org_admin_username)).setText("s" + TAG + dealer);
        ((EditText) add.findViewById(R.id.org_email_txt)).setText("s" + dealer + "@example.com");
        ((EditText) add.findViewById(R.id.org_phone_txt)).setText("4412345");
        add.findViewById(R.id.save_org_btn).performClick();
        assertTrue(AppTestSupport.idleUntil(add::isFinishing));
        ScreenTestBase.waitForRow(orgs.findViewById(R.id.manage_org_listview), name);
        try (PreparedStatement q = AppTestSupport.serverDb().prepareStatement("SELECT password FROM app_user WHERE login_name=?")) {
            q.setString(1, "s" + TAG + dealer);
            ResultSet admin = q.executeQuery();
            assertTrue(admin.next() && admin.getString(1).length() >= 10);   // the generated admin password
        }
        assertEquals("9", validity(dealer, 7));
        AppTestSupport.drawer(main, MainActivity.DEALER_SALES_LOG);   // the sale, in the dealer's own log
        DealerSalesLog sales = Robolectric.buildActivity(DealerSalesLog.class, AppTestSupport.nextIntent()).setup().get();
        ScreenTestBase.waitForRow(sales.findViewById(R.id.saleslog_listView), name);
    }
}
