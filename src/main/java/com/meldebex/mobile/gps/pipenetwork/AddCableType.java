/*
 * Creates a cable type on the server or edits an existing one. In edit mode, onCreate first
 * requests the stored record, and loadCableTypeDataResponse copies its '#'-separated fields into
 * the form. Saving is allowed only for user types up to 1: it checks the name, builds an add or
 * update URL and sends it through RequestData. responseAddCableTypes reports the result, and on
 * success reloads the ManageCableType list and closes. The context, the activity and the inputs
 * are static, so these static callbacks can reach the open screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddCableType extends Activity {

    Button saveBtn, cancelBtn;
    /**
     * These are static so the static response callbacks can fill them, and they refer to the most
     * recently created screen.
     */
    static EditText cableTypeCode, cableTypeName, cableTypeDes, cableTypePairs, cableTypeWidth;
    static Context context;
    static Activity activity;
    boolean isEditMode = false;
    int cableTypeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cable_type);

        // A tap outside the window does not close the screen or discard the form.
        setFinishOnTouchOutside(false);
        context = this;
        activity = this;

        Bundle bundle = getIntent().getExtras();
        // Without these extras, the screen stays in add mode with cableTypeId 0.
        if(bundle.containsKey("isEditMode"))
            isEditMode = bundle.getBoolean("isEditMode");
        if(bundle.containsKey("cableTypeId"))
            cableTypeId = bundle.getInt("cableTypeId");
        if(isEditMode){
            TextView title = (TextView)findViewById(R.id.addCableTypeHeading);
            title.setText(getResources().getString(R.string.edit_cabletype));
            populateCableTypeData();
        }
        cableTypeCode = (EditText)findViewById(R.id.cableTypeCode);
        cableTypeName = (EditText)findViewById(R.id.cableTypeName);
        cableTypeDes = (EditText)findViewById(R.id.cableTypeDes);
        cableTypePairs = (EditText)findViewById(R.id.cableTypePairs);
        cableTypeWidth = (EditText)findViewById(R.id.cableTypeWidth);

        EditTextFilter editTextFilter = new EditTextFilter();
        cableTypeCode.setFilters(editTextFilter.setCharFilter(10));
        cableTypeName.setFilters(editTextFilter.setCharFilter(50));
        cableTypeDes.setFilters(editTextFilter.setCharFilter(400));

        saveBtn = (Button)findViewById(R.id.cableTypeSave);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only user types of 1 or lower may save; higher values see an access-denied
                // message and nothing is sent.
                if(LoginActivity.userType<= 1)
                    saveCableTypeRequest();
                else Toast.makeText(context, context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        });
        cancelBtn = (Button)findViewById(R.id.cableTypeCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only the name is required, and the error always appears on the name field, whatever string
     * is checked.
     */
    private boolean validateFields(String st){
        if(st.isEmpty()){
            cableTypeName.setError(getResources().getString(R.string.required));
            return false;
        }
        return true;
    }

    private void saveCableTypeRequest(){
        String name = cableTypeName.getText().toString();
        if(validateFields(name)){
            // The popup stays up until responseAddCableTypes dismisses it.
            MainActivity.loadingPopup.showLoadingPopUp(this);
            String encodedName = encodeParam(name);

            // When adding, only the name is sent; code and description stay empty, pairs and width are fixed at 1
            String mainUrl="";
            if(isEditMode) {
                // Edit mode sends every field as typed, including pairs and width, each
                // URL-encoded.
                mainUrl = "UpdateCableType?orgId=" + MainActivity.orgId
                        + "&cableTypeId=" + cableTypeId
                        +"&cableTypeCode=" + encodeParam(cableTypeCode.getText().toString())
                        + "&cableTypeName=" + encodedName
                        + "&cableDesc=" + encodeParam(cableTypeDes.getText().toString())
                        + "&noOfPairs=" + encodeParam(cableTypePairs.getText().toString())
                        + "&width=" + encodeParam(cableTypeWidth.getText().toString())
                        + "&loginId=" + encodeParam(LoginActivity.userName);
            } else mainUrl = "SetCableTypeToOrg?orgId=" + MainActivity.orgId
                    +"&cableTypeCode="
                    + "&cableTypeName=" + encodedName
                    + "&cableDesc="
                    + "&noOfPairs=1"
                    + "&width=1"
                    + "&loginId=" + encodeParam(LoginActivity.userName);

            String url = MainActivity.ip + mainUrl;
            // The values have no raw spaces left after encoding, so this only affects spaces in the
            // address prefix.
            String urll = url.replaceAll(" ", "%20");
            Log.d("api_req", urll);
            RequestData requestData = new RequestData(this);
            requestData.execute(urll, "send", "setCableType");
        }
    }

    private static String encodeParam(String value) {
        try {
            // URLEncoder form-encodes, writing a space as "+". Replacing that with "%20" is
            // unambiguous because a typed "+" has already become "%2B", so "A B+C" becomes
            // "A%20B%2BC". UTF-8 is always supported, so the checked exception is only rethrown
            // unchecked.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void responseAddCableTypes(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches needs the whole reply to be "0", so only an exact "0" or an empty reply counts
        // as failure, and the screen then stays open for another try.
        if(res.matches("0")||res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_add_cabletype), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            // This reloads the cable type list held by ManageCableType before this screen closes.
            ManageCableType.requestAllCableTypes();
            activity.finish();
        }
    }

    private void populateCableTypeData(){
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String mainUrl = "GetOneCableType?orgId=" + MainActivity.orgId
                + "&cableTypeId=" + cableTypeId;
        String url = MainActivity.ip + mainUrl;
        String urll = url.replaceAll(" ", "%20");
        Log.d("api_req", urll);
        RequestData requestData = new RequestData(this);
        requestData.execute(urll, "receive", "getCableTypeData");
    }

    public static void loadCableTypeDataResponse(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();

        if(res.matches("0")||res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        }else {
            try {
                // Index 0 is not used, and indexes 1 to 5 are code, name, description, pairs and
                // width; "7#C1#Main#Copper#4#12" fills them with C1, Main, Copper, 4 and 12.
                String[] split = res.split("#");
                // split drops trailing empty strings, so a reply whose last fields are empty has
                // fewer than six parts and leaves the form unchanged.
                if (split.length > 5) {
                    cableTypeCode.setText(split[1]);
                    cableTypeName.setText(split[2]);
                    cableTypeDes.setText(split[3]);
                    cableTypePairs.setText(split[4]);
                    cableTypeWidth.setText(split[5]);
                }
            } catch (ArrayIndexOutOfBoundsException aioe){
                aioe.printStackTrace();
            }
        }
    }
}
