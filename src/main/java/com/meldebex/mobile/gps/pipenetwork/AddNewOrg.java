/*
 * An activity form that creates a new organization, with its admin login, or edits an existing
 * one, by sending request URLs to the server. onCreate reads the launch extras, wires the fields,
 * and starts the credit lookup and the edit-mode data load. The public static response methods
 * then read and update the views through static fields that onCreate sets. Typing in the login or
 * referral field is debounced through a Handler into availability checks. Saving validates the
 * fields, which in dealer mode includes the credit balance. It then builds either a
 * SetNewOrganization or an UpdateOrganization request.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddNewOrg extends Activity {

    /**
     * These views are static so the static response methods can reach them without an instance;
     * each onCreate overwrites them with the newest activity's views.
     */
    static EditText orgName, maxUserCount, adminFullName, adminLoginName, adminPassword, email, phone, remarks, orgValidity, referalCode;
    Spinner countryCodeSelector;
    Button saveBtn, cancelBtn;
    ArrayAdapter<String> spinnerArrayAdapter, rolesAdapter;
    List<String> phoneNoCodes, countryCodes, rolesList;
    String code;
    static Context context;
    static Activity activity;
    boolean isEditMode = false, dealerMode = true;
    long newOrgId = 0;
    Spinner roleSelector;
    static TextView dealerCreditsRemaining;
    /**
     * Filled only by getCreditBalanceResponse. getCreditBalance resets them to zero and clears
     * isCreditLoaded before each request, so validate refuses dealer saves until a reply parses.
     */
    static int orgCredit, userCredit;
    static boolean isCreditLoaded;
    /**
     * Holds the network country's display name in the default locale. setUpCountryCodeSelector
     * matches it against names built the same way.
     */
    String countryFromNetwork = "";
    TextInputLayout orgValidityContainer;


    /**
     * A single Handler carries both debounce runnables, so onDestroy can cancel both with one
     * call.
     */
    Handler delayedApiHandler;
    Runnable delayedApiCall;
    Runnable delayedRefApiCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the content view must come before every findViewById call below.
        setContentView(R.layout.activity_add_new_org);
        this.setFinishOnTouchOutside(false);

        context = this;
        activity = this;

        //IF EDIT MODE
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("isEditMode")) {
            isEditMode = extras.getBoolean("isEditMode");
        }
        if (extras.containsKey("orgId")) {
            newOrgId = extras.getLong("orgId");
        }
        if (extras.containsKey("dealerMode")) {
            // Without this extra the activity stays in dealer mode, because the field defaults to
            // true.
            dealerMode = extras.getBoolean("dealerMode", true);
        }
        //COUNTRY CODE FETCH
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // An empty network country code gives an empty display name, and selection then
                // falls back to the fixed country name in setUpCountryCodeSelector.
                countryFromNetwork = new Locale("", tm.getNetworkCountryIso()).getDisplayCountry();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //CREDITS LOADING
        dealerCreditsRemaining = findViewById(R.id.creditlimittxt);
        if (!dealerMode) {
            dealerCreditsRemaining.setVisibility(View.GONE);
        } else {
            // In dealer mode the credit request starts before the form is filled, so validate can
            // check the balance by the time Save is pressed.
            getCreditBalance();
        }

        orgName = (EditText) findViewById(R.id.org_name_txt);
        maxUserCount = (EditText) findViewById(R.id.org_size_txt);
        // The field shows additional users; saveNewOrgRequest adds one before sending.
        maxUserCount.setText("0");
        orgValidity = findViewById(R.id.org_validity_txt);
        orgValidityContainer = findViewById(R.id.orgValidityContainer);
        adminFullName = (EditText) findViewById(R.id.org_admin_fullname);
        adminLoginName = (EditText) findViewById(R.id.org_admin_username);
        adminPassword = (EditText) findViewById(R.id.org_admin_password);
        email = (EditText) findViewById(R.id.org_email_txt);
        phone = (EditText) findViewById(R.id.org_phone_txt);
        remarks = (EditText) findViewById(R.id.org_remarks_txt);
        referalCode = findViewById(R.id.org_ref_code);

        EditTextFilter textFilter = new EditTextFilter();
        email.setFilters(textFilter.setCharFilterEmail(50));
        orgName.setFilters(textFilter.setCharFilter(50));
        adminFullName.setFilters(textFilter.setCharFilter(50));
        remarks.setFilters(textFilter.setCharFilter(400));

        roleSelector = findViewById(R.id.roleSelector);

        countryCodeSelector = (Spinner) findViewById(R.id.country_spinner_master);
        countryCodeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // phoneNoCodes runs parallel to the adapter's country names, so the selected
                // position gives the dialing code. Writing it to the phone field replaces any
                // number already typed.
                code = phoneNoCodes.get(position);
                phone.setText(code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // In edit mode the selector gets no adapter and is disabled, so the phone loaded from the
        // server is not overwritten by a dialing code.
        if (!isEditMode) {
            setUpCountryCodeSelector();
        } else {
            countryCodeSelector.setEnabled(false);
        }
        saveBtn = (Button) findViewById(R.id.save_org_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNewOrgRequest();
            }
        });

        cancelBtn = (Button) findViewById(R.id.cancel_org_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adminLoginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending call before posting again means the check runs only 2000 ms
                // after the last edit. For example, typing five characters quickly sends one
                // request, not five.
                delayedApiHandler.removeCallbacks(delayedApiCall);
                delayedApiHandler.postDelayed(delayedApiCall, 2000);
            }
        });

        // The handler and runnable are created after the watcher is registered. This only works
        // because no text is set on the login field before this point; otherwise afterTextChanged
        // would reach a null handler.
        delayedApiHandler = new Handler();
        delayedApiCall = new Runnable() {
            @Override
            public void run() {
                String login = adminLoginName.getText().toString();
                // Names of four or more characters go to the server; shorter ones get a local
                // error and no request.
                if (login.length() > 3)
                    userNameAvailabilityRequest(login);
                else
                    adminLoginName.setError("Login Name is too short");
            }
        };

        referalCode.addTextChangedListener(new TextWatcher() {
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
                String login = referalCode.getText().toString();
                // Codes of one to three characters get a local error, and an empty field clears
                // the error, because the referral code is optional.
                if (login.length() > 3)
                    refCodeAvailabilityRequest(login);
                else if (!login.isEmpty())
                    referalCode.setError(getResources().getString(R.string.invalid_code));
                else
                    referalCode.setError(null);
            }
        };

        setUpRoleSpinner();

        // Edit mode locks the admin, referral and role fields. populateOrgData then fetches the
        // organization to refill the rest.
        if (isEditMode) {
            TextView titleTV = findViewById(R.id.add_org_title);
            titleTV.setText("Edit Organization");

            adminFullName.setEnabled(false);
            adminLoginName.setEnabled(false);
            adminPassword.setEnabled(false);
            referalCode.setEnabled(false);
            roleSelector.setEnabled(false);

            populateOrgData();
        }

        // Dealer mode hides validity, password and referral inputs. saveNewOrgRequest then
        // generates the password and fixes validity at 365 days instead of reading those fields.
        if (dealerMode) {
            orgValidityContainer.setVisibility(View.GONE);
            adminPassword.setVisibility(View.GONE);
            referalCode.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing all callbacks stops a debounced check from firing after the activity is gone.
        if (delayedApiHandler != null)
            delayedApiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setUpCountryCodeSelector() {
        countryCodes = new ArrayList<>();
        phoneNoCodes = new ArrayList<>();

        // The adapter is bound to the still-empty list first. It shows the list itself, so the
        // entries added below appear after notifyDataSetChanged.
        initContryCodeSpinner(countryCodes);

        String countryCodes1[] = getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < countryCodes1.length; i++) {
            // Each resource entry is expected as dialing code, a comma, then a region code.
            // Element 0 goes to phoneNoCodes and element 1 becomes a display country name.
            String[] country = countryCodes1[i].split(",");
            String countryCode = new Locale("", country[1]).getDisplayCountry();
            this.countryCodes.add(countryCode);
            phoneNoCodes.add(country[0]);
        }
        spinnerArrayAdapter.notifyDataSetChanged();
        if (countryFromNetwork != null && !countryFromNetwork.isEmpty()) {
            // Selecting a position fires onItemSelected, which fills the phone field with that
            // country's dialing code.
            countryCodeSelector.setSelection(countryCodes.indexOf(countryFromNetwork));
        } else {
            countryCodeSelector.setSelection(countryCodes.indexOf("India"));
        }
    }

    private void initContryCodeSpinner(List<String> codes) {
        spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, codes);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        // attaching data adapter to spinner
        countryCodeSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void setUpRoleSpinner() {
        rolesList = new ArrayList<>();

        initRoleSpinner(rolesList);

        String rolesTypes[] = getResources().getStringArray(R.array.rolesTypes);

        // The organization with id 1 gets the master role list instead of the normal one.
        if (LoginActivity.orgId == 1) {
            rolesTypes = getResources().getStringArray(R.array.rolesTypesMaster);
        }

        for (int i = 0; i < rolesTypes.length; i++) {
            String role = rolesTypes[i];
            this.rolesList.add(role);
        }
        rolesAdapter.notifyDataSetChanged();
    }

    private void initRoleSpinner(List<String> roles) {
        rolesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, roles);
        rolesAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        // attaching data adapter to spinner
        roleSelector.setAdapter(rolesAdapter);
        rolesAdapter.notifyDataSetChanged();
    }

    /**
     * The checks form a single else-if chain, so at most one field is flagged per call and the
     * first failing check wins. Admin name, login and password are checked only when creating.
     */
    private boolean validate(String orgNameStr, int maxUserStr, int orgValidityInDays, String fullNameStr,
                             String userNameStr, String passWrdStr, String emailStr, String phoneStr) {
        boolean reply = true;

        if (orgNameStr.isEmpty()) {
            orgName.setError(context.getResources().getString(R.string.required));
            reply = false;
        } else if (maxUserStr < 0) {
            maxUserCount.setError(context.getResources().getString(R.string.required));
            reply = false;
        } else if (orgValidityInDays <= 0) {
            orgValidity.setError(context.getResources().getString(R.string.required));
            reply = false;
        } else if (emailStr.length() < 4) {
            email.setError(context.getResources().getString(R.string.not_enough_length));
            reply = false;
        } else if (phoneStr.length() < 4) {
            phone.setError(context.getResources().getString(R.string.not_enough_length));
            reply = false;
        } else if (fullNameStr.isEmpty() && !isEditMode) {
            adminFullName.setError(context.getResources().getString(R.string.required));
            reply = false;
        } else if (userNameStr.isEmpty() && !isEditMode) {
            adminLoginName.setError(context.getResources().getString(R.string.required));
            reply = false;
        } else if (passWrdStr.length() < 4 && !isEditMode) {
            adminPassword.setError(context.getResources().getString(R.string.not_enough_length));
            reply = false;
        } else if (dealerMode) {
            if (!isCreditLoaded) {
                maxUserCount.setError(context.getResources().getString(R.string.please_check_your_remaining_credits));
                reply = false;
            } else if (maxUserStr > 0) {
                if (userCredit < (maxUserStr - 1)) {
                    maxUserCount.setError(context.getResources().getString(R.string.please_check_your_remaining_credits));
                    reply = false;
                } else if (orgCredit <= 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.please_check_your_remaining_credits), Toast.LENGTH_LONG).show();
                    reply = false;
                }
            } else if (orgCredit <= 0) {
                Toast.makeText(context, context.getResources().getString(R.string.please_check_your_remaining_credits), Toast.LENGTH_LONG).show();
                reply = false;
            }
        }
        return reply;
    }

    private String generatePassword() {
        SecureRandom rnd = new SecureRandom();

        int len = 10;
        String AB = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    private void saveNewOrgRequest() {

        String orgNameStr = orgName.getText().toString();
        // One try block parses both numbers, so a non-numeric user count also skips the validity
        // parse. Both values then keep their defaults, 0 and 365.
        int maxUserStr = 0;
        int orgValidityInDays = 365;

        try {
            if (!maxUserCount.getText().toString().isEmpty())
                maxUserStr = Integer.parseInt(maxUserCount.getText().toString()) + 1;

            if (!orgValidity.getText().toString().isEmpty()) {
                orgValidityInDays = Integer.parseInt(orgValidity.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String fullNameStr = adminFullName.getText().toString();
        String userNameStr = adminLoginName.getText().toString();
        String passWrdStr = adminPassword.getText().toString();
        String emailStr = email.getText().toString();
        String phoneStr = phone.getText().toString();
        String remarksStr = remarks.getText().toString();
        int roleType = getRoleTypeFromPos(roleSelector.getSelectedItemPosition());
        String refCode = referalCode.getText().toString();

        // In dealer mode the hidden password and validity fields are ignored in favour of a
        // generated password and 365 days.
        if (dealerMode) {
            passWrdStr = generatePassword();
            orgValidityInDays = 365;
        }

        if (validate(orgNameStr, maxUserStr, orgValidityInDays, fullNameStr, userNameStr, passWrdStr, emailStr, phoneStr)) {
            MainActivity.loadingPopup.showLoadingPopUp(this);
            String additionalAPIStr = "SetNewOrganization?orgName=" + encodeParam(orgNameStr) + "&totalUsers="
                    + maxUserStr + "&remarks=" + encodeParam(remarksStr)  + "&orgEmail="
                    + encodeParam(emailStr) + "&orgPhone=" + encodeParam(phoneStr) + "&userName=" + encodeParam(fullNameStr) + "&loginId="
                    + encodeParam(userNameStr) + "&password=" + encodeParam(passWrdStr) + "&masterloginId=" + encodeParam(String.valueOf(LoginActivity.userName))
                    + "&masterOrgId=" + LoginActivity.orgId + "&orgRole=" + roleType + "&refCode=" + encodeParam(refCode) + "&orgMode=1&validity="+orgValidityInDays;

            if (isEditMode) {
                // The update request carries only organization fields plus the caller's login.
                // Admin name, password, role, referral code and validity are not sent when
                // editing.
                additionalAPIStr = "UpdateOrganization?orgId=" + newOrgId + "&orgName=" + encodeParam(orgNameStr) + "&totalUsers="
                        + maxUserStr + "&remarks=" + encodeParam(remarksStr) + "&orgEmail="
                        + encodeParam(emailStr) + "&orgPhone=" + encodeParam(phoneStr) + "&loginId=" + encodeParam(String.valueOf(LoginActivity.userName))
                        + "&masterOrgId=" + LoginActivity.orgId;
            }

            // The request code tells RequestData which reply this is; it must match what its
            // response handling expects.
            String requestCode = "setNewOrg";

            String finalString = MainActivity.ip + additionalAPIStr;
            // Parameters are already percent-encoded, so this only touches spaces in the base
            // address or in values that were not encoded.
            String f = finalString.replaceAll(" ", "%20");
            // the admin password is masked before logging
            Log.d("api_req", f.replaceAll("&password=[^&]*", "&password=****"));

            new RequestData(this).execute(f, "send", requestCode);
        }
    }

    /**
     * URLEncoder writes spaces as '+', so these are turned into %20. A literal '+' in the input is
     * already %2B and is unaffected. If encoding throws, the raw value is returned unencoded.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * A reply of "0" means the server refused and an empty reply means no connection. Any other
     * reply counts as success: the organization list is refreshed and the form closes.
     */
    public static void responseNewOrg(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (!response.matches("0") && !response.isEmpty()) {

            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
            ManageOrganizations.requestAllOrg();
            activity.finish();

        } else {
            // Clearing the login triggers its watcher, so the short-name error appears 2000 ms
            // later.
            adminLoginName.setText("");
            if (response.equals("0")) {
                Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG).show();
            }
            if (response.isEmpty()) {
                Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void populateOrgData() {
        MainActivity.loadingPopup.showLoadingPopUp(this);

        String additionalAPIStr = "GetOrganizationById?orgId="
                + newOrgId;

        String requestCode = "getOrgDataForEdit";

        String finalString = MainActivity.ip + additionalAPIStr;
        String f = finalString.replaceAll(" ", "%20");
        Log.d("api_req", f);

        new RequestData(this).execute(f, "receive", requestCode);
    }

    public static void loadOrgDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        String masterData[];
        // The reply is '#'-separated and needs at least six parts. Parts 1 to 4 are name, email,
        // phone and remarks, and part 0 is not used.
        if (!response.matches("0") && !response.isEmpty()) {
            masterData = response.split("#");
            if (masterData.length > 5) {
                try {

                    orgName.setText(masterData[1]);
                    email.setText(masterData[2]);
                    phone.setText(masterData[3]);
                    remarks.setText(masterData[4]);
                    // The server total includes the extra user added on save, so one is
                    // subtracted. A stored 5 shows as 4. A non-numeric value throws
                    // NumberFormatException, which this catch does not handle.
                    int count = Integer.parseInt(masterData[5]) - 1;
                    maxUserCount.setText(String.valueOf(count));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(context, "Unable to load data", Toast.LENGTH_SHORT).show();
        }
    }

    private void userNameAvailabilityRequest(String userName) {
        String additionalAPIStr = "CheckUsernameAvailability?username=" +
                encodeParam(userName);

        String requestCode = "checkForUserNameMaster";

        // Availability checks use LoginActivity.ip as the base address, while create, update, load
        // and credit requests use MainActivity.ip.
        String finalString = LoginActivity.ip + additionalAPIStr;
        String f = finalString.replaceAll(" ", "%20");
        Log.d("api_req", f);
        new RequestData(this).execute(f, "send", requestCode);
    }

    public static void responseAvailability(String reply) {
        // Only a reply of exactly "1" shows the green "Available" mark with its icon. Other
        // non-zero, non-empty replies change nothing, "0" marks the name taken, and an empty reply
        // leaves the field as it was.
        if (!reply.matches("0") && !reply.isEmpty()) {
            int size = (int) context.getResources().getDimension(R.dimen.text_size_medium_large);
            Drawable img = context.getResources().getDrawable(R.drawable.resolvedmarker);
            try {
                img.setBounds(0, 0, size, size);

                if (reply.matches("1")) {
                    adminLoginName.setError(Html.fromHtml("<font color='green'>Available</font>"), img);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (reply.matches("0")) {
            adminLoginName.setError("Not Available");
        }
    }

    private void refCodeAvailabilityRequest(String code) {
        String additionalAPIStr = "CheckRefcodeAvailability?refCode=" +
                encodeParam(code);

        String requestCode = "checkForReferralCodeMaster";

        String finalString = LoginActivity.ip + additionalAPIStr;
        String f = finalString.replaceAll(" ", "%20");
        Log.d("api_req", f);
        new RequestData(this).execute(f, "send", requestCode);
    }

    public static void refCodeResponseAvailability(String reply) {
        if (!reply.matches("0") && !reply.isEmpty()) {
            int size = (int) context.getResources().getDimension(R.dimen.text_size_medium_large);
            Drawable img = context.getResources().getDrawable(R.drawable.resolvedmarker);
            try {
                img.setBounds(0, 0, size, size);
                // A valid code's reply text is shown as the green message itself, next to the
                // resolved icon.
                referalCode.setError(Html.fromHtml("<font color='green'>" + reply + "</font>"), img);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (reply.matches("0")) {
            referalCode.setError("Invalid Referral Code");
        }
    }

    private void getCreditBalance() {
        orgCredit = 0;
        userCredit = 0;
        isCreditLoaded = false;
        // The loading popup opened here is dismissed by getCreditBalanceResponse whatever the
        // reply.
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String additionalAPIStr = "GetOrgValidity?orgId="
                + LoginActivity.orgId;

        String requestCode = "getCreditBalance";

        String finalString = MainActivity.ip + additionalAPIStr;
        finalString = finalString.replaceAll(" ", "%20");
        Log.d("api_req", finalString);
        new RequestData(context).execute(finalString, "receive", requestCode);
    }

    /**
     * Expects a '#'-separated reply with organization credits at index 7 and user credits at index
     * 8. A short or non-numeric reply lands in the catch, which resets isCreditLoaded after it was
     * set optimistically.
     */
    public static void getCreditBalanceResponse(String reply) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        String myData[];

        String dataReceived;
        if (!reply.matches("0") && !reply.isEmpty()) {
            try {
                dataReceived = reply;
                myData = dataReceived.split("#");
                isCreditLoaded = true;
                orgCredit = Integer.parseInt(myData[7]);
                userCredit = Integer.parseInt(myData[8]);
                dealerCreditsRemaining.setText(myData[7] + " " + context.getResources().getString(R.string.org_credits_remaining)
                        + "\n" + myData[8] + " " + context.getResources().getString(R.string.user_credits_remaining));
            } catch (Exception e) {
                isCreditLoaded = false;
                Log.e("AddNewOrg", e.toString());
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
            isCreditLoaded = false;
        }

    }

    /**
     * Maps the spinner position to the role number sent as orgRole. Positions 0 and 1 both give 2,
     * position 2 gives 4, and position 3 gives 3. Any other position, including -1 when nothing is
     * selected, falls back to 2.
     */
    private int getRoleTypeFromPos(int pos) {

        int roleType;

        switch (pos) {
            case 0:
            case 1:
                roleType = 2;
                break;
            case 2:
                roleType = 4;
                break;
            case 3:
                roleType = 3;
                break;
            default:
                roleType = 2;
        }
        return roleType;
    }
}
