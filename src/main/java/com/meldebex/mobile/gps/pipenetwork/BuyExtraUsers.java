/*
 * Lets the user pick an extra-user license pack, buys it through the in-app billing helper, then
 * reports it to the server. onCreate fills a spinner whose positions line up with the SKU list and
 * starts billing setup; Buy does nothing until setup succeeds. A finished purchase is consumed
 * through an inventory query. A successful consume stamps the time and device, sends
 * ExtendUserCount and then SetPurchaseLog. Most of this flow lives in static listeners and methods
 * that share static fields (context, activity, mHelper, ITEM_SKU, extraUsers, the saved request
 * URL), so they act on the instance created last.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.meldebex.mobile.gps.pipenetwork.util.IabHelper;
import com.meldebex.mobile.gps.pipenetwork.util.IabResult;
import com.meldebex.mobile.gps.pipenetwork.util.Inventory;
import com.meldebex.mobile.gps.pipenetwork.util.Purchase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BuyExtraUsers extends Activity {
    Spinner extraLicenseSelector;
    Button buyBtn, cancelBtn;
    List<String> licenceTypes, ITEM_SKU_LIST;
    ArrayAdapter<String> licenseSpinnerAdapter;
    /**
     * Static so the static billing callbacks and server-response handlers can show dialogs and
     * toasts and finish this screen.
     */
    static Context context;
    static Activity activity;
    int daysToExpire = 365;
    boolean inAppInitialised = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_extra_users);
        context = this;
        activity = this;
        Bundle b = getIntent().getExtras();
        // getExtras is used without a null check, so the screen must be started with an extras
        // bundle; without a daysToExpire key the default of 365 stays.
        if (b.containsKey("daysToExpire")) {
            daysToExpire = b.getInt("daysToExpire");
        }

        // The order matters: entries 0, 1 and 2 must match the spinner entries from
        // R.array.extraLicenseTypes, since selectedLicense uses the spinner position to pick the
        // SKU.
        ITEM_SKU_LIST = new ArrayList<>();
        ITEM_SKU_LIST.add("extra_one_user");
        ITEM_SKU_LIST.add("extra_two_user");
        ITEM_SKU_LIST.add("extra_five_user");//IAB key

        buyBtn = findViewById(R.id.buy_extra_button);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyClick();
            }
        });
        cancelBtn = findViewById(R.id.cancel_extra_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        extraLicenseSelector = findViewById(R.id.extra_license_spinner);
        extraLicenseSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLicense(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setUpLicenseSpinner();
        // Billing setup runs asynchronously, so inAppInitialised stays false and buyClick does
        // nothing until the setup callback reports success.
        inapp();

    }

    private void setUpLicenseSpinner() {
        licenceTypes = new ArrayList<String>();
        // The adapter is bound to the empty list first and the strings are added to that same list
        // afterwards, so notifyDataSetChanged is what makes the spinner show them.
        initLicenseTypeSpinner(licenceTypes);//intialise
        String[] infotypes = getResources().getStringArray(R.array.extraLicenseTypes);
        for (int i = 0; i < infotypes.length; i++) {
            licenceTypes.add(infotypes[i]);
        }
        licenseSpinnerAdapter.notifyDataSetChanged();

    }

    private void initLicenseTypeSpinner(List<String> categoryNames) {
        licenseSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, categoryNames);
        licenseSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        extraLicenseSelector.setAdapter(licenseSpinnerAdapter);
        licenseSpinnerAdapter.notifyDataSetChanged();
    }

    private void selectedLicense(int pos) {
        // Maps position to user count: 0 gives 1, 1 gives 2, and 2 gives 5 rather than 3; a
        // position beyond the third SKU would throw from get.
        extraUsers = pos + 1;
        if (pos == 2) {
            extraUsers = 5;
        }
        ITEM_SKU = ITEM_SKU_LIST.get(pos);
        Log.d("License", "ADD " + extraUsers + " " + ITEM_SKU);
    }

    private void inapp() {
        String base64EncodedPublicKey = getResources().getString(R.string.app_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               Log.d("License", "In-appfailed:" + result);
                                           } else {
                                               Log.d("License", "In-app OK");
                                               inAppInitialised = true;
                                           }
                                       }
                                   });
    }

    static String buyextraUsersUrl;

    public void buyClick() {
        if (inAppInitialised) {
            // Request code 10001 is what onActivityResult hands to mHelper to finish the flow; the
            // current SKU is also passed as the purchase's extra data.
            mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,
                    mPurchaseFinishedListener, ITEM_SKU);
        }
    }


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        Log.d("License Failed", "IabHelper error - " + result.getResponse());
                        // Response 7 is treated as already owned: the earlier purchase is consumed
                        // so the user-count request can still go out, and this path shows no
                        // loading popup.
                        if (result.getResponse() == 7) {// already owned
                            consumeItem();
                            Log.d("License", "Retry request");
                        }
                        return;
                    }

                    // Only a purchase for the currently selected SKU is processed; a different SKU
                    // is ignored without any feedback.
                    if (purchase.getSku().equals(ITEM_SKU)) {
                        MainActivity.loadingPopup.showLoadingPopUp(activity);
                        consumeItem();
                        Log.d("License Purchase sucess", "Disabling buy button");
                    }
                }
            };


    /**
     * extraUsers and ITEM_SKU start as 1 and extra_five_user and are overwritten together by each
     * spinner selection.
     */
    static int extraUsers = 1;
    static String ITEM_SKU = "extra_five_user";//IAB key
    static final String ITEM_SKU_TEST = "android.test.purchased"; //IAB key for test
    static IabHelper mHelper;
    // Listener that's called when we finish querying the items and
    // subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result.isFailure()) {
                Toast.makeText(context, " IAB" + result, Toast.LENGTH_SHORT).show(); // Handle failure
            } else {
                // Consumes whatever purchase the inventory holds for the current ITEM_SKU;
                // consuming it lets the same pack be bought again.
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                        mConsumeFinishedListener);
            }

        }
    };

    /**
     * Used after a new purchase, after an already-owned error and by the retry button; it always
     * goes through a fresh inventory query instead of using the purchase object at hand.
     */
    public static void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            // The popup is dismissed before either branch; buyExtraUsersRequest shows it again for
            // the server call.
            MainActivity.loadingPopup.dismissLoadingPopup();
            if (result.isSuccess()) {
                Log.d("License Consumable", "finished");
                // The order is required: setUpValuesForLog fills the time and device read by
                // localsaveRequest and purchaseLogRequest, and buyExtraUsersRequest stores the URL
                // that purchaseLogRequest embeds.
                setUpValuesForLog();
                buyExtraUsersRequest();
                purchaseLogRequest();
            } else {
                unableToConsumeItemAlert();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper must see activity results to complete the purchase flow; only results
        // it does not handle go to the default handling.
        if (!mHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    // Sending the request
    public static void buyExtraUsersRequest() {
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        // extraUsers is sent as totalUsers, so the five-user pack sends totalUsers=5; loginId is
        // not URL-encoded, and only its spaces become %20.
        String getlocations = "ExtendUserCount?orgId=" + LoginActivity.orgId +
                "&totalUsers=" + extraUsers +
                "&loginId=" + LoginActivity.userName;
        String req = MainActivity.ip + getlocations;
        req = req.replaceAll(" ", "%20");
        Log.d("api_req", req);
        // Kept so that a failed request can be saved locally and the purchase log can embed it.
        buyextraUsersUrl = req;
        new RequestData(context).execute(new String[]{req, "send", "buyExtraUsersFromPurchase"});
    }

    //response of the above request
    public static void buyExtraUsersResponse(String abc) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of exactly 0 or an empty reply is a failure: the request URL and SKU are saved
        // locally, and the alert is told to close LicenseDetails and MainActivity as well.
        if (abc.matches("0") || abc.isEmpty()) {
            localsaveRequest(buyextraUsersUrl, ITEM_SKU);
            purchaseCompletedAlert(context.getResources().getString(R.string.purchase_failed), context.getResources().getString(R.string.purchase_failed_msg), android.R.drawable.ic_dialog_alert, true);
        } else {
            purchaseCompletedAlert(context.getResources().getString(R.string.success), context.getResources().getString(R.string.purchase_completed_sucessfully), R.drawable.resolvedmarker, false);
        }

    }

    public static void purchaseCompletedAlert(final String title, final String msg, int icon, final boolean finishApp) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg).setIcon(icon)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {//on touch of button this call
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On OK the org validity is requested again in either outcome; with
                        // finishApp the LicenseDetails and MainActivity screens are closed before
                        // this one.
                        LicenseDetails.getOrgValidityRequest();
                        if (finishApp) {
                            LicenseDetails.activity.finish();
                            MainActivity.activity.finish();
                        }
                        activity.finish();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void unableToConsumeItemAlert() {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.error))
                .setMessage(context.getResources().getString(R.string.unable_to_obtain_license))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(context.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry repeats the inventory query and consume, so this alert can come
                        // back as many times as consumption fails.
                        consumeItem();
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /*
      save the failed request in local shared data
     */

    private static void localsaveRequest(String purchase, String sku) {
        // Each save overwrites the same four keys in the saveddata preferences, so only the latest
        // failed purchase is kept.
        SharedPreferences prefFeedback = context.getSharedPreferences("saveddata", 0);
        SharedPreferences.Editor editFeedback = prefFeedback.edit();
        editFeedback.putString("purchases", purchase);
        editFeedback.putString("purchaseTime", formattedDate);
        editFeedback.putString("purchaseDevice", manufacturerDevice);
        editFeedback.putString("purchaseEvent", sku);// sku
        editFeedback.apply();
    }

    static String formattedDate, manufacturerDevice;

    private static void setUpValuesForLog() {
        // Formats the current time in the device's default time zone; the result holds a space,
        // which becomes %20 in the log URL.
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date dateobj = Calendar.getInstance().getTime();
        formattedDate = df.format(dateobj);
        manufacturerDevice = Build.MANUFACTURER + "-" + Build.DEVICE;
    }

    /*
     * Logs the purchase and its API request on the server
     */

    public static void purchaseLogRequest() {
        // Replacing & with _ keeps the saved URL inside the single apiString parameter:
        // orgId=5&totalUsers=2 becomes orgId=5_totalUsers=2, so its parts are not read as separate
        // log parameters.
        String apiString = buyextraUsersUrl.replaceAll("&", "_");

        String editLoc = "SetPurchaseLog?item=" + ITEM_SKU +
                "&pDateTime=" + formattedDate +
                "&device=" + manufacturerDevice +
                "&apiString=" + apiString +
                "&status=1";
        String req = MainActivity.ip + editLoc;
        req = req.replaceAll(" ", "%20");
        Log.d("api_req", req);
        new RequestData(context).execute(new String[]{req, "send", "logPurchase"});
    }
}
