/*
 * Shows user records for a date range, fetched with a Volley GET, and lets a long press on a row
 * email, dial or message that user. The viewAllMode extra picks one of two server queries and its
 * matching parser. Both parsers split the reply into rows on "&&" and cells on "#", building list
 * items whose multi-line description holds the contact data. The contact actions read the email
 * and phone back from fixed lines of that description, so the parsers and the actions must keep
 * the same line order. State is per instance and the list has no search header.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.meldebex.mobile.gps.pipenetwork.app.AppController;

public class ShowUserDetails extends AppCompatActivity {

    FrameLayout footerLayout;
    ListView userDetailsList;
    CustomCheckBoxListAdapter adapter;
    Context context;
    /**
     * Selects both the query and the parser: false uses the log query with parseResultsDemo, true
     * the login list with parseResults.
     */
    boolean viewAllMode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_user_details);
        context = this;
        viewAllMode = false;
        // Dates default to empty strings, so the query carries empty values when the extras are
        // absent.
        String title,fromDate = "",toDate = "";
        Bundle b = getIntent().getExtras();
        if (b.containsKey("title"))
            title = b.getString("title");
        else
            title = "Title";

        if(b.containsKey("fromDate"))
            fromDate = b.getString("fromDate");

        if(b.containsKey("toDate"))
            toDate = b.getString("toDate");

        if(b.containsKey("viewAllMode"))
            viewAllMode = b.getBoolean("viewAllMode",false);

        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        userDetailsList = (ListView)findViewById(R.id.userDetailsListView);
        userDetailsList.setLongClickable(true);
        getUserDetailsRequest(fromDate,toDate);
    }


    /**Loads data from server
     * GET request*/
    private void getUserDetailsRequest(String fromDate,String toDate) {

        String query,url;
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String query2 = "GetLoginListByDate?orgId="+MainActivity.orgId+"&fromDate="+fromDate+"&toDate="+toDate;
        String query1 = "GetDemoRegLog?orgId="+MainActivity.orgId+"&fromDate="+fromDate+"&toDate="+toDate;//log
        // For example, with viewAllMode false the request goes to GetDemoRegLog with both dates.
        if(!viewAllMode){
            query = query1;//log
        }else{
            query = query2;
        }

        url = MainActivity.ip + query;
        // Only spaces are escaped; other characters in the dates go into the URL unchanged.
        url = url.replaceAll(" ", "%20");
        Log.d("api_req", url);

        // Volley delivers both callbacks on the main thread, so the list and toasts are changed
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Result", response.toString());
                MainActivity.loadingPopup.dismissLoadingPopup();

                // The list is cleared before the reply is checked. This list never gets a search
                // header.
                emptylist();
                //don't add search header in this list
                //Response handler if no data or error
                if (response.equals("0") || response.isEmpty()) {

                    if (response.equals("0")) {
                        //Zero data from db
                        showEmptyFooter();

                    }
                } else {
                    //Response handler for success
                    try {
                        Log.d("Response:", response);


                        if(viewAllMode)
                            populateUserDetailslist(parseResults(response));//DO PARSING AND LIST POPULATION
                        else
                        populateUserDetailslist(parseResultsDemo(response));

                    } catch (Exception e) {
                        Log.d("ShowUserDetails", e.toString());
                        Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Result", "Error: " + error.getMessage());

                MainActivity.loadingPopup.dismissLoadingPopup();
                //Ip not available or server error
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "api_req");

    }


    private CheckBoxListItem[] parseResults(String result){

        // split treats "&&" as a regex that matches the literal characters. Trailing empty pieces
        // are dropped, so "r1&&r2&&" gives two rows.
        String[] rows = result.split("&&");//user count separator

        CheckBoxListItem[] items = new CheckBoxListItem[rows.length];

        for (int i = 0; i < rows.length; i++) {

            // Each row needs at least eight cells. Trailing empty cells are dropped by split, so a
            // row ending in empty values yields a shorter array, and the index then throws into
            // the caller's catch.
            String cell[] = rows[i].split("#");//user attributes separator

            String trialMode = "";
            // A "T" in the eighth cell adds a sixth line, after the phone, marking the user as on
            // trial.
            if(cell[7].equals("T")){
                trialMode = "\n(Trial)";
            }


            String description = "Login Id : " + cell[0] + "\n" +
                                                    "Login Date : " + cell[1] + "\n" +
                                                    "Country : " + cell[3] + "\n" +
                                                    "Email : " + cell[5] + "\n" +
                                                    "Phone No : " + cell[6] + trialMode;

            // The row index i and i+1 are passed with cells 2 and 4 as the item's other values.
            CheckBoxListItem routeObj = new CheckBoxListItem(false,i, i+1, cell[2], cell[4], description);
            items[i] = routeObj;
        }

        return items;
    }
    private CheckBoxListItem[] parseResultsDemo(String result){

        String[] rows = result.split("&&");//user count separator

        CheckBoxListItem[] items = new CheckBoxListItem[rows.length];

        for (int i = 0; i < rows.length; i++) {

            String cell[] = rows[i].split("#");//user attributes separator

            String description = "Login Id : " + cell[1] + "\n" +
                    cell[6] + cell[7] + "\n" +
                                                    cell[5] + "\n" +
                                                    "Email : " + cell[2] + "\n" +
                                                    "Phone No : " + cell[3];

            CheckBoxListItem routeObj = new CheckBoxListItem(false,i, i+1, cell[0], cell[4], description);
            items[i] = routeObj;
        }

        return items;
    }

    public void populateUserDetailslist(CheckBoxListItem[] userList){

        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, userList);

        // Only long presses are handled; a short tap does nothing.
        setUpOnClickJunctionItem();
        userDetailsList.setAdapter(adapter);
        adapter.clearSelections();

    }


    private void setUpOnClickJunctionItem(){
        userDetailsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // With no header in this list, position maps straight to the adapter index.
                final CheckBoxListItem item = adapter.getItem(position);
                Log.v("long clicked", "pos: " + position + " ID:" + item.id);
                showPopup(view, item);
                return true;
            }
        });
    }
    public void showPopup(View v, final CheckBoxListItem selectedItem) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item1) {
                int i = item1.getItemId();
                if ( i == R.id.emailmenubtn) {//email
                    emailTask(selectedItem);
                    return true;
                } else if ( i == R.id.callmenubtn) {//call
                    callTask(selectedItem);
                    return true;
                } else if (i == R.id.whatsappmenubtn) {//message
                    whatsappTask(selectedItem);
                    return true;
                } else {
                    return false;
                }
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_contact_users, popup.getMenu());
        popup.show();
    }

    private void emailTask(CheckBoxListItem item){
        String email = item.description.split("\n")[3].split(" : ", -1)[1];
        String org__ = item.title;
        if(!email.isEmpty()) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",email, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Network Map");
            // The body names the item's title and code.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Kind Attention : " + org__ + "\n"+item.code);
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
    }
    private void callTask(CheckBoxListItem item){
        String[] rows = item.description.split("\n");

        try {
            // Without a limit, split drops the trailing empty piece, so "Phone No : " gives one
            // element. Index 1 then throws ArrayIndexOutOfBoundsException, which the outer catch
            // handles, and nothing is dialed.
            String phone = rows[4].split(" : ")[1];

            if(!phone.isEmpty()) {
                try {
                    String x = "tel:" + phone;
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(x));
                    startActivity(callIntent);
                } catch (ActivityNotFoundException activityException) {
                    activityException.printStackTrace();

                }
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }
    private void whatsappTask(CheckBoxListItem item){
        String[] rows = item.description.split("\n");

        try {
            String phone = rows[4].split(" : ")[1];

            if(!phone.isEmpty()) {
                String orgName_ = getResources().getString(R.string.newusersmsdes);

                // The intent starts as ACTION_MAIN but is switched to ACTION_SEND. It is pinned to
                // one package and component, with a text body and a "jid" extra built from the
                // phone number.
                Intent waIntent = new Intent(Intent.ACTION_MAIN);
                waIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                waIntent.setAction(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                waIntent.putExtra(Intent.EXTRA_TEXT, orgName_);
                waIntent.putExtra("jid", phone + "@s.whatsapp.net");
                waIntent.setPackage("com.whatsapp");

                startActivity(waIntent);
            }
        }catch (Exception e){
            Log.d("LoginActivity", e.toString());
            Toast.makeText(context, getResources().getString(R.string.whatsapp_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**Adds footer to list if response contains zero data*/
    private void showEmptyFooter() {

        // Resets list and footer first, then adds the empty footer only if none is attached.
        emptylist();//wipes out existing list(clear adapter,footers)
        int footerTotal;
        footerTotal = userDetailsList.getFooterViewsCount();
        if (footerTotal < 1) {
            //empty footer
            footerLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.list_item_empty, null);
            userDetailsList.addFooterView(footerLayout, null, false);

            // The adapter is set again after addFooterView so the footer is included.
            adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
            userDetailsList.setAdapter(adapter);

        }

    }
    /**
     * clear list view,if any footers are present it deletes them*/
    private void emptylist(){

        // An empty adapter clears the rows, and clearSelections drops any leftover checks.
        adapter = new CustomCheckBoxListAdapter(context, R.layout.checkbox_list_item, new CheckBoxListItem[0]);
        userDetailsList.setAdapter(adapter);
        adapter.clearSelections();

        int footerTotal;
        footerTotal = userDetailsList.getFooterViewsCount();
        // Removes only the stored footer, and only when the list reports one attached.
        if (footerTotal > 0 && footerLayout != null) {
            userDetailsList.removeFooterView(footerLayout);
        }
    }
}
