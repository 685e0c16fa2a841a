/*
 * Form for creating an incident type or, when isEditMode is set, renaming the one given by
 * incidentTypeId. In edit mode onCreate fetches the current description, and
 * loadIncidentTypeDataResponse writes it into the name field. Saving needs a userType of 1 or less
 * and a non-empty name, and sends a Set or Update request with URL-encoded values. A successful
 * reply reloads the ManageIncidentTypes list and closes the form.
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

public class AddIncidentType extends Activity {
    static Context context;
    static Activity activity;
    Button saveBtn, cancelBtn;
    boolean isEditMode = false;
    long incidentTypeId = 0;
    /**
     * Static so loadIncidentTypeDataResponse can fill it when the stored description arrives.
     */
    static EditText incidentTypeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_incident_type);
        // A touch outside this window does not close it, so a stray tap cannot throw away the
        // typed name.
        setFinishOnTouchOutside(false);
        context = this;
        activity = this;
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("isEditMode"))
            isEditMode = extras.getBoolean("isEditMode");
        if (extras.containsKey("incidentTypeId"))
            incidentTypeId = extras.getLong("incidentTypeId");
        if (isEditMode) {
            TextView hdrtxt= (TextView)findViewById(R.id.add_incident_type_heading);
            hdrtxt.setText(getResources().getString(R.string.edit) + " " + getResources().getString(R.string.incident_type));
            populateIncidentTypeData();
        }

        incidentTypeName = (EditText) findViewById(R.id.incident_type_name);

        EditTextFilter editFilterInstance = new EditTextFilter();
        //below line allows max 50 chars
        incidentTypeName.setFilters(editFilterInstance.setCharFilter(50));

        saveBtn = (Button) findViewById(R.id.add_incident_type_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only userType values of 1 or less may save; higher values get the access-denied
                // toast.
                if (LoginActivity.userType <= 1) {
                    saveCableTypeRequest();
                } else {
                    Toast.makeText(context,context.getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelBtn = (Button) findViewById(R.id.cancel_incident_type_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * An empty name sets an error on the field and sends nothing. Edit mode sends
     * UpdateIncidentTypes with the id, and otherwise SetIncidentTypes creates a new type.
     */
    private void saveCableTypeRequest() {
        String propName = incidentTypeName.getText().toString();
        //if the name is not blank....
        if (!propName.isEmpty()) {
            String result_url, operation;
            //Create string that will have ip and get parameters
            MainActivity.loadingPopup.showLoadingPopUp(this);
            if (isEditMode) {
                operation = "UpdateIncidentTypes?orgId=" + MainActivity.orgId + "&incidentTypeId=" + incidentTypeId + "&description=" + encodeParam(propName) + "&loginId=" + encodeParam(LoginActivity.userName);
            }
            else {
                operation = "SetIncidentTypes?orgId=" + MainActivity.orgId + "&description=" + encodeParam(propName) + "&loginId=" + encodeParam(LoginActivity.userName);
            }
            result_url = MainActivity.ip + operation;
            // The parameters are already encoded and contain no spaces, so this affects only the
            // rest of the URL.
            result_url = result_url.replaceAll(" ", "%20");
            Log.d("api_req", result_url);
            new RequestData(this).execute(result_url, "send", "setIncidentType");
        } else {
            incidentTypeName.setError(getResources().getString(R.string.required));
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". Swapping those for %20 turns
     * "Pipe burst" into "Pipe%20burst", and a typed "+" is unaffected because it was already
     * encoded as %2B. A null value becomes the text "null", and if UTF-8 were unsupported the raw
     * text would be returned.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * A "0" or empty reply keeps the form open. Otherwise the manage list is reloaded before this
     * form closes.
     */
    public static void responseAddIncidentTypes(String jsonResponse) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if ( jsonResponse.matches("0") || jsonResponse.isEmpty())
        {
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_add_incidenttype),Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context,context.getResources().getString(R.string.success),Toast.LENGTH_LONG).show();
            //refresh the ManageIncidentType View
            ManageIncidentTypes.requestAllIncidentTypes();
            activity.finish();
        }
    }

    /**
     * Asks for one incident type by id; the tag getIncidentTypeData marks the reply.
     */
    private void populateIncidentTypeData() {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String result_url, operation;
        operation = "GetIncidentTypesById?orgId=" + MainActivity.orgId + "&incidentTypeId=" + incidentTypeId;
        result_url = MainActivity.ip + operation;

        result_url = result_url.replaceAll(" ", "%20");

        Log.d("api_req", result_url);
        new RequestData(this).execute(result_url, "receive", "getIncidentTypeData");
    }

    /**
     * The reply is one "#"-separated row with the description in field 2, so "4#12#Leak" fills in
     * Leak. A row with only two fields throws at index 2, and the catch leaves the field as it
     * was.
     */
    public static void loadIncidentTypeDataResponse(String jsonresponse) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if ( jsonresponse.matches("0") || jsonresponse.isEmpty())
        {
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_load),Toast.LENGTH_SHORT).show();
        } else {
            String[] tabCols = jsonresponse.split("#");
            if (tabCols.length > 1) {
                try {
                    incidentTypeName.setText(tabCols[2]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
