package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.PreparedStatement;
import java.time.LocalDate;

/**
 * The licence branches of the login:
 * an organisation's admin logs in through the login form while the server reports the user
 * disabled, the organisation disabled, its usage exceeded or its licence expired.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends MapTestBase {

    /** Logs in through the form: the alert's message, once OK is pressed; no screen is started. */
    private static String refusedLogin(String login) throws Exception {
        typeAndLogin(openLoginForm(launcherIntent()), login, "pw1234");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(nextStarted());
        return message;
    }

    /** Presses the screen's save button: it says that and stays open. */
    private static void saveRefused(Activity screen, int button, int toast) {
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        idle();
        assertEquals(text(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** Records a new route on the map and saves its filled form: refused with that toast. */
    private void newRouteRefused(int toast) throws Exception {
        Activity save = recordRoute(13.5, 79.5, 13.51, 79.5, 13.52, 79.51);
        type(save, R.id.routecodetxt, "W1");
        type(save, R.id.routenametxt, "New " + n);
        type(save, R.id.pipesize_txt, "25");
        loaded(save, R.id.cable_type_spinner, R.id.manufacturer_spinner);
        saveRefused(save, R.id.savepathbtn, toast);
    }

    @Test
    public void loginLicenceBranches() throws Exception {
        String org = newOrg("", 2, 2), login = "a" + n, user = get("GetAllUsers?orgId=" + org).split("#")[0];
        get("SetCableTypeToOrg?orgId=" + org + "&cableTypeCode=T&cableTypeName=Duct&noOfPairs=1");   // the route form needs a type and an MSO
        get("SetMsoList?orgId=" + org + "&msoName=Maker");
        String route = get("SetOrphanRoute1?orgId=" + org + "&routeId=0&routeCode=C&routeName=Old" + n + "&remarks=r&flag=0"
                + "&diameter=20&instDate=01-01-2020&outerColor=Red&flowDirection=0&vertices=(1,13.0,79.0,0),(2,13.0,79.1,10.8)");

        // status 0: the user is disabled by the organisation's admin
        get("UpdateUserStatus?orgId=" + org + "&userId=" + user + "&status=0");
        assertEquals(text(R.string.you_are_disabled_by_admin), refusedLogin(login));
        get("UpdateUserStatus?orgId=" + org + "&userId=" + user + "&status=1");

        // status 2: the organisation is disabled by the super admin
        get("UpdateOrganizationStatus?orgId=" + org + "&status=0");
        assertEquals(text(R.string.access_denied_contact_solution_provider), refusedLogin(login));
        get("UpdateOrganizationStatus?orgId=" + org + "&status=1");

        // usage exceeded ("assign usage" of the super admin): the user comes in, a new route is refused
        get("GetOrgUserLimitbyId?orgId=" + org);
        main = login(login, "pw1234");
        newRouteRefused(R.string.usage_exceeded_msg);
        get("UpdateOrgUserLimit?orgId=" + org);

        // status 3: the licence ran out yesterday (no endpoint sets a past date): the user comes in,
        // a new route, cable and junction are refused
        try (PreparedStatement q = serverDb().prepareStatement("UPDATE org SET valid_till=? WHERE id=?")) {
            q.setObject(1, LocalDate.now().minusDays(1));
            q.setInt(2, Integer.parseInt(org));
            assertEquals(1, q.executeUpdate());
        }
        main = login(login, "pw1234");
        GoogleMap map = showRoutes(route, "Old" + n);
        tap(map, marker(map, "Old" + n)).findViewById(R.id.resolvebtn).performClick();   // view cables
        Activity cables = next(ViewCablesUnderRoute.class);
        shadowOf(cables).clickMenuItem(R.id.addItem);
        AddCableActivity cable = next(AddCableActivity.class);
        type(cable, R.id.cable_code_txt, "K" + n);
        saveRefused(cable, R.id.save_button, R.string.paidversion_expired_msg);
        Activity junction = longPress(map, new LatLng(13.0, 79.05), 1);
        waitFor(() -> junction.findViewById(R.id.savejunctionbutton) != null);
        type(junction, R.id.junction_name, "Box" + n);
        saveRefused(junction, R.id.savejunctionbutton, R.string.paidversion_expired_msg);
        newRouteRefused(R.string.paidversion_expired_msg);
        assertEquals("0", get("GetAllCablesInRoute?orgId=" + org + "&routeId=" + route));
        assertEquals("0", get("GetJunctions?orgId=" + org));
        assertFalse(get("GetAllOrhpanRoutes?orgId=" + org).contains("New " + n));
    }
}
