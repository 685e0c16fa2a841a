/*
 * Adds or edits an allotment of org or user units for a dealer organisation and shows that
 * organisation's remaining credits. In dealerMode the unit count is fixed at 10 and the save
 * button starts an in-app purchase of the selected SKU. The purchase runs buyClick, then
 * onActivityResult, mPurchaseFinishedListener, consumeItem, the inventory query and consumeAsync,
 * and a consumed purchase finally calls saveAllotmentRequest. Outside dealerMode the request is
 * sent directly, and only when LoginActivity.orgId is 1. The static handlers responseAddAllotment
 * and getCreditBalanceResponse reach the screen only through the static context, activity and
 * dealerCredits fields, which onCreate sets to the newest instance.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;

import com.meldebex.mobile.gps.pipenetwork.util.IabHelper;
import com.meldebex.mobile.gps.pipenetwork.util.IabResult;
import com.meldebex.mobile.gps.pipenetwork.util.Inventory;
import com.meldebex.mobile.gps.pipenetwork.util.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddDealerAllotment extends Activity {

    /**
     * Static so the static response handlers can build toasts. Each new instance overwrites it.
     */
    static Context context;

    Spinner allotmentTypeSpinner;
    EditText allotmentNum;
    EditText remarksTxt;
    Button saveBtn;
    Button cancelBtn;
    TextView heading;

    boolean isEditMode=false;
    int dealerOrgId=0;//orgId assigned to the dealer
    /**
     * Sent as aId when an existing allotment is updated.
     */
    int allotmentId=0;

    /**
     * Sent unchanged as the aDate value of an update, in place of today's date.
     */
    String title;
    /**
     * populateDataForEdit reads the unit count from the first line, after " : ", and the remark
     * text from the second line.
     */
    String remarks;
    static TextView dealerCredits;
    Calendar newCalendar;
    DatePickerDialog datePickerDialog;


    static Activity activity;
    /**
     * Defaults to the purchase path unless the extra sets it to false.
     */
    boolean dealerMode=true;
    /**
     * Indexed by the creditTypes spinner position: index 0 is the org SKU and 1 the user SKU.
     * orgRoleType 3 selects the other pair.
     */
    List<String> skuList;
    /**
     * Set only when billing setup succeeds; until then buyClick does nothing.
     */
    boolean inAppInitialised=false;

    static IabHelper mHelper;
    /**
     * Reassigned on every buyClick to the selected SKU. The purchase and inventory listeners match
     * and look up purchases by this value.
     */
    static String ITEM_SKU = "networkmap_allot_org_corp";
    static final String ITEM_SKU_TEST = "android.test.item_unavailable";
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dealer_allotment);
        activity=this;
        context = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("allotmentId"))
            allotmentId = bundle.getInt("allotmentId",0);
        if (bundle.containsKey("dealerOrgId"))
            dealerOrgId = bundle.getInt("dealerOrgId",0);
        if (bundle.containsKey("isEditMode"))
            isEditMode = bundle.getBoolean("isEditMode",false);
        if (bundle.containsKey("title"))
            title = bundle.getString("title","");
        if (bundle.containsKey("remarks"))
            remarks = bundle.getString("remarks","");
        if (bundle.containsKey("dealerMode"))
            dealerMode = bundle.getBoolean("dealerMode",true);

        skuList= new ArrayList<>();
        if(LoginActivity.orgRoleType==3) {
            skuList.add("networkmap_allot_ten_org");
            skuList.add("networkmap_allot_ten_user");
        }
        else{
            skuList.add("networkmap_allot_org_corp");//org
            skuList.add("networkmap_allot_user_corp");//user
        }

        heading=(TextView)findViewById(R.id.add_allotment_heading);

        dealerCredits = (TextView) findViewById(R.id.creditlimittxt);

        allotmentTypeSpinner=(Spinner)findViewById(R.id.allotment_spinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.creditTypes, R.layout.spinner_item);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown);
        allotmentTypeSpinner.setAdapter(adapter2);

        allotmentNum=(EditText)findViewById(R.id.allotmentnum);
        remarksTxt=(EditText)findViewById(R.id.allotment_remarks);

        EditTextFilter rInputFilter = new EditTextFilter();
        remarksTxt.setFilters(rInputFilter.setCharFilter(400));

        saveBtn = (Button) findViewById(R.id.save_allotment_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In dealerMode a save means a purchase. Otherwise the request is sent only for
                // orgId 1, and any other org gets no response from the button.
                if(dealerMode)  buyClick();
                else if(LoginActivity.orgId==1) saveAllotmentRequest();
            }
        });

        cancelBtn= (Button) findViewById(R.id.cancel_allotment_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A purchase always grants 10 units, so the count field is locked.
        if(dealerMode){
            allotmentNum.setText("10");
            allotmentNum.setEnabled(false);
            saveBtn.setText(getResources().getString(R.string.buy));
        }
        // Both start asynchronous work: the credit lookup shows a loading popup, and billing setup
        // sets inAppInitialised when it finishes.
        getCreditBalance();
        inapp();

        if(isEditMode)
        {
            heading.setText("Edit Allotment");
            populateDataForEdit();
        }
    }
    /**
     * Only checks that the field is not empty; the text is sent exactly as typed.
     */
    private boolean validateFields(String allotmentNumber){
        if(allotmentNumber.isEmpty()){
            allotmentNum.setError(getResources().getString(R.string.required));
            return false;
        }
        return  true;
    }
    private void saveAllotmentRequest(){
        // Today's date as dd-MM-yyyy, used only when creating a new allotment.
        newCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        String saveString="";
        String orgUnits="0";
        String userUnits="0";
        String date=dateFormatter.format(newCalendar.getTime());
        int typePos=allotmentTypeSpinner.getSelectedItemPosition();
        // Example: spinner position 1 with "10" sends aOrgUnits=0 and aUserUnits=10. Position 0
        // puts the count in org units instead.
        if(typePos==0) orgUnits=allotmentNum.getText().toString();
        else userUnits=allotmentNum.getText().toString();
        String rem=Uri.encode(remarksTxt.getText().toString());
        if(validateFields(allotmentNum.getText().toString())) {
            // responseAddAllotment dismisses this popup.
            MainActivity.loadingPopup.showLoadingPopUp(this);
            if (isEditMode) {
                saveString = "UpdateDLRAllotmennt" +
                        "?orgId=" + dealerOrgId +
                        "&aId=" + allotmentId +
                        "&aDate=" + title +
                        "&aOrgUnits=" + orgUnits +
                        "&aUserUnits=" + userUnits +
                        "&remarks=" + rem+
                        "&loginId=" + Uri.encode(LoginActivity.userName) +
                        "&masterOrgId="+LoginActivity.orgId;
            } else {
                saveString = "SetDLRAllotmennt" +
                        "?orgId=" + dealerOrgId +
                        "&aDate=" + date +
                        "&aOrgUnits=" + orgUnits +
                        "&aUserUnits=" + userUnits +
                        "&remarks=" + rem+
                        "&loginId=" + Uri.encode(LoginActivity.userName) +
                        "&masterOrgId="+LoginActivity.orgId;
            }

            String api_req = (MainActivity.ip + saveString).replaceAll(" ", "%20");
            Log.d("api_req", api_req);

            // The "send" mode and the tag name are passed to RequestData along with the URL.
            new RequestData(this).execute(api_req, "send","setDealerAllotment");
        }
    }
    /**
     * A result of "0" or an empty result means failure. On success the DealerAllotment list is
     * reloaded and the stored activity is closed.
     */
    public static void responseAddAllotment(String result){
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.failed_to_add_cabletype),Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(context,context.getResources().getString(R.string.success),Toast.LENGTH_LONG).show();
            DealerAllotment.requestAllAllotments();
            activity.finish();
        }
    }
    /**
     * Example: remarks "Units : 10\nNote" sets the count to "10" and the remarks to "Note". Edit
     * mode needs the remarks extra, because a missing extra leaves the field null.
     */
    private void populateDataForEdit(){
        if(remarks.isEmpty()) return;
        String[] remArray = remarks.split("\n");
        if(remArray.length>0){
            String[] dArray = remArray[0].split(" : ");
            if(dArray.length>1) allotmentNum.setText(dArray[1]);
            if(remArray.length>1) remarksTxt.setText(remArray[1]);
        }
    }
    private void getCreditBalance() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String saveString = "GetOrgValidity?" +
                "orgId=" + dealerOrgId;

        String api_req = (MainActivity.ip + saveString).replaceAll(" ", "%20");
        Log.d("api_req", api_req);

        new RequestData(context).execute(api_req, "receive","getCreditBalanceAddAllotment");
    }
    /**
     * Splits the result on '#' and shows index 7 as org credits and index 8 as user credits, on
     * two lines.
     */
    public static void getCreditBalanceResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (result.matches("0") || result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            String[] data = result.split("#");
            dealerCredits.setText(data[7] + " " + context.getResources().getString(R.string.org_credits_remaining) +
                    "\n" + data[8] + " " + context.getResources().getString(R.string.user_credits_remaining));
        }
    }
    private void inapp() {
        // The public key comes from the app_key string resource.
        String base64EncodedPublicKey=getResources().getString(R.string.app_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result)
                                       {
                                           if (!result.isSuccess()) {
                                               Log.d("License", "In-appfailed:" + result);
                                           } else {
                                               Log.d("License", "In-app OK");
                                               inAppInitialised=true;
                                           }
                                       }
                                   });
    }
    /**
     * Picks the SKU for the spinner position and launches the purchase with request code 10001,
     * passing the SKU as the payload.
     */
    public void buyClick() {
        if(inAppInitialised) {
            ITEM_SKU = skuList.get(allotmentTypeSpinner.getSelectedItemPosition());
            mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,
                    mPurchaseFinishedListener, ITEM_SKU);
        }
    }
    /**
     * A failure with response code 7 still runs consumeItem, which can lead on to saving; other
     * failures only log. A success for the current SKU shows the popup and starts consumption.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Log.d("License Failed", "IabHelper error - "+result.getResponse());
                if(result.getResponse()==7 ) {
                    consumeItem();
                    Log.d("License","Retry request");
                }
                return;
            }
            else if (purchase.getSku().equals(ITEM_SKU)) {
                MainActivity.loadingPopup.showLoadingPopUp(activity);
                consumeItem();
                Log.d("License Purchase sucess", "Disabling buy button");
            }
        }
    };
    /**
     * The billing helper handles its own purchase results; anything it does not handle goes to the
     * default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * On a successful query, consumes the stored purchase for ITEM_SKU.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener=new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (!result.isFailure()) {
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                        mConsumeFinishedListener);
            }
        }
    };
    /**
     * A successful consume sends the allotment using the current spinner position and count; a
     * failed one opens the retry dialog.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener=new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            if (result.isSuccess()){
                Log.d("License Consumable", "finished");
                saveAllotmentRequest();
            }
            else{
                unableToConsumeItemAlert();
            }
        }
    };
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    /**
     * Retry runs the whole inventory query and consume sequence again.
     */
    public void unableToConsumeItemAlert(){
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.error))
                .setMessage(context.getResources().getString(R.string.temporarily_unable_to_complete_purchase))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(context.getResources().getString(R.string.retry),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                consumeItem();
                                dialog.dismiss();
                            }
                        })
                .show();
    }
}
