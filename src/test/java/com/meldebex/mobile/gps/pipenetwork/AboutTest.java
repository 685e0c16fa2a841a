/*
 * Opens the About screen from the drawer and checks it end to end. It covers the version text, the
 * version history panel that the version line opens and go-to-top closes, and the intents started
 * by the email, call and logo buttons.
 */
package com.meldebex.mobile.gps.pipenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The About screen (drawer position 10). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends ScreenTestBase {

    @Test
    public void versionHistoryAndContactIntents() throws Exception {
        drawer(10);
        assertEquals("App Version : 1.8", textOf(main, R.id.versiontxt));
        main.findViewById(R.id.versiontxt).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.version_history_des).getVisibility());
        main.findViewById(R.id.go_to_top).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.version_history_des).getVisibility());

        main.findViewById(R.id.emailus_btn).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the inner intent is the one
        // whose action, address, subject and body are checked.
        Intent mail = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text(R.string.email), mail.getData().getSchemeSpecificPart());
        assertEquals("Pipeline Map : " + LoginActivity.orgName, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must carry the logged-in user and the version on consecutive lines joined by a
        // single newline, in that order.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Username : " + AppTestSupport.ADMIN + "\nApp Version : 1.8"));

        main.findViewById(R.id.call_btn).performClick();
        yes();   // the note on telephone support
        // The call intent is only started after the note is confirmed, and it opens the dialer
        // with ACTION_DIAL instead of placing the call.
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + text(R.string.phone), call.getDataString());

        main.findViewById(R.id.logo).performClick();
        assertEquals("http://company.example/", nextIntent().getDataString());
    }
}
