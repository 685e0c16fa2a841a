/*
 * Collects the old password and a new password typed twice, checks them, and sends an
 * UpdatePassword request through RequestData. The static fields newPassword, context and activity
 * let the static callback passwordChangeResponse reach this screen. They hold the values from the
 * most recently created instance. On success the callback stores the new password in
 * LoginActivity.password and in the "saveddata" preferences, then closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ChangePassword extends AppCompatActivity{
    EditText oldpassword,newpassword1,newpassword2;
    Button saveChanges;
    String  oldPassword;
    static String newPassword;
    static Context context;
    static Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        context=this;
        activity= this;
        // getSupportActionBar can return null. The caught NullPointerException then leaves the
        // remaining title and icon steps undone.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.change_password));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.passwordicon);
        }catch (NullPointerException ne){
            ne.printStackTrace();
        }
        oldpassword= (EditText)  findViewById(R.id.old_password_txt);
        newpassword1= (EditText)  findViewById(R.id.new_password_txt1);
        newpassword2= (EditText)  findViewById(R.id.new_password_txt2);
        saveChanges = (Button) findViewById(R.id.change_password_btn);
        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword = oldpassword.getText().toString();
                newPassword = newpassword2.getText().toString();
                // An empty old password and differing new entries both show the same "not
                // matching" message. Length is checked only after that, so "abc" typed twice is
                // rejected as too short and "abcd" is accepted.
                if(oldPassword.isEmpty()||!newPassword.equals(newpassword1.getText().toString()))
                {
                    Toast.makeText(context,getResources().getString(R.string.passwords_not_matching),Toast.LENGTH_SHORT).show();
                }
                else {
                    if(newPassword.length()<4)
                        Toast.makeText(context,getResources().getString(R.string.password_too_short),Toast.LENGTH_SHORT).show();
                    else
                    changePasswordRequest();
                }
            }
        });

    }
    private void changePasswordRequest() {
        // The popup opened here is dismissed only in passwordChangeResponse.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // Login and both passwords go through Uri.encode so that characters such as & or = cannot
        // split the query; orgId is appended as is.
        String query="UpdatePassword?orgId="+ MainActivity.orgId+"&loginId="+Uri.encode(LoginActivity.userName)+"&oldPassword="+Uri.encode(oldPassword)+"&newPassword="+Uri.encode(newPassword);

        String updated = MainActivity.ip+query;
        // Uri.encode already turns spaces into %20, so this replacement only affects the unencoded
        // parts, such as ip and orgId.
        updated = updated.replaceAll(" ","%20");
        // the full request carries both passwords, so only the endpoint is logged
        Log.d("api_req", MainActivity.ip+"UpdatePassword");
        new RequestData(this).execute(updated, "send", "changePassword");
    }public static void passwordChangeResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        // matches is a whole-string regex, so only an exact "0" or an empty reply counts as
        // failure, and any other text is treated as success.
        if (response.matches("0") || response.isEmpty())
            Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
        else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            LoginActivity.password=newPassword;
            SharedPreferences sp= context.getSharedPreferences("saveddata",Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed=sp.edit();
            Ed.putString("password",newPassword);
            // commit writes synchronously, so the new password is stored before the activity
            // finishes.
            Ed.commit();
            activity.finish();

        }

    }
}
