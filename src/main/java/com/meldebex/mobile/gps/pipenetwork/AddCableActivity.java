/*
 * Shows a dialog-style form that adds a cable to a route or, in edit mode, loads and updates an
 * existing route cable, sending the form to a server as a query-string request. onCreate reads the
 * launch extras, links twelve colour checkboxes to two parallel rows of status checkboxes, sets up
 * the date picker and both spinners, and requests the cable type list; in edit mode it also
 * requests the stored cable. The static methods cableTypeResponse, loadCableDataResponse and
 * setCabletoRouteResponse take the reply strings and reach the form through static fields that
 * hold the latest activity, its views and the parallel cable type lists. Saving encodes the
 * checkboxes as T/F strings and requires the number of ticked colours to equal the size of the
 * chosen cable type. After a successful save it refreshes whichever screen the extras marked as
 * visible, then closes the form.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.FragmentHome;
import com.meldebex.mobile.gps.pipenetwork.nav_drawer_fragments.Route;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddCableActivity extends Activity {
    /**
     * Static so the static reply handlers can show toasts and close the form; onCreate overwrites
     * context and activity with each new instance, so they point to the most recently created
     * form.
     */
    static Context context;
    static Activity activity;
    String title;
    /**
     * Route the new cable is attached to; it is also the route whose cable list is reloaded after
     * a successful save.
     */
    static int routeId;
    static int orgId = 0;
    /**
     * Identifies the stored cable in edit mode, both for GetOneRouteCable and for
     * UpdateRouteCable.
     */
    static int routeCableId;
    boolean isEditMode = false;
    static EditText cableDes, cableCode, cableDate ;
    static Spinner cableOuterColorSelector, cableTypeSelector;
    Button saveBtn, cancelBtn;
    String[] outercolorArray;
    /**
     * Outer colour names from R.array.colors; loadCableDataResponse finds the stored colour with
     * indexOf here, so the server's name must match an entry exactly.
     */
    static List<String> spinnerArray = new ArrayList<String>();
    static ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Parallel lists: index i in each describes the same cable type (id, spinner label, size).
     * They are cleared together by requestCableTypes and filled together by cableTypeResponse.
     */
    static List<String> cableTypeIds,cableTypeList,cableTypeSize;
    /**
     * cableType is the id sent on save; cableSize is how many colour boxes must be ticked before
     * saveRequest will send anything.
     */
    int cableType,cableSize;
    /**
     * Type id read from the stored cable in edit mode, used only to select the matching spinner
     * entry.
     */
    static int cableTypeId;
    String cableOuterColor;
    static CheckBox blue, orange, green, brown,slate,white,red,black,yellow,violet,rose,aqua,isCustomFiberLoss,isOwn;
    static CheckBox blue_status, orange_status, green_status, brown_status,slate_status,white_status,red_status;
    static CheckBox black_status,yellow_status,violet_status,rose_status,aqua_status;
    static CheckBox blue_status1, orange_status1, green_status1, brown_status1,slate_status1,white_status1,red_status1;
    static CheckBox black_status1,yellow_status1,violet_status1,rose_status1,aqua_status1;
    /**
     * All three lists are filled in the same colour order, so position i in each refers to the
     * same colour; the listeners and the save and load loops depend on that alignment.
     */
    static List<CheckBox> colorCheckBoxList, checkBoxStatusList, checkBoxStatusList1;
    DatePickerDialog datePickerDialog;
    Calendar newCalendar;
    static String dateString;
    static String orgName = "";
    static EditText customFiberLossTxt;
    /**
     * Tell setCabletoRouteResponse which screen to refresh after saving; static because that
     * handler is static.
     */
    static boolean isSplitMode = false,isMapVisible=false,isRouteFragmentVisible=false,isClusterRoutesVisible=false;
    boolean isPaidVersionExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cable);
        //this will prevent dismissing dialog by touching outside it
        setFinishOnTouchOutside(false);
        // initialising all views
        context = AddCableActivity.this;
        activity = AddCableActivity.this;
        // Static values outlive a single launch, so these flags are reset here; otherwise an extra
        // missing from this launch would inherit the previous launch's value.
        isSplitMode = false;isMapVisible=false;isRouteFragmentVisible=false;isClusterRoutesVisible=false;
        // getExtras returns null when the intent carries no extras, so this screen needs at least
        // one extra to start.
        Bundle extras = getIntent().getExtras();
        if(extras.containsKey("title"))
            title = extras.getString("title");

        if (extras.containsKey("routeId"))
            routeId = extras.getInt("routeId");

        if (extras.containsKey("isEditMode"))
            isEditMode = extras.getBoolean("isEditMode");

        if (extras.containsKey("routeCableId"))
            routeCableId = extras.getInt("routeCableId");

        if (extras.containsKey("isSplitMode"))
            isSplitMode = extras.getBoolean("isSplitMode",false);

        if (extras.containsKey("orgId"))
            orgId = extras.getInt("orgId");

        if (extras.containsKey("orgName"))
            orgName = extras.getString("orgName");

        if (extras.containsKey("isMapVisible"))
            isMapVisible = extras.getBoolean("isMapVisible",false);

        if (extras.containsKey("isClusterRoutesVisible"))
            isClusterRoutesVisible = extras.getBoolean("isClusterRoutesVisible",false);

        if (extras.containsKey("isRouteFragmentVisible"))
            isRouteFragmentVisible = extras.getBoolean("isRouteFragmentVisible",false);

        // check whether paid version has expired or not
        isPaidVersionExpired = LoginActivity.isPaidVersionExpired;

        // Editing an existing cable stays allowed after the paid version expires; only adding a
        // cable is blocked.
        if (isEditMode) {
            isPaidVersionExpired = false;
        }

        // initialising all checkbox views
        blue = (CheckBox) findViewById(R.id.blue_checkbox);
        orange = (CheckBox) findViewById(R.id.orange_checkbox);
        green = (CheckBox) findViewById(R.id.green_checkbox);
        brown = (CheckBox) findViewById(R.id.brown_checkbox);
        slate = (CheckBox) findViewById(R.id.slate_checkbox);
        white = (CheckBox) findViewById(R.id.white_checkbox);
        red = (CheckBox) findViewById(R.id.red_checkbox);
        black = (CheckBox) findViewById(R.id.black_checkbox);
        yellow = (CheckBox) findViewById(R.id.yellow_checkbox);
        violet = (CheckBox) findViewById(R.id.violet_checkbox);
        rose = (CheckBox) findViewById(R.id.rose_checkbox);
        aqua = (CheckBox) findViewById(R.id.aqua_checkbox);
        isOwn = (CheckBox) findViewById(R.id.own_checkbox);
        customFiberLossTxt = (EditText) findViewById(R.id.custom_loss_txt);
        final TextInputLayout customFiberLossContainer = (TextInputLayout) findViewById(R.id.custom_loss_container);
        isCustomFiberLoss = (CheckBox) findViewById(R.id.custom_loss_checkbox);
        // The custom loss field is visible only while this box is ticked, and saveRequest reads
        // the field only in that case.
        isCustomFiberLoss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton cb, boolean isChecked) {
                if (isChecked){
                    customFiberLossContainer.setVisibility(View.VISIBLE);
                }else{
                    customFiberLossContainer.setVisibility(View.GONE);
                }
            }
        });

        colorCheckBoxList = new ArrayList<CheckBox>();
        colorCheckBoxList.add(blue);
        colorCheckBoxList.add(orange);
        colorCheckBoxList.add(green);
        colorCheckBoxList.add(brown);
        colorCheckBoxList.add(slate);
        colorCheckBoxList.add(white);
        colorCheckBoxList.add(red);
        colorCheckBoxList.add(black);
        colorCheckBoxList.add(yellow);
        colorCheckBoxList.add(violet);
        colorCheckBoxList.add(rose);
        colorCheckBoxList.add(aqua);

        blue_status = (CheckBox) findViewById(R.id.blue_checkbox_status);
        orange_status = (CheckBox) findViewById(R.id.orange_checkbox_status);
        green_status = (CheckBox) findViewById(R.id.green_checkbox_status);
        brown_status = (CheckBox) findViewById(R.id.brown_checkbox_status);
        slate_status = (CheckBox) findViewById(R.id.slate_checkbox_status);
        white_status = (CheckBox) findViewById(R.id.white_checkbox_status);
        red_status = (CheckBox) findViewById(R.id.red_checkbox_status);
        black_status = (CheckBox) findViewById(R.id.black_checkbox_status);
        yellow_status = (CheckBox) findViewById(R.id.yellow_checkbox_status);
        violet_status = (CheckBox) findViewById(R.id.violet_checkbox_status);
        rose_status = (CheckBox) findViewById(R.id.rose_checkbox_status);
        aqua_status = (CheckBox) findViewById(R.id.aqua_checkbox_status);

        checkBoxStatusList = new ArrayList<CheckBox>();
        checkBoxStatusList.add(blue_status);
        checkBoxStatusList.add(orange_status);
        checkBoxStatusList.add(green_status);
        checkBoxStatusList.add(brown_status);
        checkBoxStatusList.add(slate_status);
        checkBoxStatusList.add(white_status);
        checkBoxStatusList.add(red_status);
        checkBoxStatusList.add(black_status);
        checkBoxStatusList.add(yellow_status);
        checkBoxStatusList.add(violet_status);
        checkBoxStatusList.add(rose_status);
        checkBoxStatusList.add(aqua_status);


        blue_status1 = (CheckBox) findViewById(R.id.blue_checkbox_status1);
        orange_status1 = (CheckBox) findViewById(R.id.orange_checkbox_status1);
        green_status1 = (CheckBox) findViewById(R.id.green_checkbox_status1);
        brown_status1 = (CheckBox) findViewById(R.id.brown_checkbox_status1);
        slate_status1 = (CheckBox) findViewById(R.id.slate_checkbox_status1);
        white_status1 = (CheckBox) findViewById(R.id.white_checkbox_status1);
        red_status1 = (CheckBox) findViewById(R.id.red_checkbox_status1);
        black_status1 = (CheckBox) findViewById(R.id.black_checkbox_status1);
        yellow_status1 = (CheckBox) findViewById(R.id.yellow_checkbox_status1);
        violet_status1 = (CheckBox) findViewById(R.id.violet_checkbox_status1);
        rose_status1 = (CheckBox) findViewById(R.id.rose_checkbox_status1);
        aqua_status1 = (CheckBox) findViewById(R.id.aqua_checkbox_status1);

        checkBoxStatusList1 = new ArrayList<CheckBox>();
        checkBoxStatusList1.add(blue_status1);
        checkBoxStatusList1.add(orange_status1);
        checkBoxStatusList1.add(green_status1);
        checkBoxStatusList1.add(brown_status1);
        checkBoxStatusList1.add(slate_status1);
        checkBoxStatusList1.add(white_status1);
        checkBoxStatusList1.add(red_status1);
        checkBoxStatusList1.add(black_status1);
        checkBoxStatusList1.add(yellow_status1);
        checkBoxStatusList1.add(violet_status1);
        checkBoxStatusList1.add(rose_status1);
        checkBoxStatusList1.add(aqua_status1);


        // Ticking a colour ticks and enables its first status box and enables its second status
        // box cleared; unticking clears and disables both. For example, ticking blue (position 0)
        // ticks blue_status and leaves blue_status1 enabled but unticked.
        for (CheckBox cb : colorCheckBoxList){
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    int pos = colorCheckBoxList.indexOf(cb);
                    checkBoxStatusList.get(pos).setChecked(isChecked);
                    checkBoxStatusList.get(pos).setEnabled(isChecked);
                    checkBoxStatusList1.get(pos).setEnabled(isChecked);
                    checkBoxStatusList1.get(pos).setChecked(false);
                }
            });
        }

        // The two status boxes of a colour are mutually exclusive: ticking one here clears the box
        // at the same position in the other row, while both may be unticked.
        for (final CheckBox cb : checkBoxStatusList){
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb1, boolean isChecked) {
                    int pos = checkBoxStatusList.indexOf(cb);
                    if (isChecked)
                        checkBoxStatusList1.get(pos).setChecked(false);
                }
            });
        }


        // Mirror of the listener above, so ticking a box in the second row clears the first-row
        // box of the same colour.
        for (final CheckBox cb : checkBoxStatusList1){
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb1, boolean isChecked) {
                    int pos = checkBoxStatusList1.indexOf(cb);
                    if (isChecked)
                        checkBoxStatusList.get(pos).setChecked(false);
                }
            });
        }


        cableCode = (EditText) findViewById(R.id.cable_code_txt);
        cableDes = (EditText) findViewById(R.id.cable_des_txt);
        cableDate = (EditText) findViewById(R.id.inst_date_selector);
        // Must run after cableDate is found, because loadDate reads its text; the field is still
        // empty here, so the picker starts at today and, when adding, the field is filled with
        // today's date.
        setUpDatePicker();
        EditTextFilter editFilter = new EditTextFilter();
        InputFilter[] SoftwareInputFilter = editFilter.setCharFilter(10);
        cableCode.setFilters(SoftwareInputFilter);
        SoftwareInputFilter = editFilter.setCharFilter(400);
        cableDes.setFilters(SoftwareInputFilter);
        SoftwareInputFilter = editFilter.setCharFilter(20);
        cableDate.setFilters(SoftwareInputFilter);

        cableDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        saveBtn = (Button) findViewById(R.id.save_button);
        cancelBtn = (Button) findViewById(R.id.cancel_button);

        // Saving needs an unexpired paid version and a LoginActivity.userType of 1 or less; other
        // users only get the access-denied toast.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaidVersionExpired) {
                    if (LoginActivity.userType <= 1)
                        saveRequest();
                    else
                        Toast.makeText(AddCableActivity.context,
                                AddCableActivity.context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();

                }
                else
                    Toast.makeText(AddCableActivity.context, getResources().getString(R.string.paidversion_expired_msg), Toast.LENGTH_LONG).show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        outercolorArray = getResources().getStringArray(R.array.colors);
        //adding strings to the spinner
        spinnerArray.clear();
        // spinnerArray is static and keeps entries from earlier launches, which is why it is
        // cleared just above before the colour names are added again.
        for (int i = 0; i < outercolorArray.length; i++)
            spinnerArray.add(outercolorArray[i]);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        cableOuterColorSelector = (Spinner) findViewById(R.id.cable_outer_color_spinner);
        cableOuterColorSelector.setAdapter(spinnerArrayAdapter);

        cableOuterColorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // The chosen colour name is kept as a string and sent as cableOuterColor on save.
                cableOuterColor = (String) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        cableTypeSelector = (Spinner) findViewById(R.id.cable_type_spinner);

        cableTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // pos indexes the parallel type lists; the id and size are parsed as integers, so
                // a non-numeric value from the server throws NumberFormatException here.
                cableType = Integer.parseInt(cableTypeIds.get(pos));
                cableSize = Integer.parseInt(cableTypeSize.get(pos));
                // When adding, picking a type ticks the first cableSize colours so the default
                // selection already passes the save check; in edit mode this is skipped so the
                // loaded colour codes are kept.
                if (!isEditMode) {
                    selectAllCheckBox(true, cableSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        cableTypeIds = new ArrayList<String>();
        cableTypeList = new ArrayList<String>();
        cableTypeSize = new ArrayList<String>();
        // The spinner is bound to the still-empty cableTypeList first; cableTypeResponse later
        // fills that same list and notifies the adapter.
        initCableTypeSpinner(cableTypeList);
        requestCableTypes();

        if (isEditMode) {
            TextView heading = (TextView) findViewById(R.id.cable_heading);
            heading.setText(getResources().getString(R.string.edit_cable));
            // Both the type request and this data request are in flight in edit mode;
            // loadCableDataResponse selects the type by looking its id up in cableTypeIds.
            populateWithCableData();
        }

    }

    /**
     * Sets the first size boxes to check and all others to the opposite. With size 8 and check
     * true, positions 0 to 7 are ticked and 8 to 11 unticked; size 12 or more ticks all, size 0
     * unticks all. Each change fires the colour listener, so the status rows follow.
     */
    private void selectAllCheckBox(boolean check, int size) {
        int k = 0;
        for (CheckBox cb : colorCheckBoxList) {
            if (k < size)
                cb.setChecked(check);
            else
                cb.setChecked(!check);
            k++;
        }
    }

    /**
     * Load the installation date from the text field, or the current date
     **/
    private Calendar loadDate() {
        // Text longer than 8 characters is taken as a full dd-MM-yyyy value (10 characters) and
        // split on "-" into day, month and year.
        if (cableDate.getText().toString().length() > 8) {
            String[] instDate = cableDate.getText().toString().split("-");

            newCalendar = Calendar.getInstance();
            int day = Integer.parseInt(instDate[0]);
            int month = Integer.parseInt(instDate[1]);
            int year = Integer.parseInt(instDate[2]);

            // Calendar months are zero-based, so a text month of 3 becomes index 2.
            month = month - 1;

            newCalendar.set(Calendar.DAY_OF_MONTH, day);
            newCalendar.set(Calendar.MONTH, month);
            newCalendar.set(Calendar.YEAR, year);
        } else {
            newCalendar = Calendar.getInstance();
            // In edit mode an empty field is left blank because the stored date arrives later in
            // loadCableDataResponse; when adding, today's date is written in.
            if (!isEditMode) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                cableDate.setText(dateFormatter.format(newCalendar.getTime()));
            }
        }
        return newCalendar;
    }

    /**
     * Sets up listener for date picker
     ***/
    private void setUpDatePicker() {
        // The dialog is created once, with its starting day taken from loadDate at this moment.
        newCalendar = loadDate();
        int mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mYear = newCalendar.get(Calendar.YEAR);

        // date picker dialog
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set day of month , month and year value in the edit text
                monthOfYear = monthOfYear + 1;
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    newCalendar.setTime(dateFormatter.parse(dayOfMonth + "-" + monthOfYear + "-" + year));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cableDate.setText(dateFormatter.format(newCalendar.getTime()));

            }

        }, mYear, mMonth, mDay);

    }

    /**
     * function to validate entries before sending
     **/
    private boolean validate(String cableCode) {
        // The parameter shadows the field, so this.cableCode is the EditText that receives the
        // required-field error.
        if (cableCode.isEmpty()){
            this.cableCode.setError(getResources().getString(R.string.required));
            return false;
        }
        return true;
    }


    private void saveRequest() {
        String urlPattern = "";
        String colorArr = "";
        int selected = 0;
        // Each colour box becomes one character in list order, T for ticked and F otherwise; with
        // only blue and orange ticked this gives "TTFFFFFFFFFF" and selected is 2.
        for (CheckBox cb : colorCheckBoxList){
            if (cb.isChecked()) {
                colorArr = colorArr + "T";
                selected++;
            }else
                colorArr = colorArr + "F";
        }

        String statusArr = "";
        for (CheckBox cb : checkBoxStatusList){
            if (cb.isChecked()) {
                statusArr = statusArr + "T";
            }else
                statusArr = statusArr + "F";
        }

        String statusArr1 = "";
        for (CheckBox cb : checkBoxStatusList1){
            if (cb.isChecked()) {
                statusArr1 = statusArr1 + "T";
            }else
                statusArr1 = statusArr1 + "F";
        }

        // Nothing is sent unless the ticked count equals the chosen type's size; a type of size 4
        // with 5 ticks only shows the same_no_colorselections toast.
        if (selected == cableSize) {
            String code = cableCode.getText().toString();
            String remarks = cableDes.getText().toString();
            dateString = cableDate.getText().toString();
            String own = "F";
            if (isOwn.isChecked())
                own = "T";
            // "0" is sent when the custom loss box is unticked or its field is empty;
            // loadCableDataResponse treats "0" as no custom loss, so a saved cable reloads the
            // same way.
            String customFiberLoss = "0";
            if (isCustomFiberLoss.isChecked()) {
                String loss = customFiberLossTxt.getText().toString();
                if (!loss.isEmpty()) {
                    customFiberLoss = loss;
                }
            }

            // The && short-circuits, so with an empty date validate is not called and the code
            // field gets no error mark, only the toast below.
            if (!dateString.isEmpty() && validate(code)) {
                // The popup opened here is dismissed in setCabletoRouteResponse.
                MainActivity.loadingPopup.showLoadingPopUp(this);
                // Update identifies the cable by routeCableId, add by orgId and routeId; text
                // typed by the user goes through encodeParam, while the T/F strings and integers
                // are sent as they are.
                if (isEditMode)
                    urlPattern = "UpdateRouteCable?routeCableId=" + routeCableId + "&cableCode=" + encodeParam(code) + "&cableOuterColor=" + encodeParam(cableOuterColor)
                            + "&remarks=" + encodeParam(remarks) + "&ownCable=" + own + "&cableType=" + cableType + "&installationDate=" + encodeParam(dateString)
                            + "&colorCodes=" + colorArr+ "&userStatus=" + statusArr + "&internetUseStatus=" + statusArr1
                            + "&customLoss=" + encodeParam(customFiberLoss) + "&loginId=" + encodeParam(LoginActivity.userName) + "&orgId=" + orgId;
                else
                    urlPattern = "SetCableToRoute?orgId=" + orgId + "&routeId=" + routeId + "&cableCode=" + encodeParam(code) + "&cableOuterColor=" + encodeParam(cableOuterColor)
                            + "&remarks=" + encodeParam(remarks) + "&ownCable=" + own + "&cableType=" + cableType + "&installationDate=" + encodeParam(dateString)
                            + "&colorCodes=" + colorArr+ "&userStatus=" + statusArr + "&internetUseStatus=" + statusArr1
                            + "&customLoss=" + encodeParam(customFiberLoss) + "&loginId=" + encodeParam(LoginActivity.userName);

                // The server base address is prefixed, then any space still left in unencoded
                // parts is replaced with %20.
                urlPattern = MainActivity.ip + urlPattern;
                urlPattern = urlPattern.replaceAll(" ", "%20");
                Log.d("api_req", urlPattern);
                RequestData objService = new RequestData(AddCableActivity.this);
                objService.execute(urlPattern, "send", "setCabletoRoute");
            } else {
                Toast.makeText(AddCableActivity.this, getResources().getString(R.string.enter_cablecode_instdate), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.same_no_colorselections), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+", so "+" is replaced with %20; "a b"
     * becomes "a%20b", and a literal plus in the input is already %2B and stays unchanged. Null
     * input returns null, and the checked encoding exception falls back to the raw value.
     */
    private static String encodeParam(String value) {
        if (value == null)
            return null;
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static void setCabletoRouteResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // matches("0") is a whole-string regex match, so only a reply of exactly "0" or an empty
        // reply counts as failure; anything else counts as success.
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(AddCableActivity.context, AddCableActivity.context.getResources().getString(R.string.unable_to_save), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AddCableActivity.context, AddCableActivity.context.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
            // The refresh depends on the first set flag in the order split mode, map, route
            // fragment, cluster; with none set only the route's cable list is reloaded. The map
            // reloads run 400 ms later through a Handler on the calling thread's looper.
            if (isSplitMode) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                                MainActivity.viewMultipleRoutes(MainActivity.routeids_currently_in_map);
                            }
                        }
                    }, 400);
                }
            else if (isMapVisible) {
                // The route's cache is deleted before the delayed reload so the redrawn routes
                // include the saved cable.
                ViewCablesUnderRoute.requestAllCablesOfRoute(routeId);
                MainActivity.deleteCacheForRoute(routeId);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!MainActivity.routeids_currently_in_map.isEmpty()) {
                            FragmentHome.reloadRoutes(MainActivity.routeids_currently_in_map);
                        }
                    }
                }, 400);
            }else if (isRouteFragmentVisible) {
                ViewCablesUnderRoute.requestAllCablesOfRoute(routeId);
                if (Route.isAllRoutesVisible)
                    Route.loadAllRoutes();
                if (Route.isOrphanVisible)
                    Route.loadOrphanRoutes();
            }else if (isClusterRoutesVisible){
                ViewCablesUnderRoute.requestAllCablesOfRoute(routeId);
                ShowRoutesUnderCluster.requestAllRoutes();
            }else{
                ViewCablesUnderRoute.requestAllCablesOfRoute(routeId);
            }

            // The form is closed only after success; on failure it stays open so the user can try
            // again.
            activity.finish();
        }
    }

    private void populateWithCableData() {
        loadDataRequest();
    }

    /**
     * Fetches the stored cable for edit mode using orgId and routeCableId; the reply is parsed by
     * loadCableDataResponse.
     */
    private void loadDataRequest() {
        String urlPattern = "";
        MainActivity.loadingPopup.showLoadingPopUp(this);

        urlPattern = "GetOneRouteCable?orgId="+orgId+"&routeCableId="+routeCableId;

        urlPattern = MainActivity.ip + urlPattern;
        urlPattern = urlPattern.replaceAll(" ", "%20");
        Log.d("api_req", urlPattern);
        RequestData objService = new RequestData(AddCableActivity.this);
        objService.execute(urlPattern, "receive", "getCableData");
    }

    public static void loadCableDataResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(AddCableActivity.context, AddCableActivity.context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            // Reply fields are split on "#": 2 code, 3 outer colour, 4 date, 5 own flag, 6
            // remarks, 7 colour T/F string, 8 type id, 9 and 10 optional status strings, 12
            // optional custom loss. At least nine fields are needed before anything is filled in.
            String data[] = response.split("#");
            if (data.length > 8) {
                cableTypeId = Integer.parseInt(data[8]);
                cableCode.setText(data[2]);
                int pos1 = spinnerArray.indexOf(data[3]);
                cableOuterColorSelector.setSelection(pos1);
                cableDate.setText(data[4]);
                dateString = data[4];

                if (data[5].matches("T")) {
                    isOwn.setChecked(true);
                }else {
                    isOwn.setChecked(false);
                }
                cableDes.setText(data[6]);
                int len = data[7].length();
                for (int i=0;i<len;i++){
                    // Only 'T' ticks a box and others are left as they are. Each tick fires the
                    // colour listener, which ticks the first status box, so the status strings
                    // applied below must come afterwards to override those defaults.
                    if (data[7].charAt(i) == 'T'){
                        colorCheckBoxList.get(i).setChecked(true);
                    }
                }

                if (data.length > 9) {
                    len = data[9].length();
                    for (int i = 0; i < len; i++) {
                        // Any character other than 'F' ticks the box; because the two rows clear
                        // each other, the second-row string applied next decides any colour marked
                        // T in both.
                        if (data[9].charAt(i) == 'F') {
                            checkBoxStatusList.get(i).setChecked(false);
                        }else
                            checkBoxStatusList.get(i).setChecked(true);
                    }
                }

                if (data.length > 10) {
                    len = data[10].length();
                    for (int i = 0; i < len; i++) {
                        if (data[10].charAt(i) == 'F') {
                            checkBoxStatusList1.get(i).setChecked(false);
                        }else
                            checkBoxStatusList1.get(i).setChecked(true);
                    }
                }


                if (data.length > 12) {
                    String customLoss = data[12];
                    // "0" means no custom loss, matching the default saveRequest sends.
                    if (!customLoss.equals("0")) {
                        isCustomFiberLoss.setChecked(true);
                        customFiberLossTxt.setText(customLoss);
                    }
                }

                // The id is found only if cableTypeResponse has already filled cableTypeIds;
                // otherwise indexOf gives -1. Setting the selection runs the type listener, which
                // leaves the loaded colour boxes alone because isEditMode is set.
                int pos = cableTypeIds.indexOf(String.valueOf(cableTypeId));
                Log.d("api_req", "Find "+cableTypeId+" "+cableTypeIds.toString()+" Select pos "+pos);
                cableTypeSelector.setSelection(pos);
            }
        }
    }


    /**
     * ArrayAdapter keeps the list it is given as its data, so items added to cableTypeList later
     * appear after notifyDataSetChanged without a new adapter.
     */
    private void initCableTypeSpinner(List<String> list) {
        spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        cableTypeSelector.setAdapter(spinnerArrayAdapter);
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private static void updateRouteSpinner() {
        spinnerArrayAdapter.notifyDataSetChanged();
    }


    /**
     * The three parallel lists are cleared together so their indexes stay aligned and a repeated
     * request does not append duplicates.
     */
    private static void requestCableTypes() {
        cableTypeList.clear();
        cableTypeIds.clear();
        cableTypeSize.clear();
        MainActivity.loadingPopup.showLoadingPopUp(activity);
        String urlPattern = "GetAllCableTypes?orgId=" + orgId;
        urlPattern = MainActivity.ip + urlPattern;
        urlPattern = urlPattern.replaceAll(" ", "%20");
        Log.d("api_req", urlPattern);
        RequestData objService = new RequestData(context);
        objService.execute(urlPattern, "receive", "populateSpinnerCableTypes");
    }

    public static void cableTypeResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT).show();
        } else {
            // Records are separated by "&&" and fields by "#": field 0 is the id, field 4 the
            // size, and the label shows field 2, a dash and field 1. The strings are kept as text
            // and parsed only when a type is selected; the adapter is notified after each added
            // record.
            String records[] = response.split("&&");
            for (int i = 0; i < records.length; i++) {
                String fields[] = records[i].split("#");
                cableTypeList.add(fields[2] + " - " + fields[1]);
                cableTypeIds.add(fields[0]);
                cableTypeSize.add(fields[4]);
                updateRouteSpinner();
            }
        }
    }
}
