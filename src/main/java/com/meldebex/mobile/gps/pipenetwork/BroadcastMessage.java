/*
 * Collects a title, a description and an image URL from a form and sends them to the server as one
 * query-string request appended to MainActivity.ip. The Send button checks that title and
 * description are non-empty, shows the shared loading popup and hands the URL to RequestData with
 * the tag broadcastMsgToAll. The static responseSendMsgToAll then dismisses the popup, shows a
 * toast and closes the screen on success. It reaches the screen through static fields set in
 * onCreate.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BroadcastMessage extends AppCompatActivity {
    /**
     * Set in onCreate so the static response handler can show toasts and finish the screen; they
     * point at the instance created last.
     */
    static Context context;
    static Activity activity;
    Button saveBtn, cancelBtn;
    EditText title, description, imgUrl;
    CheckBox istestCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_message);
        context = this;
        activity = this;
        // The action bar may be absent, so a null from getSupportActionBar is caught and only its
        // stack trace printed; the rest of the setup runs either way.
        try {
            getSupportActionBar().setTitle("Broadcast Message");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.sym_action_chat);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        saveBtn = findViewById(R.id.save_msg_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessageRequest();
            }
        });
        cancelBtn = findViewById(R.id.cancel_msg_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (EditText) findViewById(R.id.title_msg);
        description = (EditText) findViewById(R.id.des_message);
        imgUrl = (EditText) findViewById(R.id.url_msg);
        EditTextFilter et = new EditTextFilter();
        // Only the title gets the filters built by EditTextFilter with 50; the description and URL
        // fields take input unfiltered.
        title.setFilters(et.setCharFilter(50));
        istestCheckBox = (CheckBox) findViewById(R.id.testMsgCheckBox);
    }


    /**
     * Checks the title before the description and returns on the first empty one, so at most one
     * field shows the required error per press; text made only of spaces counts as filled.
     */
    private boolean validate(String s_title, String s_description) {
        if (s_title.isEmpty()) {
            title.setError(getResources().getString(R.string.required));
            return false;
        }
        if (s_description.isEmpty()) {
            description.setError(getResources().getString(R.string.required));
            return false;
        }
        return true;
    }

    private void sendMessageRequest() {
        String s_title = title.getText().toString();
        String s_description = description.getText().toString();
        String url = imgUrl.getText().toString();
        // The test checkbox only changes NotifiFlag: checked sends 0 and unchecked sends 1, and
        // the message is sent in both cases.
        String sendNotification = "1"; // 1 for send, 0 for not sending
        if (istestCheckBox.isChecked()) {
            sendNotification = "0";
        }
        if (validate(s_title, s_description)) {
            MainActivity.loadingPopup.showLoadingPopUp(this);
            // The free-text values and the login name go through Uri.encode, while orgId is
            // appended as it is.
            String getlocations = "SetBroadcastMessage?orgId=" + LoginActivity.orgId +
                    "&description=" + Uri.encode(s_description) +
                    "&title=" + Uri.encode(s_title) +
                    "&imgUrl=" + Uri.encode(url) +
                    "&NotifiFlag=" + sendNotification +
                    "&loginId=" + Uri.encode(LoginActivity.userName);
            String req = MainActivity.ip + getlocations;
            // Turns any remaining spaces, such as in the unencoded orgId or the IP prefix, into
            // %20.
            req = req.replaceAll(" ", "%20");
            Log.d("api_req", req);
            new RequestData(this).execute(new String[]{req, "send", "broadcastMsgToAll"});
        }
    }

    public static void responseSendMsgToAll(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches needs the whole string to equal 0, so a reply of 0 or an empty reply counts as
        // failure and keeps the screen open; any other text, for example 10, counts as success.
        if (response.matches("0") || response.isEmpty())
            Toast.makeText(context, "Failed to send", Toast.LENGTH_LONG).show();
        else {
            Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
