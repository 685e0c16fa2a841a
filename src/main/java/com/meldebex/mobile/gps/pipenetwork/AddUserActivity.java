/*
 * Runs a form for creating a user in the current organisation or, when started in edit mode,
 * updating one. onCreate reads the mode and user id, requests the user types and binds the spinner
 * to a list that userTypeResponse fills later. In edit mode, loading the user's data is put off
 * until the types arrive, so the stored type code can be matched to a spinner position. Saving
 * validates the fields, URL-encodes them and sends either SetUserToOrg or UpdateUser, and
 * responseAddUser reads the outcome. State lives in static fields shared by the static request and
 * response methods.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddUserActivity extends Activity {
    /**
     * These are parallel lists: index i in both describes the same user type. The spinner shows
     * userTypeList, and saving sends the matching entry of userTypeCode.
     */
    static List<String> userTypeList, userTypeCode;
    static ArrayAdapter statusadapter;
    static Spinner userTypeSpinner;
    static EditText nameTxt, loginNameTxt, loginPasswordTxt;

    /**
     * userId is not reset in onCreate, unlike isEditMode, so it keeps the last value passed in an
     * intent.
     */
    static int userId = 0;
    static boolean isEditMode = false;

    static Context context;
    static Activity activity;

    Button savebtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        // Touching outside the window does not close the form, so typed input is not lost by
        // accident.
        this.setFinishOnTouchOutside(false);

        context = this;
        activity = this;

        // Resetting here stops edit mode from an earlier launch carrying over when the extra is
        // absent.
        isEditMode = false;

        Bundle data = getIntent().getExtras();
        if (data.containsKey("isEditMode")){
            isEditMode = data.getBoolean("isEditMode");
        }
        if (data.containsKey("userId")){
            userId = data.getInt("userId");
        }

        // Fresh lists are created before the request so the reply has lists to add to.
        userTypeList = new ArrayList<>();
        userTypeCode = new ArrayList<>();

        requestUserTypes();

        if (isEditMode){
            TextView heading = findViewById(R.id.add_user_heading);
            heading.setText(getResources().getString(R.string.edit_user));
        }

        userTypeSpinner = findViewById(R.id.user_type_spinner);
        // The adapter is backed by userTypeList itself, so rows added by userTypeResponse show up
        // after notifyDataSetChanged.
        statusadapter = new ArrayAdapter(this, R.layout.spinner_item, userTypeList);
        statusadapter.setDropDownViewResource(R.layout.spinner_dropdown);
        userTypeSpinner.setAdapter(statusadapter);

        nameTxt = findViewById(R.id.user_name_txt);

        loginNameTxt = findViewById(R.id.login_name_txt);
        // In edit mode only the password and the user type can be changed.
        if (isEditMode){
            nameTxt.setEnabled(false);
            loginNameTxt.setEnabled(false);
        }

        loginPasswordTxt = findViewById(R.id.login_password_txt);

        EditTextFilter filter = new EditTextFilter();
        // The character filter is applied to the name field only.
        nameTxt.setFilters(filter.setCharFilter(50));

        savebtn = findViewById(R.id.save_user_btn);
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserRequest();
            }
        });
    }

    private static void requestUserTypes(){
        // Both lists are cleared together so they stay the same length and a repeated request does
        // not duplicate entries.
        userTypeCode.clear();
        userTypeList.clear();
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String urlString = "GetUserType?orgId="+MainActivity.orgId+"";
        urlString = MainActivity.ip+urlString;
        urlString = urlString.replaceAll(" ", "%20");

        Log.d("api_req", urlString);

        RequestData requestData = new RequestData(context);
        String[] params = {urlString, "receive", "populateSpinnerUserTypes"};
        requestData.execute(params);
    }

    public static void userTypeResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") && !response.isEmpty()){
            // Records are split on "&&" and each record is "code#name". For example,
            // "1#Admin&&2#Driver" yields codes ["1","2"] and names ["Admin","Driver"]. Each record
            // must contain "#", because parts[1] is read without a check.
            String splitResponse[] = response.split("&&");
            for (int i = 0; i<splitResponse.length; i++){
                String[] parts = splitResponse[i].split("#");
                userTypeList.add(parts[1]);
                userTypeCode.add(parts[0]);
            }
            statusadapter.notifyDataSetChanged();

            // The user's data is requested only after the types are in place, so
            // loadUserDataResponse can find the stored code in userTypeCode.
            if (isEditMode){
                populateUserData();
            }
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure, marking only that field. Login name and
     * password each need at least 4 characters, so a login name of "abc" fails with the too-short
     * error. The name only has to be non-empty.
     */
    private boolean validate(String name, String loginname, String password){
        if (name.isEmpty()){
            nameTxt.setError(getResources().getString(R.string.required));
            return false;
        }
        else if (loginname.isEmpty()){
            loginNameTxt.setError(getResources().getString(R.string.required));
            return false;
        }
        else if (loginname.length() < 4){
            loginNameTxt.setError(getResources().getString(R.string.username_too_short));
            return false;
        }
        else if (password.isEmpty()){
            loginPasswordTxt.setError(getResources().getString(R.string.required));
            return false;
        }
        else if (password.length() < 4){
            loginPasswordTxt.setError(getResources().getString(R.string.password_too_short));
            return false;
        }


        return true;
    }

    private void saveUserRequest(){
        // Errors from the previous attempt are cleared before validating again.
        loginPasswordTxt.setError(null);
        loginNameTxt.setError(null);

        String name = nameTxt.getText().toString();
        String loginName = loginNameTxt.getText().toString();
        String password = loginPasswordTxt.getText().toString();
        int position = userTypeSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, for example before the
        // types have loaded. The range check also protects the lookup in userTypeCode.
        if (position < 0 || position >= userTypeCode.size()) {
            Toast.makeText(this, getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
            return;
        }
        // Type codes must be numeric text, or parseInt throws NumberFormatException.
        int userTypeId = Integer.parseInt(userTypeCode.get(position));

        if (validate(name, loginName, password)) {

            MainActivity.loadingPopup.showLoadingPopUp(this);

            String encName = encodeParam(name);
            String encLoginName = encodeParam(loginName);
            String encPassword = encodeParam(password);

            String urlString = "";
            // Edit mode also sends userId and calls UpdateUser. Otherwise SetUserToOrg creates the
            // user.
            if (!isEditMode) {
                urlString = "SetUserToOrg?orgId=" + MainActivity.orgId + "&userName=" + encName + "&loginName=" + encLoginName + "&password=" + encPassword + "&userTypeId=" +
                        userTypeId + "&loginId=" + encodeParam(LoginActivity.userName);
            } else {
                urlString = "UpdateUser?orgId=" + MainActivity.orgId + "&userId=" + userId + "&userName=" + encName + "&loginName=" + encLoginName + "&password=" + encPassword + "&userTypeId="
                        + userTypeId + "&loginId=" + encodeParam(LoginActivity.userName);
            }
            urlString = MainActivity.ip + urlString;

            // encodeParam already turns spaces into %20, so this only touches spaces outside the
            // encoded values.
            urlString = urlString.replaceAll(" ", "%20");

            // keep the password out of the log
            Log.d("api_req", urlString.replaceAll("password=[^&]*", "password=***"));

            RequestData requestData = new RequestData(this);
            String[] params = {urlString, "send", "saveUser"};
            requestData.execute(params);
        }
    }

    /**
     * URLEncoder form-encodes a space as "+" and a literal "+" as "%2B", so replacing "+"
     * afterwards changes only spaces. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
     * Java always supports UTF-8, and the checked exception is rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void responseAddUser(String response){
        boolean s = isEditMode;

        MainActivity.loadingPopup.dismissLoadingPopup();

        // There are three outcomes: "-1" means the login name is taken, "0" or empty means
        // failure, and anything else is success. Success refreshes the ManageUsers list and closes
        // this form.
        if (!response.matches("0") && !response.isEmpty() && !response.matches("-1")){
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            ManageUsers.requestAllUsers();
            activity.finish();
        }else if (response.matches("-1")){
            Toast.makeText(context, context.getResources().getString(R.string.username_already_exist), Toast.LENGTH_LONG).show();
            // The duplicate error is also attached to the login name field so it stays visible
            // after the toast fades.
            loginNameTxt.setError(context.getResources().getString(R.string.username_already_exist));
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
        }
    }

    private static void populateUserData(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // The request carries the session id and the URL-encoded login user alongside the user id.
        String urlString = "GetOneUser?orgId="+MainActivity.orgId+"&userId="+userId+"&sessionId="+LoginActivity.sessionId+"&loginId="+encodeParam(LoginActivity.userName);
        urlString = MainActivity.ip+urlString;
        urlString = urlString.replaceAll(" ", "%20");

        // keep the session id out of the log
        Log.d("api_req", urlString.replaceAll("sessionId=[^&]*", "sessionId=***"));

        RequestData requestData = new RequestData(context);
        String[] params = {urlString, "receive", "getUserDataEdit"};
        requestData.execute(params);
    }

    public static void loadUserDataResponse(String response){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!response.matches("0") &&  !response.isEmpty()) {
            // The reply is "#"-separated. Fields 1 to 4 are name, login name, password and type
            // code, and field 0 is not used. For example, "9#Ann#ann1#pw12#2" selects the spinner
            // entry whose code is "2".
            String ar[] = response.split("#");
            // A reply with fewer than five fields leaves the form unchanged and shows no message.
            if (ar.length > 4) {
                try{
                    nameTxt.setText(ar[1]);
                    loginNameTxt.setText(ar[2]);
                    loginPasswordTxt.setText(ar[3]);
                    String usercode = ar[4];
                    int index = userTypeCode.indexOf(usercode);
                    userTypeSpinner.setSelection(index);
                }catch (ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }
    }
}
