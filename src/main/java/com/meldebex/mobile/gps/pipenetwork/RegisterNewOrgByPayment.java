/*
 * Registers a new organization from the device, charging through in-app billing unless the demo
 * license is chosen. The form collects organization, admin, email and phone values, and checks the
 * login name and referral code against the server after a two-second pause in typing. Registering
 * first validates the fields. A demo registration is then sent directly; any other license
 * launches a purchase, and the bought item is queried and consumed before the registration and a
 * purchase log are sent. Server replies are handled by static methods, so views, flags and request
 * values live in static fields that both the instance code and the static code use.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.util.Locale;

public class RegisterNewOrgByPayment extends AppCompatActivity {

    /**
     * Static so that the static response handlers can set error marks on these two fields.
     */
    static EditText adminLoginName, refCode;
    EditText organizationName, adminFullName, emailId, phoneNumber;
    /**
     * _role starts at 1, but checkAllFields sets it to 2 before any request is built; _noOfUsers
     * is set by selectedLicense.
     */
    static int _role = 1, _noOfUsers;

    /**
     * isDemo switches buyClick to a direct registration; isLoginNameAvail is the last gate in
     * checkAllFields and is set by responseAvailability or by choosing demo.
     */
    static boolean isDemo = false, isLoginNameAvail = false;
    /**
     * Set only when billing setup succeeds; until then buyClick does nothing.
     */
    boolean inAppInitialised = false;
    boolean isTrial = false;
    boolean isDistributor = true;
    /**
     * Static handles to the running activity, used by the static callbacks for resources, dialogs
     * and finish().
     */
    static Context context;
    static Activity activity;

    // values for the registration request
    static String _orgName, _adminName, _adminLoginName, _email, _phone, _licenseType, _refCode;

    /**
     * Dial prefix such as "+91", built from the selected country; the phone watcher keeps the
     * field from getting shorter than this.
     */
    String code;
    // in-app product id
    static String ITEM_SKU = "pipelinemap_one_register";
    static final String ITEM_SKU_TEST = "android.test.purchased";

    // values for the purchase log
    static String formattedDate, manufacturerDevice, purchaseRequest;

    Button cancelBtn, registerBtn, pricingBtn;


    Spinner countryCodeSelector;
    List<String> countryCodes;
    List<String> phoneNoCodes;
    List<String> licenceTypes;
    ArrayAdapter<String> spinnerArrayAdapter, licenseSpinnerAdapter;
    /**
     * Static so that setLicenseTypeSpinnerPos can change the selection from static code.
     */
    static Spinner licenseTypeSpinner;


    /**
     * Shown by createNewOrgRequest and dismissed by createNewOrgResponse.
     */
    static LoadingPopup loadingPopup;

    /**
     * Each runnable is removed and posted again on every edit, so only the last edit inside two
     * seconds triggers a server check.
     */
    Runnable delayedApiCall, delayedRefApiCall;//delaysRunnable api to wait to finish typing
    Handler delayedApiHandler; // posts the delayed availability checks

    TelephonyManager telephonyManager;
    /**
     * Country name in the device language, taken from the network ISO code; used to preselect the
     * country and sent with the registration.
     */
    static String countryFromNetwork;

    // in-app purchase stuff
    static IabHelper mHelper;
    /**
     * Indexed by license spinner position minus one, so position 1 maps to the trial item and
     * positions 2 to 4 map to the one, two and three user items.
     */
    List<String> ITEM_SKU_LIST;

    /**
     * Second billing step: once the inventory query succeeds, it consumes the owned purchase for
     * the current ITEM_SKU. A failed query ends the chain silently.
     */
    static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (!result.isFailure()) {
                mHelper.consumeAsync(inv.getPurchase(ITEM_SKU), mConsumeFinishedListener);
            }
        }
    };

    /**
     * Last billing step. A successful consume runs the log setup, the registration and the
     * purchase log, in that order. The order matters because createNewOrgRequest stores
     * purchaseRequest, and purchaseLogRequest reads it. A failed consume shows a dialog whose
     * retry button starts the chain again.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            MainActivity.loadingPopup.dismissLoadingPopup();
            if (result.isSuccess()) {
                String orderId = purchase.getOrderId();
                Log.d("License Consumable", "finished " + orderId);

                setUpValuesForLog();
                createNewOrgRequest();
                purchaseLogRequest(orderId);


            } else {
                unableToConsumeItemAlert();
            }
        }
    };

    /**
     * Result of launchPurchaseFlow, passed through onActivityResult.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                Log.d("License Failed", "IabHelper error - " +  result.getResponse());
                // Billing response 7 means the item is already owned, so it is consumed to free
                // it; the user has to press register again to buy.
                if (result.getResponse() == 7) {
                    // ITEM_SKU already purchased so consume it
                    consumeItem();

                    Log.d("License", "Retry request");
                }
                return;
            } else if (purchase.getSku().equals(ITEM_SKU)) {
                MainActivity.loadingPopup.showLoadingPopUp(activity);
                consumeItem();
                Log.d("License Purchase sucess", "Disabling buy button");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new_org_by_payment);

        loadingPopup = new LoadingPopup();
        context = this;
        activity = this;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso returns a lowercase ISO code such as "in"; Locale("",
        // "in").getDisplayCountry() turns it into a name like "India", built the same way as the
        // entries in countryCodes so indexOf can match them.
        if (telephonyManager != null) {
            try {
                String countryDetector = telephonyManager.getNetworkCountryIso();
                Locale locale = new Locale("", countryDetector);
                countryFromNetwork = locale.getDisplayCountry();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setting the app title ans home button
        try {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        ITEM_SKU_LIST = new ArrayList<>();
        ITEM_SKU_LIST.add("pipelinemap_trial_register");
        ITEM_SKU_LIST.add("pipelinemap_one_register");
        ITEM_SKU_LIST.add("pipelinemap_two_register");
        ITEM_SKU_LIST.add("pipelinemap_three_register");

        phoneNumber = findViewById(R.id.org_phone_reg);
        emailId = findViewById(R.id.org_email_reg);
        // setError is used here as a standing notice that the credentials are mailed to this
        // address, not as a validation failure.
        emailId.setError(activity.getResources().getString(R.string.login_credentials_send_to));
        organizationName = findViewById(R.id.org_name_reg);
        adminFullName = findViewById(R.id.org_admin_fullname);
        adminLoginName = findViewById(R.id.org_admin_username);

        // setting max length for the text fields
        EditTextFilter editTextFilter = new EditTextFilter();  // max length
        emailId.setFilters(editTextFilter.setCharFilterEmail(50));
        organizationName.setFilters(editTextFilter.setCharFilter(50));
        adminFullName.setFilters(editTextFilter.setCharFilter(50));

        // checks login name availability once typing pauses (delayedApiCall)
        adminLoginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // delayedApiHandler and delayedApiCall are assigned below; the watcher relies on
                // both being set by the time text changes.
                delayedApiHandler.removeCallbacks(delayedApiCall);
                delayedApiHandler.postDelayed(delayedApiCall, 2000);
            }
        });

        delayedApiHandler = new Handler();
        delayedApiCall = new Runnable() {
            @Override
            public void run() { // Login Availability Checking
                // Names of one or two characters get a "too short" mark, for example "ab"; "abc"
                // is sent to the server, and an empty field clears the mark.
                String loginName = adminLoginName.getText().toString();
                if (loginName.length() > 2) {
                    userNameAvailabilityRequest(loginName);
                } else {
                    // Avoid sending invalid API request
                    if (!loginName.isEmpty())
                        adminLoginName.setError(activity.getResources().getString(R.string.login_name_too_short));
                    else
                        adminLoginName.setError(null);
                }
            }
        };

        refCode = findViewById(R.id.org_ref_code);
        refCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                delayedApiHandler.removeCallbacks(delayedRefApiCall);
                delayedApiHandler.postDelayed(delayedRefApiCall, 2000);
            }
        });

        delayedRefApiCall = new Runnable() {
            @Override
            public void run() {
                String referralCode = refCode.getText().toString();
                // A referral code must be at least four characters before it is checked; shorter
                // non-empty input is marked invalid without a request.
                if (referralCode.length() > 3) {
                    refCodeAvailabilityRequest(referralCode);
                } else {
                    if (!referralCode.isEmpty())
                        refCode.setError(activity.getResources().getString(R.string.invalid_code));
                    else
                        refCode.setError(null);
                }
            }

        };


        registerBtn = findViewById(R.id.save_org_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failing field gets an error mark; buyClick runs only when every
                // check passes.
                if (checkAllFields()) {
                    buyClick();
                }

            }
        });

        cancelBtn = findViewById(R.id.cancel_org_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        countryCodeSelector = findViewById(R.id.country_spinner);

        countryCodeSelector.setOnItemSelectedListener(

                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                        // phoneNoCodes and countryCodes are parallel lists, so the spinner
                        // position picks the matching dial code. Setting the text replaces any
                        // number already typed.
                        code = "+" + phoneNoCodes.get(position);
                        phoneNumber.setText(code);

                    }

                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

        // Run after the listener is attached so that the preselected country fills the phone
        // prefix.
        setUpCountryCodeSelector();

        licenseTypeSpinner = findViewById(R.id.license_type_spinner);
        licenseTypeSpinner.setOnItemSelectedListener(

                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                        // selectedLicense runs for whichever position the spinner reports,
                        // including the one first shown after the adapter is filled.
                        selectedLicense(position);

                    }

                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

        pricingBtn = findViewById(R.id.pricing_btn);
        pricingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PricingActivity.class);
                startActivity(intent);
            }
        });

        setUpPhoneNumField();

        inapp();
        setUpLicenseSpinner();

        // show pricing
        startActivity(new Intent(context, PricingActivity.class));
    }

    /**
     * Keeps the dial prefix in the phone field. With code "+91", deleting down to "+9" (length 2 <
     * 3) resets the text to "+91" and puts the cursor at the end, so the digits after the prefix
     * can still be edited.
     */
    private void setUpPhoneNumField() {
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && code != null)
                    if (s.length() < code.length()) {
                        phoneNumber.setText(code);
                        phoneNumber.setSelection(code.length());
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
    }

    /**
     * Each CountryCodes entry is split on a comma: part 0 is the dial code and part 1 the region
     * code turned into a display name. Preselection uses the network country when it is non-empty,
     * falls back to "India" when it is null, and leaves the default when it is empty.
     */
    private void setUpCountryCodeSelector() {

        countryCodes = new ArrayList<>();
        phoneNoCodes = new ArrayList<>();
        initContryCodeSpinner(countryCodes);
        String[] stringArray = getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < stringArray.length; i++) {
            String[] strings = stringArray[i].split(",");
            Locale locale = new Locale("", strings[1]);
            String country = locale.getDisplayCountry();
            countryCodes.add(country);
            phoneNoCodes.add(strings[0]);
        }

        spinnerArrayAdapter.notifyDataSetChanged();
        Log.d("Register", "Country : " + countryFromNetwork);
        if (countryFromNetwork != null) {
            if (!countryFromNetwork.isEmpty())
                countryCodeSelector.setSelection(countryCodes.indexOf(countryFromNetwork));
        } else {

            countryCodeSelector.setSelection(countryCodes.indexOf("India"));
        }
    }

    /**
     * The adapter wraps the given list itself, so the items added afterwards appear once
     * notifyDataSetChanged is called.
     */
    private void initContryCodeSpinner(List<String> objects) {

        spinnerArrayAdapter = new ArrayAdapter<String>(RegisterNewOrgByPayment.this, R.layout.spinner_item, objects);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        countryCodeSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void setUpLicenseSpinner() {
        licenceTypes = new ArrayList<>();
        initLicenseTypeSpinner(licenceTypes);
        String[] stringArray = getResources().getStringArray(R.array.licenseTypes);

        // Cleared each time the license list is filled.
        isDistributor = false;

        for (int i = 0; i < stringArray.length; i++) {
            licenceTypes.add(stringArray[i]);

        }

        licenseSpinnerAdapter.notifyDataSetChanged();
    }


    /**
     * Lets other code change the license choice; the 200 ms delay is posted on a Handler bound to
     * the calling thread's looper, and the selection then runs selectedLicense through the spinner
     * listener.
     */
    public static void setLicenseTypeSpinnerPos(final int pos) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                licenseTypeSpinner.setSelection(pos);
            }
        }, 200);

    }


    private void initLicenseTypeSpinner(List<String> objects) {

        licenseSpinnerAdapter = new ArrayAdapter<String>(RegisterNewOrgByPayment.this, R.layout.spinner_item, objects);

        licenseSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        licenseTypeSpinner.setAdapter(licenseSpinnerAdapter);
        licenseSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * showall resets the flags and fields first, so each choice starts from the same state.
     * Position 0 is demo ("D", one user, ITEM_SKU unchanged) and hides fields. Position 1 is trial
     * ("T", list index 0). Position 2 gives "1" with one user, position 3 gives "2" with two
     * users, and any higher position gives pos-1 as the type with three users, each using list
     * index pos-1.
     */
    private void selectedLicense(int pos) {
        showall();
        if (pos == 0) {
            isDemo = true;
            // Demo hides the login name field, so availability is set to true here to get past the
            // last check in checkAllFields.
            isLoginNameAvail = true;
            _licenseType = "D";
            _noOfUsers = 1;
            Log.d("License Demo " + isDemo, "demo" + ITEM_SKU);
            hideall();

        } else if (pos == 1) {
            // Trial hides and clears the referral code, so no code is sent with it.
            refCode.setVisibility(View.GONE);
            refCode.setText("");
            isTrial = true;
            _licenseType = "T";
            _noOfUsers = 1;
            ITEM_SKU = ITEM_SKU_LIST.get(pos - 1);
            Log.d("License Trial " + isTrial, pos + " " + ITEM_SKU);

        } else if (pos == 2) {
            _licenseType = String.valueOf(pos - 1);
            _noOfUsers = 1;
            ITEM_SKU = ITEM_SKU_LIST.get(pos - 1);

        } else if (pos == 3) {
            _licenseType = String.valueOf(pos - 1);
            _noOfUsers = 2;
            ITEM_SKU = ITEM_SKU_LIST.get(pos - 1);

        } else {
            _licenseType = String.valueOf(pos - 1);
            _noOfUsers = 3;
            ITEM_SKU = ITEM_SKU_LIST.get(pos - 1);

        }
        Log.d("License", pos + " " + ITEM_SKU);
    }


    /**
     * The cleared texts become empty values for the next checkAllFields; the demo checks skip the
     * organization name and login name.
     */
    private void hideall() {
        organizationName.setVisibility(View.GONE);
        organizationName.setText("");
        adminLoginName.setVisibility(View.GONE);
        adminLoginName.setText("");
        refCode.setVisibility(View.GONE);
        refCode.setText("");

    }

    private void showall() {
        // Null until a position sets a new type, so a stale type from an earlier choice is never
        // kept.
        _licenseType = null;
        isDemo = false;
        isTrial = false;
        isLoginNameAvail = false;

        organizationName.setVisibility(View.VISIBLE);
        adminLoginName.setVisibility(View.VISIBLE);
        refCode.setVisibility(View.VISIBLE);

    }

    private void inapp() {

        // The public key from resources is passed to IabHelper, which uses it when handling
        // purchase results.
        final String base64EncodedPublicKey = getResources().getString(R.string.app_key);


        mHelper = new IabHelper(RegisterNewOrgByPayment.this, base64EncodedPublicKey);
        // Setup runs asynchronously; buyClick stays inert until the callback sets
        // inAppInitialised.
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

    /**
     * 10001 is the request code that onActivityResult hands back to mHelper; ITEM_SKU is also
     * passed as the developer payload.
     */
    public void buyClick() {
        if (inAppInitialised)
            if (isDemo) {
                createNewOrgRequest();
            } else
                mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001,
                        mPurchaseFinishedListener, ITEM_SKU);

    }

    /**
     * mHelper has to see the purchase activity's result for mPurchaseFinishedListener to be
     * called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the query-then-consume chain; it is also used for the already-owned case and the
     * retry dialog.
     */
    public static void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    // verify field values
    // CHECK ALL FIELDS - START
    public boolean checkAllFields() {
        // The field values are copied into the static request values first, because
        // createNewOrgRequest reads only those statics.
        boolean isValid;
        _orgName = organizationName.getText().toString();
        _adminName = adminFullName.getText().toString();
        _adminLoginName = adminLoginName.getText().toString();
        _email = emailId.getText().toString();
        _phone = phoneNumber.getText().toString(); // one plus mobile country code
        // Drops the leading "+", so "+919876543" becomes "919876543" and is sent as digits only.
        _phone = _phone.substring(1);
        _refCode = refCode.getText().toString();
        _role = 2;

        // For demo registrations the organization name and login name checks are skipped, because
        // those fields are hidden.
        if (_orgName.isEmpty() && !isDemo) {
            organizationName.setError(activity.getResources().getString(R.string.required));
            isValid = false;
        } else if (_adminName.isEmpty()) {
            adminFullName.setError(activity.getResources().getString(R.string.required));
            isValid = false;
        } else if (_adminLoginName.length() < 3 && !isDemo) {
            adminLoginName.setError(activity.getResources().getString(R.string.not_enough_length));
            isValid = false;
        } else if (_email.length() < 4 || !_email.contains("@") || !_email.contains(".")) {
            emailId.setError(activity.getResources().getString(R.string.enter_valid_email));
            isValid = false;
        } else if (_phone.length() < 5) {
            phoneNumber.setError(activity.getResources().getString(R.string.enter_valid_phone));
            isValid = false;
        } else if (!isLoginNameAvail) {
            adminLoginName.setError(activity.getResources().getString(R.string.not_available));
            isValid = false;

        } else
            isValid = true;

        return isValid;
    }
    // CHECK ALL FIELDS - END

    // 3 API Requests
    // 3.1 checking availability of Login Name - START
    private void userNameAvailabilityRequest(String username) {
        // createURL for login name check
        final String API = LoginActivity.ip + "CheckUsernameAvailability?username=" + username;

        // replaceAll turns each space into %20, for example "john doe" into "john%20doe"; other
        // characters are sent as typed.
        final String NEW_API_URL = API.replaceAll(" ", "%20"); // some issues with space
        Log.d("api_req", NEW_API_URL);
        Log.e("api_req", NEW_API_URL); // message weill show in error window of android studio
        // API Request Sending Class
        RequestData requestData = new RequestData(RegisterNewOrgByPayment.this);
        // The third argument names the request so that its reply reaches the right handler.
        requestData.execute(NEW_API_URL, "send", "checkForUserName");

    }

    /**
     * matches() needs the whole string to equal "0". A "0" reply marks the name taken, an empty
     * reply marks an error, and both clear availability. Only a "1" reply sets a green "available"
     * mark with a check icon; any other reply leaves the flag as it was.
     */
    public static void responseAvailability(String response) {

        Log.e("api_reqRes-->", response);
        if (response.matches("0") || response.isEmpty()) {
            if (response.matches("0"))
                adminLoginName.setError(activity.getResources().getString(R.string.not_available));
            else
                adminLoginName.setError(activity.getResources().getString(R.string.some_error_occured));
            isLoginNameAvail = false;
        } else {

            // The icon is sized to the medium-large text dimension so that it matches the field
            // text.
            int iconSize = (int) context.getResources().getDimension(R.dimen.text_size_medium_large);
            Drawable checkMark = context.getResources().getDrawable(R.drawable.resolvedmarker);
            try {
                checkMark.setBounds(0, 0, iconSize, iconSize);
                if (response.matches("1")) {
                    adminLoginName.setError(Html.fromHtml("<font color='green'>" + activity.getResources().getString(R.string.available) + "</font>"), checkMark);
                    isLoginNameAvail = true;

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    // 3.1 checking availability of Login Name - END

    // 3.2 checking availability of reference Code - START

    private void refCodeAvailabilityRequest(String refCode) {
        // createURL for reference code check
        final String API = "CheckRefcodeAvailability?refCode=" + refCode;

        final String NEW_API_URL = (LoginActivity.ip + API).replaceAll(" ", "%20"); // some issues with space
        Log.d("api_req", NEW_API_URL);
        // API Request Sending Class
        RequestData requestData = new RequestData(RegisterNewOrgByPayment.this);
        requestData.execute(NEW_API_URL, "send", "checkForReferralCode");

    }

    /**
     * A "0" reply marks the code invalid, and an empty reply changes nothing. Any other reply is
     * shown in green as the field's message with a check icon. The result sets no flag, so
     * validation does not depend on it.
     */
    public static void refCodeResponseAvailability(String response) {

        if (response.matches("0") || response.isEmpty()) {
            if (response.matches("0"))
                refCode.setError(activity.getResources().getString(R.string.invalid_refcode));

        } else {
            int iconSize = (int) context.getResources().getDimension(R.dimen.text_size_medium_large);
            Drawable checkMark = context.getResources().getDrawable(R.drawable.resolvedmarker);

            try {
                checkMark.setBounds(0, 0, iconSize, iconSize);
                refCode.setError(Html.fromHtml("<font color='green'>" + response + "</font>"), checkMark);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    // 3.2 checking availability of Reference Code - END

    // 3.3 Create organization and get login credentials- START
    public static void createNewOrgRequest() {

        // Clears the login mark, which may still show "available" from the last check.
        adminLoginName.setError(null);
        if (countryFromNetwork == null)
            countryFromNetwork = "Unknown";

        loadingPopup.showLoadingPopUp(activity);
        // createURL for new Organization
        final String API = "SetRegisterLog?licenseType=" + _licenseType + "&orgName=" + _orgName + "&noOfUsers=" + _noOfUsers
                + "&userName=" + _adminName + "&loginId=" + _adminLoginName + "&orgEmail=" + _email + "&country="
                + countryFromNetwork + "&orgPhone=" + _phone + "&refCode=" + _refCode + "&orgRole=" + _role + "&paymentOK=" + 1 + "&paymentRemark=ThroughInAppPurchase";

        final String NEW_API_URL = (LoginActivity.ip + API).replaceAll(" ", "%20"); // some issues with space
        Log.d("api_req", NEW_API_URL);
        // Kept so that the failure path can save it locally and the purchase log can embed it.
        purchaseRequest = NEW_API_URL;
        // API Request Sending Class
        RequestData requestData = new RequestData(context);
        requestData.execute(NEW_API_URL, "send", "createOrgFromPurchase");

    }

    /**
     * An empty or "0" reply is a failure. For a paid license the request is saved locally, and the
     * alert also closes the login screen; a demo failure only closes this screen. Any other reply
     * is a success and shows the email the credentials were sent to.
     */
    public static void createNewOrgResponse(String response) {

        loadingPopup.dismissLoadingPopup();

        if (response.isEmpty() || response.matches("0")) {
            if (!isDemo) {
                localsaveRequest(purchaseRequest, ITEM_SKU);
                purchaseCompletedAlert(context.getResources().getString(R.string.purchase_failed), context.getResources().getString(R.string.purchase_failed_msg), android.R.drawable.ic_dialog_alert, true);
            } else
                purchaseCompletedAlert(context.getResources().getString(R.string.failed), context.getResources().getString(R.string.some_error_occured), android.R.drawable.ic_dialog_alert, false);
        } else {
            purchaseCompletedAlert(context.getResources().getString(R.string.success), context.getResources().getString(R.string.registeration_complete_des) + " : " + _email + "\n" + "\n" +
                    context.getResources().getString(R.string.please_check_spam_email_des), R.drawable.resolvedmarker, false);
        }

    }

    /**
     * Pressing OK always finishes this activity, and when finishApp is true it finishes
     * LoginActivity.activity as well.
     */
    public static void purchaseCompletedAlert(String title, String message, int alertImg, final boolean finishApp) {
        new AlertDialog.Builder(context)
                .setTitle(title).setMessage(message)
                .setIcon(alertImg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (finishApp)
                            LoginActivity.activity.finish();

                        activity.finish();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Retry only starts the consume chain again; it does not repeat the purchase.
     */
    public static void unableToConsumeItemAlert() {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.error)).setMessage(context.getResources().getString(R.string.temp_unable_to_register))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(context.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        consumeItem();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Stores one purchase under fixed keys in the "saveddata" preferences, so each call overwrites
     * the previous one. apply() writes in the background.
     */
    private static void localsaveRequest(String apiString, String ITEM_SKU) {

        String pDateTime;
        String device;

        // Here the hour is on the 12-hour clock; setUpValuesForLog uses HH for 24 hours.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        String pDT = df.format(Calendar.getInstance().getTime());

        pDateTime = pDT;
        device = Build.MANUFACTURER + "-" + Build.DEVICE;

        SharedPreferences.Editor editor = context.getSharedPreferences("saveddata", MODE_PRIVATE).edit();
        editor.putString("purchases", apiString);
        editor.putString("purchaseTime", pDateTime);
        editor.putString("purchaseDevice", device);
        editor.putString("purchaseEvent", ITEM_SKU);  // item in market

        editor.apply();

    }
    // 3.3 Create organization and get login credentials- END


    // 3.4 Log purchase - START
    private static void setUpValuesForLog() {

        // Must run before purchaseLogRequest, which sends formattedDate and manufacturerDevice.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        formattedDate = df.format(Calendar.getInstance().getTime());
        manufacturerDevice = Build.MANUFACTURER + "-" + Build.DEVICE;


    }

    public static void purchaseLogRequest(String orderID) {

        // Turns each "&" into "_" so that the embedded registration URL stays one apiString value;
        // "licenseType=1&orgName=X" becomes "licenseType=1_orgName=X".
        final String DEMO1 = purchaseRequest.replaceAll("&", "_");

        final String API = "SetPurchaseLog?item=" + ITEM_SKU + "&pDateTime=" + formattedDate + "&device=" + manufacturerDevice + "&apiString=" + DEMO1 + "&orderId=" + orderID + "&status=" + 1;

        // The base address comes from MainActivity.ip, not LoginActivity.ip as in the other
        // requests.
        final String NEW_API_URL = (MainActivity.ip + API).replaceAll(" ", "%20"); // some issues with space
        Log.d("api_req", NEW_API_URL);
        // API Request Sending Class
        RequestData requestData = new RequestData(context);
        requestData.execute(NEW_API_URL, "send", "logPurchase");

    }
    // 3.4 Log purchase - END

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 21 is acted on, and it finishes this screen whatever the grant
        // results; other codes are ignored.
        switch (requestCode) {
            case 21: {
                activity.finish();
            }
        }
    }

}
