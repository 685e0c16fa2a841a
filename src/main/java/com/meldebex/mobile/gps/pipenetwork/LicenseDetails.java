/*
 * Shows an organisation's license details and runs the in-app purchase flow that renews or
 * upgrades that license. onCreate binds the views into static fields, starts billing setup with
 * inapp() and sends the org-validity request. getOrgValidityResponse parses the '#'-separated
 * reply, fills the views and sets isDataLoaded, isOrgDateExtendable and isTrialVersion, which
 * decide what each button does. A purchase runs buyClick, then mPurchaseFinishedListener, then
 * consumeItem, then an inventory query, then a consume. The consume callback then calls
 * extendValidityRequest and purchaseLogRequest, and extendValidityResponse reports the outcome in
 * a dialog. All of this state is static (context, activity, ITEM_SKU, mHelper, extendValidityUrl),
 * so the static methods always act on the most recently created screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldebex.mobile.gps.pipenetwork.util.IabHelper;
import com.meldebex.mobile.gps.pipenetwork.util.IabResult;
import com.meldebex.mobile.gps.pipenetwork.util.Inventory;
import com.meldebex.mobile.gps.pipenetwork.util.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LicenseDetails extends AppCompatActivity {

    ImageView logoImg;
    /**
     * Set at the start of onCreate so the static request, response and listener code can show
     * toasts, dialogs and loading popups against the latest screen.
     */
    static Context context;
    static Activity activity;
    RelativeLayout creditAllotmentDetailsContainer;

    static TextView orgNameTxt,orgRoleType;
    static TextView validDateTxt,maxuserCount,daysRemaining;
    /**
     * daysToExpire holds 365 until a server reply replaces it. maxUsers, parsed from the same
     * reply, chooses which renew SKU getInAppItem buys.
     */
    static int daysToExpire=365,maxUsers;
    static String formattedDate,manufacturerDevice;
    static Button renewLicenseBtn,extraLicenseBtn,webLicenseBtn;
    static boolean isDataLoaded,isOrgDateExtendable,isWebPurchase;
    static TextView referalCodeTxt,adminEmail,adminPhone,dealerCredits;
    /**
     * Starts as true and is only changed by a parsed validity reply, so it means trial until data
     * has loaded.
     */
    static boolean isTrialVersion=true;
    static String extendValidityUrl;

    /**
     * The product being bought now. getInAppItem or getInAppItemWeb sets it before buyClick, and
     * the purchase, inventory, log and local-save code read it later. It must keep the same value
     * from launch through consumption.
     */
    static String ITEM_SKU="renew_three";
    static String ITEM_SKU_TRIAL="pipelinemap_one_register";
    static final String ITEM_SKU_TEST = "android.test.item_unavailable";
    static IabHelper mHelper;
    List<String> ITEM_SKU_LIST;
    /**
     * Becomes true only when billing setup succeeds. Until then buyClick does nothing.
     */
    boolean inAppInitialised=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_details);
        context=this;
        activity=this;
        // Reset here because the static flag would otherwise keep its value from an earlier
        // screen.
        isWebPurchase=false;
        // getSupportActionBar can return null when the theme has no action bar. The caught
        // exception lets the rest of the screen still load.
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.license_details));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        //// SKU List
        ITEM_SKU_LIST = new ArrayList<String>();
        ITEM_SKU_LIST.add("renew_one");
        ITEM_SKU_LIST.add("renew_two");
        ITEM_SKU_LIST.add("renew_three");

        orgNameTxt=(TextView)findViewById(R.id.org_name_textview);
        orgNameTxt.setText(LoginActivity.orgName);
        orgRoleType=(TextView)findViewById(R.id.org_roletype_textview);
        orgRoleType.setText(getRoleStringFromType(LoginActivity.orgRoleType));

        validDateTxt=(TextView)findViewById(R.id.org_date_textview);
        maxuserCount=(TextView)findViewById(R.id.org_user_count);
        daysRemaining=(TextView)findViewById(R.id.org_expiry_days);
        logoImg=(ImageView)findViewById(R.id.org_logo_image);
        referalCodeTxt=(TextView)findViewById(R.id.referal_code_txt);

        TextView name_txt=(TextView)findViewById(R.id.name_txt);
        name_txt.setText(": "+LoginActivity.fullName);
        adminEmail=(TextView)findViewById(R.id.email_txt);
        adminPhone=(TextView)findViewById(R.id.phone_txt);
        dealerCredits=(TextView)findViewById(R.id.dealercredits_txt);
        creditAllotmentDetailsContainer=(RelativeLayout)findViewById(R.id.license_layout3_container);

        // Only role types 3 and 4 (Dealer and Corporate in getRoleStringFromType) see the credit
        // allotment section.
        if(LoginActivity.orgRoleType==3 || LoginActivity.orgRoleType==4){
            creditAllotmentDetailsContainer.setVisibility(View.VISIBLE);
        }

        renewLicenseBtn=(Button)findViewById(R.id.renew_license_btn);
        renewLicenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three outcomes: buy when the data is loaded and extendable, say unable
                // to load when it is not loaded, or else report how many days remain.
                if(isDataLoaded && isOrgDateExtendable)
                    getInAppItem(maxUsers);
                else if(!isDataLoaded)
                    Toast.makeText(context,getResources().getString(R.string.unable_to_load),Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context,getResources().getString(R.string.you_have)+" "+daysToExpire+" "+getResources().getString(R.string.days_license_subscription_remaining),Toast.LENGTH_LONG).show();
            }
        });

        extraLicenseBtn=(Button)findViewById(R.id.buy_extra_btn);
        extraLicenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDataLoaded) {
                    Intent intent = new Intent(context, BuyExtraUsers.class);
                    // Hands the current days remaining to the extra-users screen.
                    intent.putExtra("daysToExpire", daysToExpire);
                    startActivity(intent);
                }
                else
                    Toast.makeText(context,getResources().getString(R.string.unable_to_load),Toast.LENGTH_LONG).show();
            }
        });

        webLicenseBtn=(Button)findViewById(R.id.buy_web_license_btn);
        webLicenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDataLoaded) {
                    // Web licenses can only be bought while the paid version has not expired.
                    if(!LoginActivity.isPaidVersionExpired)
                        getInAppItemWeb();
                    else
                        Toast.makeText(context, getResources().getString(R.string.paidversion_expired_msg), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(context,getResources().getString(R.string.unable_to_load),Toast.LENGTH_LONG).show();
            }
        });

        // The logo loads asynchronously, and only when the login supplied one.
        if(LoginActivity.orgLogo!=null) {
            new LoadImage(logoImg).execute(LoginActivity.orgLogo);
        }

        // Billing setup and the validity request both run asynchronously. The buttons still check
        // isDataLoaded before acting.
        inapp();
        getOrgValidityRequest();
    }

    /**
     * Builds the GET URL from the server base and the org id. Spaces become %20, and no other
     * characters are encoded. "receive" and "getOrgValidity" are passed to RequestData with the
     * URL.
     */
    public static void getOrgValidityRequest(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api_url = "GetOrgValidity?orgId=" + LoginActivity.orgId;
        String orgValidityURL = MainActivity.ip+api_url;
        String main_url = orgValidityURL.replaceAll(" ", "%20");
        Log.d("api_req",main_url);
        new RequestData(context).execute(main_url, "receive", "getOrgValidity");
    }

    public static void getOrgValidityResponse(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of exactly "0", or an empty one, counts as failure. isDataLoaded is then false,
        // so every button shows unable_to_load.
        if(res.matches("0") || res.isEmpty()){
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
            isDataLoaded=false;
        }
        else {
            try {
                // Fields used: [2] valid-till text, [3] days left, [4] max users, [5] "1" if
                // extendable, [6] org code, [7]/[8] org and user credits, [9] phone, [10] email,
                // [11] "T" for trial. Example: "a#b#D#-4#3#1#C#10#20#P#E#X" shows "Expired 4 days
                // ago" and "3 Users License", and marks the org as extendable and not a trial.
                String[] arr = res.split("#");
                daysToExpire = Integer.parseInt(arr[3]);
                validDateTxt.setText("Valid till : "+arr[2]);
                if(daysToExpire>=0)
                    daysRemaining.setText(daysToExpire+" days remaining");
                else {
                    // A negative count means the license has already expired, so its absolute
                    // value is shown as days ago.
                    int expiredDays = Math.abs(daysToExpire);
                    daysRemaining.setText("Expired "+expiredDays+" days ago");
                }
                maxUsers=Integer.parseInt(arr[4]);
                maxuserCount.setText(maxUsers+" Users License");
                if(arr[5].matches("1"))
                    isOrgDateExtendable=true;
                else
                    isOrgDateExtendable=false;

                referalCodeTxt.setText("Org Code : "+arr[6]);
                dealerCredits.setText(arr[7]+" "+context.getResources().getString(R.string.org_credits_remaining)+"\n"+arr[8]+" "+context.getResources().getString(R.string.user_credits_remaining));
                adminEmail.setText(": "+arr[10]);
                // The phone is shown with a '+' prefix, so field [9] is displayed as a number
                // without a leading '+'.
                adminPhone.setText(": +"+arr[9]);
                // A trial hides the extra-users and web buttons and relabels renew as upgrade. The
                // paid branch shows extra-users again but leaves the web button's visibility
                // unchanged.
                if(arr[11].equals("T")) {
                    isTrialVersion=true;
                    extraLicenseBtn.setVisibility(View.GONE);
                    renewLicenseBtn.setText(context.getResources().getString(R.string.upgrade_license));
                    webLicenseBtn.setVisibility(View.GONE);
                    orgRoleType.setText(getRoleStringFromType(LoginActivity.orgRoleType)+" TRIAL");
                }
                else {
                    isTrialVersion=false;
                    extraLicenseBtn.setVisibility(View.VISIBLE);
                    renewLicenseBtn.setText(context.getResources().getString(R.string.renew_license));
                    orgRoleType.setText(getRoleStringFromType(LoginActivity.orgRoleType));
                }

                // Reached only when every field parsed. A short reply or a non-numeric count
                // throws and is only logged, which leaves this flag unset and keeps any fields
                // already written.
                isDataLoaded=true;

            } catch (Exception e) {
                Log.e("LicenseDetails", e.toString());
            }
        }
    }

    /**
     * Role types outside 1 to 4 fall back to Operator, the same label as type 2.
     */
    private static String getRoleStringFromType(int roleType){

        String role="Operator";
        switch(roleType){
            case 1: role="Distributor";
                break;
            case 2: role="Operator";
                break;
            case 3: role="Dealer";
                break;
            case 4: role="Corporate";
                break;
        }

        return role;
    }

    /**
     * A count above 3 is refused with a toast. A trial always buys the trial SKU, whatever the
     * count. Otherwise renew_n is chosen, e.g. maxUsers 2 gives index 1, which is renew_two.
     */
    private void getInAppItem(int renewCount){
        isWebPurchase=false;
        if(renewCount>3){
            Toast.makeText(this,getResources().getString(R.string.more_than_five_renew),Toast.LENGTH_LONG).show();
        }else{
            if(isTrialVersion)
                ITEM_SKU=ITEM_SKU_TRIAL;
            else
                ITEM_SKU=ITEM_SKU_LIST.get(renewCount-1);          //Returning n-1 from list to get exact renew_n item
            Log.d("License","SKU"+ITEM_SKU);
            buyClick();

        }
    }

    /**
     * The web license reuses the trial SKU. isWebPurchase marks the flow so that later steps can
     * tell it apart.
     */
    private void getInAppItemWeb(){
        isWebPurchase=true;
        ITEM_SKU=ITEM_SKU_TRIAL;    //web purchase
        Log.d("License","SKU"+ITEM_SKU);
        buyClick();

    }

    /**
     * The public key comes from string resources. Setup finishes asynchronously, and a failure is
     * only logged, which leaves inAppInitialised false.
     */
    private void inapp(){
        final String base64EncodedPublicKey = getResources().getString(R.string.app_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("License", "In-appfailed:" + result);
                }else{
                    Log.d("License", "In-app OK");
                    inAppInitialised=true;
                }
            }
        });
    }

    /**
     * 10001 is the request code that handleActivityResult matches in onActivityResult. ITEM_SKU is
     * also passed as the payload string.
     */
    public void buyClick() {
        if(inAppInitialised) {
            mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001, mPurchaseFinishedListener, ITEM_SKU);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Response code 7 runs consumeItem, which consumes the owned ITEM_SKU and, on success,
            // extends validity as if this were a new purchase. Any other failure is only logged.
            if (result.isFailure()) {
                Log.d("License Failed","IabHelper error - "+result.getResponse());
                if(result.getResponse()==7){
                    consumeItem();
                    Log.d("License","Retry request");
                }
                return;
            }else if (purchase.getSku().equals(ITEM_SKU)) {
                MainActivity.loadingPopup.showLoadingPopUp(activity);
                consumeItem();
                Log.d("License Purchase sucess","Disabling buy button");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Calls the consumption API and checks for the status.
     */

    public static void consumeItem() {
        // Consumption takes two asynchronous steps: query the inventory, then consume the purchase
        // held for ITEM_SKU. If the query fails, nothing further happens.
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (!result.isFailure()) {
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                        mConsumeFinishedListener);
            }
        }
    };

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                    // Dismisses the popup shown when the purchase finished, whether or not the
                    // consume succeeded.
                    MainActivity.loadingPopup.dismissLoadingPopup();
                    if (result.isSuccess()) {
                        Log.d("License Consumable", "finished");
                        // The timestamp and device are captured now, so the purchase log records
                        // when consumption finished.
                        setUpValuesForLog();
                        if(isWebPurchase)
                            extendValidityRequest();
                        else
                            extendValidityRequest();
                        // Must come after extendValidityRequest. That call stores
                        // extendValidityUrl synchronously, and this log request embeds it.
                        purchaseLogRequest();
                    } else {
                        unableToConsumeItemAlert();
                    }
                }
            };

    /**
     * Shows a loading popup that extendValidityResponse dismisses. The built URL is kept in
     * extendValidityUrl for the purchase log and for local saving.
     */
    public static void extendValidityRequest(){
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String api_url = "ExtendOrgValidity?orgId=" + LoginActivity.orgId+ "&loginId=" + LoginActivity.userName;
        if(isWebPurchase)
            api_url = "ExtendOrgValidity?orgId=" + LoginActivity.orgId+ "&loginId=" + LoginActivity.userName;
        String validityUrl = MainActivity.ip+api_url;
        String main_url = validityUrl.replaceAll(" ", "%20");
        Log.d("api_req",main_url);
        extendValidityUrl=main_url;
        new RequestData(context).execute(main_url, "send", "extendValidityFromPurchase");
    }

    public static void extendValidityResponse(String res){
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of "0" or an empty reply stores the extend URL and SKU on the device. The
        // failure alert is then told the data was saved locally.
        if(res.matches("0") || res.isEmpty()){
            localsaveRequest(extendValidityUrl,ITEM_SKU);
            purchaseCompletedAlert(context.getResources().getString(R.string.purchase_failed),context.getResources().getString(R.string.purchase_failed_msg),android.R.drawable.ic_dialog_alert,true);
        }
        else {
            purchaseCompletedAlert(context.getResources().getString(R.string.success),context.getResources().getString(R.string.purchase_completed_sucessfully),R.drawable.resolvedmarker,false);
        }
    }

    /**
     * OK always reloads the validity details. When the failed extend was saved locally, it also
     * finishes MainActivity and this screen.
     */
    public static void purchaseCompletedAlert(String title,String msg,int iconResource,final boolean isLocalSaved) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(iconResource)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getOrgValidityRequest();
                        if(isLocalSaved){
                            MainActivity.activity.finish();
                            activity.finish();
                        }
                        dialog.dismiss();
                    }})
                .show();
    }

    /**
     * Retry reruns the whole consume step, from the inventory query onward, with the current
     * ITEM_SKU.
     */
    public static void unableToConsumeItemAlert() {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.error))
                .setMessage(context.getResources().getString(R.string.temporarily_unable_to_extend_validity))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(context.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        consumeItem();
                        dialog.dismiss();
                    }})
                .show();
    }

    /**
     * Uses one slot in the "saveddata" preferences. Each call overwrites the previously saved
     * purchase URL, time, device and item.
     */
    private static void localsaveRequest(String api,String purchaseItem){
        String purchaseTime = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss").format(Calendar.getInstance().getTime());
        SharedPreferences.Editor editor=context.getSharedPreferences("saveddata",Context.MODE_PRIVATE).edit();
        editor.putString("purchases",api);
        editor.putString("purchaseTime",purchaseTime);
        editor.putString("purchaseDevice",Build.MANUFACTURER+"-"+Build.DEVICE);
        editor.putString("purchaseEvent",purchaseItem);
        editor.apply();
    }

    private static void setUpValuesForLog(){
        // 24-hour time. Its space becomes %20 when purchaseLogRequest encodes spaces.
        formattedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        manufacturerDevice=Build.MANUFACTURER+"-"+Build.DEVICE;
    }

    public static void purchaseLogRequest(){
        // '&' becomes '_' so the whole extend URL goes in as a single apiString value and does not
        // split into extra query parameters. For example, "...orgId=5&loginId=u" becomes
        // "...orgId=5_loginId=u".
        String apistring=extendValidityUrl.replaceAll("&","_");
        // Status is always sent as 1. The item, time and device come from ITEM_SKU and
        // setUpValuesForLog.
        String api_url = "SetPurchaseLog?item=" + ITEM_SKU+ "&pDateTime=" + formattedDate+"&device="+manufacturerDevice+"&apiString="+apistring+"&status=1";
        String purchaseLogUrl = MainActivity.ip+api_url;
        String main_url = purchaseLogUrl.replaceAll(" ", "%20");
        Log.d("api_req",main_url);
        new RequestData(context).execute(main_url, "send", "logPurchase");
    }
}
