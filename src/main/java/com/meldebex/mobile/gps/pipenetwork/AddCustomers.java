/*
 * Collects a customer's name, code, phone, address and status and sends them to the server as a
 * GET query, in one of three forms: a new customer tied to a junction and device, an update to an
 * existing customer, or an update to a junction's record. onCreate reads intent extras into the
 * fields that pick the mode. In edit mode it fills the form either from a '#'-separated record
 * passed in the intent or from one fetched from the server. saveCustomer validates the form,
 * builds the query and queues a Volley request through AppController; on success it sets static
 * change flags on AddDeviceDecription or Customers and closes the screen. Junction edit mode needs
 * requestJnDataForEdit to have loaded the route ids, description and coordinates first, because
 * the update query sends them back.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Customers;

public class AddCustomers extends Activity {

    EditText customerName;
    EditText customerCode;
    EditText phone;
    EditText address;
    Spinner status;
    Context context;
    Button saveBtn;
    Button cancelBtn;
    TextView heading;
    String jnId;
    /**
     * orgId and customerId stay 0 when their extras are absent, and are sent as they are in the
     * queries.
     */
    int orgId = 0;
    String deviceId;
    String deviceUid;
    int customerId = 0;
    /**
     * isEditMode swaps the insert query for an update query. isJnEditMode further switches that
     * update to the junction endpoint and picks which loader parses the fetched record.
     */
    boolean isEditMode = false;
    boolean isJnEditMode = false;
    /**
     * A '#'-separated customer record from the intent. When it is present, edit mode parses it
     * locally instead of fetching from the server.
     */
    String customerDataForEdit;
    String jnDes_edit;
    /**
     * Starts empty, so validate blocks saving in junction edit mode until a junction record has
     * been parsed. It is sent wrapped in parentheses as the routes value.
     */
    String jnRouteIds_edit="";
    /**
     * Coordinate strings copied from the loaded junction record and sent back unchanged as x and
     * y.
     */
    String jnLat_edit,jnLon_edit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_customers);
        context = this;
        // getExtras is used without a null check, so the launching intent must carry extras. Each
        // key is optional, and a field keeps its default when its key is missing.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("jnId"))
            jnId = bundle.getString("jnId");
        if (bundle.containsKey("deviceId"))
            deviceId = bundle.getString("deviceId");
        if (bundle.containsKey("deviceUid"))
            deviceUid = bundle.getString("deviceUid");
        if (bundle.containsKey("orgId"))
            orgId = bundle.getInt("orgId");
        if (bundle.containsKey("isEditMode"))
            isEditMode = bundle.getBoolean("isEditMode");
        if (bundle.containsKey("customerId"))
           customerId = bundle.getInt("customerId");
        if (bundle.containsKey("customerData"))
             customerDataForEdit = bundle.getString("customerData");
        if (bundle.containsKey("isJnEditMode"))
             isJnEditMode = bundle.getBoolean("isJnEditMode");

        heading=(TextView)findViewById(R.id.customers_heading);

        customerName=(EditText)findViewById(R.id.customer_name);
        customerCode=(EditText)findViewById(R.id.customer_code);
        phone=(EditText)findViewById(R.id.phone);
        address=(EditText)findViewById(R.id.address);

        // Name and code get the filter built with 50, and the address gets the one built with 100.
        // Phone gets no filter.
        EditTextFilter rInputFilter = new EditTextFilter();
        customerName.setFilters(rInputFilter.setCharFilter(50));
        customerCode.setFilters(rInputFilter.setCharFilter(50));
        address.setFilters(rInputFilter.setCharFilter(100));

        // Spinner positions are not sent directly; getJnStatusFromPos turns them into status
        // codes.
        status = (Spinner) findViewById(R.id.endconStatus);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.junctionStatusTypes, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        status.setAdapter(adapter);

        saveBtn = (Button) findViewById(R.id.save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCustomer();
            }
        });

        cancelBtn= (Button) findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if(isEditMode)
        {
            heading.setText(context.getResources().getString(R.string.edit_customers));
            // With no record passed in, the record is fetched by customerId, or by jnId in
            // junction edit mode. A passed record is always parsed with the customer field layout,
            // even in junction mode.
            if(customerDataForEdit==null&&!isJnEditMode) requestDataForEdit();
            else if(customerDataForEdit==null&&isJnEditMode) requestJnDataForEdit();
            else loadCustomerData();
        }
    }
    /**
     * Checks run in order. An empty name marks the field. A new record needs a deviceId. Junction
     * edit mode needs loaded route ids and fails without any message when they are missing.
     */
    private boolean validate(String name)
    {
        if(name.isEmpty())
        {
            customerName.setError(getResources().getString(R.string.required));
            return false;
        }
        if(deviceId==null&&!isEditMode)
        {
            Toast.makeText(context,"No device Id",Toast.LENGTH_SHORT).show();
            return false;
        }
        if(isJnEditMode&&jnRouteIds_edit.isEmpty()){
            return false;
        }
        return true;
    }
    private void saveCustomer()
    {
        String saveString="";
        // Uri.encode percent-encodes each user value, so characters such as '&' or '#' typed into
        // the form cannot split the query string.
        String name=Uri.encode(customerName.getText().toString());
        String code=Uri.encode(customerCode.getText().toString());
        String add=Uri.encode(address.getText().toString());
        String ph=Uri.encode(phone.getText().toString());
        // Example: spinner position 0 is sent as status 1, position 1 as 0, and position 2 as 2.
        int stat=getJnStatusFromPos(status.getSelectedItemPosition());

        if(validate(name))
        {
            if(isEditMode)
            {
                // Customer update: the record is identified by orgId and cusId, mso and macId are
                // sent empty, and purpose is fixed at 0.
                saveString="UpdateCustomerTableDetails" +
                        "?orgId="+orgId +
                        "&cusId="+customerId +
                        "&custName="+name+
                        "&mso="+
                        "&custCode="+code+
                        "&macId="+
                        "&purpose="+0+
                        "&status="+stat+
                        "&address="+add+
                        "&contactNo="+ph+
                        "&loginId="+Uri.encode(LoginActivity.userName);
                // Replaces the customer update string completely. The name goes as jnName, the
                // address as location and the status as jnActive; jnType and endConnection are
                // fixed at 0.
                if(isJnEditMode){
                    saveString="UpdateJunctions" +
                            "?orgId="+orgId +
                            "&jnId="+jnId +
                            "&jnName="+name+
                            "&jnType="+0+
                            "&endConnection="+0+
                            "&location="+add+
                            "&routes=("+jnRouteIds_edit+")"+
                            "&description="+Uri.encode(jnDes_edit)+
                            "&jnActive="+stat+
                            "&x="+jnLat_edit+
                            "&y="+jnLon_edit+
                            "&mso="+
                            "&custCode="+code+
                            "&macId="+
                            "&contactNo="+ph+
                            "&loginId="+Uri.encode(LoginActivity.userName);
                }
            }
            else{
                // New record: linked to jnId, deviceId and deviceUid from the intent, and no cusId
                // is sent.
                saveString="SetCustomerTableDetails" +
                        "?orgId="+orgId +
                        "&jnId="+jnId +
                        "&deviceId="+deviceId+
                        "&deviceUId="+deviceUid+
                        "&custName="+name+
                        "&mso="+
                        "&custCode="+code+
                        "&macId="+
                        "&purpose="+0+
                        "&status="+stat+
                        "&address="+add+
                        "&contactNo="+ph+
                        "&loginId="+Uri.encode(LoginActivity.userName);
            }

            // Only spaces are replaced here. The base address and the unencoded values (jnId,
            // deviceId, deviceUid, the coordinates) are inserted exactly as given.
            String api_req = (MainActivity.ip+saveString).replaceAll(" ","%20");
            Log.d("api_req",api_req);

            // Both callbacks below dismiss this popup, whether the request succeeds or fails.
            MainActivity.loadingPopup.showLoadingPopUp(this);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    api_req, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("Result", response);
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    // A body of "0" or an empty body counts as failure; any other text counts as
                    // success.
                    if (response.equals("0")||response.isEmpty()) {
                        Toast.makeText(context,getResources().getString(R.string.unable_to_save),Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(context,getResources().getString(R.string.success),Toast.LENGTH_LONG).show();
                        // After a non-junction save with a deviceId, AddDeviceDecription is
                        // flagged, and isSavingFirstCustomer is set only while its customerCount
                        // is still 0. Every other success, such as junction edits or customer
                        // edits opened without a device, flags Customers.
                        if(!isJnEditMode&&deviceId!=null) {
                            if (AddDeviceDecription.customerCount == 0)
                                AddDeviceDecription.isSavingFirstCustomer = true;
                            AddDeviceDecription.isCustomerDataChanged = true;
                        }
                        else Customers.isCustomerDataChanged=true;
                        finish();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Result", "Error: " + error.getMessage());
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    Toast.makeText(context,getResources().getString(R.string.unable_to_save),Toast.LENGTH_LONG).show();
                }
            });
            // A maximum retry count of -1 means Volley makes no retry after a failed attempt.
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "api_req");
        }
    }
    /**
     * Fetches the customer record by orgId and customerId and passes the body to
     * loadCustomerData(String). On error the popup closes and the form stays empty, with no
     * message.
     */
    private void requestDataForEdit() {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String loadString="GetCustomerDetailsById?orgId="+orgId+"&cusId="+customerId;

        String api_req=(MainActivity.ip+loadString).replaceAll(" ","%20");
        Log.d("api_req",api_req);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                api_req, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                Log.d("Result", response);
                loadCustomerData(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }
    private void requestJnDataForEdit() {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        // The orgId here comes from MainActivity.orgId, not from the orgId extra.
        String loadString="GetJunctionByJnId?orgId="+MainActivity.orgId+"&jnId="+jnId;

        String api_req=(MainActivity.ip+loadString).replaceAll(" ","%20");
        Log.d("api_req",api_req);
        StringRequest strReq = new StringRequest(Request.Method.GET,
                api_req, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                Log.d("Result", response);
                loadCustomerDataJn(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.loadingPopup.dismissLoadingPopup();
                VolleyLog.d("Result", "Error: " + error.getMessage());
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");
    }
    /**
     * Parses the intent's record. Indexes used: 0 id, 1 name, 4 code, 7 status code, 8 address, 9
     * phone. A short record or a non-numeric id or status is caught and shown as a toast; fields
     * set before the failure keep their values.
     */
    private void loadCustomerData()
    {
        Log.d("loadCustomerDataEdit",customerDataForEdit);
        if(customerDataForEdit==null||customerDataForEdit.isEmpty()) return;
        String data[] = customerDataForEdit.split("#");
        try {
            // Overwrites the customerId extra with the record's id, so the update query targets
            // the id the server returned.
            customerId=Integer.parseInt(data[0]);
            customerName.setText(data[1]);
            customerCode.setText(data[4]);
            status.setSelection(getPosFromJnStatus(Integer.parseInt(data[7])));
            address.setText(data[8]);
            phone.setText(data[9]);
        }
        catch (Exception e){
            Log.e("loadCustomerDataEdit",e.toString());
            Toast.makeText(context, getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same layout and error handling as the no-argument form, but it parses the server response
     * passed in. The parameter shadows the field, which stays unchanged.
     */
    private void loadCustomerData(String customerDataForEdit)
    {
        Log.d("loadCustomerDataEdit",customerDataForEdit);
        if(customerDataForEdit==null||customerDataForEdit.isEmpty()) return;
        String data[] = customerDataForEdit.split("#");
        try {
            customerId=Integer.parseInt(data[0]);
            customerName.setText(data[1]);
            customerCode.setText(data[4]);
            status.setSelection(getPosFromJnStatus(Integer.parseInt(data[7])));
            address.setText(data[8]);
            phone.setText(data[9]);
        }
        catch (Exception e){
            Log.e("loadCustomerDataEdit",e.toString());
            Toast.makeText(context, getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Junction layout: 1 name, 3 description, 4 location, 5 route ids, 6 and 7 coordinates, 11
     * status, 14 code, 16 phone.
     */
    private void loadCustomerDataJn(String customerDataForEdit)
    {

        Log.d("loadCustomerDataEdit",customerDataForEdit);
        if(customerDataForEdit==null||customerDataForEdit.isEmpty()) return;
        String data[] = customerDataForEdit.split("#");
        try {
            // Reset to 0 because the junction update query does not send a customer id.
            customerId=0;
            customerName.setText(data[1]);
            customerCode.setText(data[14]);
            status.setSelection(getPosFromJnStatus(Integer.parseInt(data[11])));
            address.setText(data[4]);
            phone.setText(data[16]);

            jnDes_edit=data[3];
            // These fields are set after the form fields. If an earlier index fails,
            // jnRouteIds_edit stays empty and validate keeps blocking the save.
            jnRouteIds_edit=data[5];
            jnLat_edit=data[6];
            jnLon_edit=data[7];
        }
        catch (Exception e){
            Log.e("loadCustomerDataEdit",e.toString());
            Toast.makeText(context, getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Swaps 0 and 1 and maps every other position to 2. Example: position 1 gives status 0.
     */
    private int getJnStatusFromPos(int position){
        if(position==0) return 1;
        else if(position==1) return 0;
        return 2;
    }
    /**
     * Uses the same swap, so it reverses getJnStatusFromPos. Status 0 gives position 1, and any
     * status other than 0 or 1 gives position 2.
     */
    private int getPosFromJnStatus(int pos){
        if(pos==0) return 1;
        else if(pos==1) return 0;
        return 2;
    }

}
