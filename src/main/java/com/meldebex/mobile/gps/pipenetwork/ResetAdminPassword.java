/*
 * Lets an administrator view and reset the admin account of the organisation passed in as orgId.
 * onCreate calls loadDataRequest, and the reply reaches the static loadDataResponse, which fills
 * the three fields and sets userId. Save runs resetPwdRequest, which does nothing until userId is
 * known, then validates the input and sends the update. resetPwdResponse reports the result and,
 * on success, refreshes the ManageOrganizations list and closes. The views and handles are static
 * so these static callbacks can reach the open screen.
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

public class ResetAdminPassword extends Activity {
    static Context context;
    static Activity activity;

    int orgId;
    static EditText adminFullName,adminLoginName,adminPassword;
    static CheckBox sendSmsEmailCheckbox;
    Button saveBtn,cancelBtn;
    /**
     * Emptied in onCreate so no earlier instance's user is reused; it stays empty until
     * loadDataResponse parses a reply.
     */
    static String userId="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_admin_password);
        // Touches outside the window do not close the screen; only Save success or Cancel finishes
        // it.
        setFinishOnTouchOutside(false);
        context=this;
        activity=this;
        userId="";
        Bundle b=getIntent().getExtras();
        // Without an "orgId" extra the value stays 0, which turns both loadDataRequest and
        // resetPwdRequest into no-ops.
        if (b.containsKey("orgId"))
            orgId=b.getInt("orgId");
        adminFullName=(EditText)findViewById(R.id.org_admin_fullname);
        adminLoginName=(EditText)findViewById(R.id.org_admin_username);
        adminPassword=(EditText)findViewById(R.id.org_admin_password);
        sendSmsEmailCheckbox=(CheckBox)findViewById(R.id.sendSmsEmailCheckbox);

        EditTextFilter editTextFilter=new EditTextFilter();
        adminFullName.setFilters(editTextFilter.setCharFilter(50));

        saveBtn=(Button)findViewById(R.id.save_reset_pwd);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPwdRequest(orgId);//updating on server
            }
        });

        cancelBtn=(Button)findViewById(R.id.cancel_reset_pwd);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadDataRequest(orgId);
    }
    private static void loadDataRequest(int orgId){
        if (orgId>0){
            MainActivity.loadingPopup.showLoadingPopUp(activity);
            String uri ="GetUserByFlag?orgId=" + orgId;
            uri = (MainActivity.ip + uri).replaceAll(" ", "%20");
            Log.d("api_req", uri);
            // The reply is matched to this request by the tag "loadAdminFromMaster".
            new RequestData(context).execute(new String[]{uri, "send", "loadAdminFromMaster"});
        }
    }
    public static void loadDataResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context,"Failed",Toast.LENGTH_SHORT).show();
        }
        else{
            if (response.length()>0){
                // A limit of -1 keeps trailing empty fields: "7#Name#login#" yields four parts
                // with an empty password instead of three.
                String [] adminDetails=response.split("#", -1);
                // Needs at least id, full name, login and password; a shorter reply fails and
                // leaves userId empty.
                if (adminDetails.length<4) {
                    Toast.makeText(context,"Failed",Toast.LENGTH_SHORT).show();
                    return;
                }
                userId=adminDetails[0];
                String fullname=adminDetails[1];
                String loginname=adminDetails[2];
                String password=adminDetails[3];
                adminFullName.setText(fullname);
                adminLoginName.setText(loginname);
                adminPassword.setText(password);
            }

        }
    }
    /**
     * Checks the fields in order and marks only the first bad one: empty full name, empty login,
     * then a password shorter than 4 characters.
     */
    private static boolean validate(String fullname,String loginname,String password){
        if (fullname.isEmpty()){
            adminFullName.setError(context.getResources().getString(R.string.required));
            return false;
        }
        else if (loginname.isEmpty()){
            adminLoginName.setError(context.getResources().getString(R.string.required));
            return false;
        }
        else if (password.length()<4){
            adminPassword.setError(context.getResources().getString(R.string.not_enough_length));
            return false;
        }
        else{
            return true;
        }
    }
    private static void resetPwdRequest(int orgId){
        // Both ids are required; if either is missing, the click does nothing and shows no
        // message.
        if (orgId>0&&!userId.isEmpty()){
            String fullname=adminFullName.getText().toString();
            String loginname=adminLoginName.getText().toString();
            String password=adminPassword.getText().toString();
            int flag=0;
            // Flag 1 is sent when the SMS/email box is ticked, and 0 otherwise.
            if (sendSmsEmailCheckbox.isChecked()){
                flag=1;
            }

            if (validate(fullname,loginname,password)) {
                MainActivity.loadingPopup.showLoadingPopUp(activity);
                // Uri.encode escapes the typed text, including & and =, so those characters cannot
                // break the query string.
                String uri = "UpdatePasswordByOrgId?orgId=" + orgId+"&userId="+userId+"&userName="+Uri.encode(fullname)+
                        "&loginId="+Uri.encode(loginname)+"&password="+Uri.encode(password)+"&masterloginId="+Uri.encode(LoginActivity.userName)+"&masterOrgId="+LoginActivity.orgId+"&flag="+flag;
                uri = (MainActivity.ip + uri).replaceAll(" ", "%20");
                // the full request carries the password, so only the endpoint is logged
                Log.d("api_req", MainActivity.ip + "UpdatePasswordByOrgId?orgId=" + orgId);
                new RequestData(context).execute(new String[]{uri, "send", "updatePasswordFromMaster"});
            }
            else{
                Toast.makeText(context,"Enter valid values",Toast.LENGTH_LONG).show();
            }
        }
    }
    public static void resetPwdResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of "-1" means the login name is taken; "0" or an empty reply is a general
        // failure.
        if (response.matches("0") || response.isEmpty()||response.matches("-1")) {
            if (response.matches("-1"))
                Toast.makeText(context,context.getResources().getString(R.string.username_already_exist),Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context,context.getResources().getString(R.string.failed),Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(context,context.getResources().getString(R.string.success),Toast.LENGTH_SHORT).show();
            // The organisation list is reloaded before this screen closes, so it shows the update.
            ManageOrganizations.requestAllOrg();
            activity.finish();
        }
    }
}
