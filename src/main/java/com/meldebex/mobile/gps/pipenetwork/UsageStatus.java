/*
 * Shows one organization's usage figures for a chosen date range and lets the user page through
 * its login or activity logs. The start and end fields default to yesterday and today, and the
 * date picker edits whichever field was tapped. The Find button sends two requests, and the static
 * response methods split the '#'-separated replies into the count and length views. Tapping a
 * count loads a log list that is drawn as rows, and next/previous shift that list's window one day
 * at a time through dayOffset. State is kept in static fields so the static handlers can reach the
 * views, which means onCreate must run before any handler does.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UsageStatus extends AppCompatActivity {
    /**
     * focusedEditText records which date field the picker writes into, and loadDate reads it to
     * seed the dialog, so it must be set before setUpDatePicker runs.
     */
    EditText startDate, endDate, focusedEditText;
    Button findUsage, assignUsage, ignoreUsage;
    /**
     * Stays 0 when the intent has no "orgId" extra, and is put into every request URL this screen
     * builds.
     */
    int newOrgId;
    String title = "Org";
    /**
     * true (the default) hides the assign, ignore and two user-detail controls at the end of
     * onCreate.
     */
    boolean userMode = true;
    /**
     * Static so the static response handlers can write results into these views without an
     * instance.
     */
    static TextView loginCount, activityLogCount, mapApiCount, jnCount, cableLength, showActivityDetails, showLoginDetails, showUserDetails, showAllOrgLogins, previous, next;
    static LinearLayout userLogLayout;
    /**
     * Shared by loadDate, which fills it, and the picker's onDateSet callback, which overwrites it
     * with the chosen date.
     */
    static Calendar newCalendar;
    static Context context;
    static Activity activity;
    /**
     * Both are set by getUserLogRequest: logTitle picks the log type that next/previous request
     * again, and both form the header line drawn by setupUserLogDetails.
     */
    static String logTimePeriod, logTitle;
    static DatePickerDialog datePickerDialog;
    /**
     * Number of days the log window is shifted from the selected range. getUserLogRequest resets
     * it to the offset it is given, which is 0 from the count views, and next/previous step it by
     * one.
     */
    static int dayOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_status);
        context = this;
        activity = this;

        // Precondition: the starting intent must carry an extras bundle; each key in it is
        // optional and leaves its field's default when absent.
        Bundle b = getIntent().getExtras();

        if (b.containsKey("title")) {
            title = b.getString("title");
        }

        if (b.containsKey("orgId")) {
            newOrgId = b.getInt("orgId");
        }

        if (b.containsKey("userMode")) {
            userMode = b.getBoolean("userMode", true);
        }

        // getSupportActionBar returns null when the theme has no action bar; the catch then skips
        // the rest of the title setup rather than failing onCreate.
        try {
            getSupportActionBar().setTitle(title + " - Usage");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.roundicon);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        startDate = findViewById(R.id.usage_start_date);
        endDate = findViewById(R.id.usage_end_date);

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is recorded first because setUpDatePicker opens the dialog on that
                // field's current date.
                focusedEditText = startDate;
                setUpDatePicker();
                datePickerDialog.show();
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusedEditText = endDate;
                setUpDatePicker();
                datePickerDialog.show();
            }
        });

        findUsage = findViewById(R.id.get_usage_btn);
        findUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two independent requests. The junction request always shows the loading popup,
                // while the API request is skipped when either date field is empty.
                findUsageRequest();
                findAPIUsageRequest();
            }
        });

        assignUsage = findViewById(R.id.assign_usage_btn);
        assignUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignUsageRequest();
            }
        });

        ignoreUsage = findViewById(R.id.ignore_usage_btn);
        ignoreUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreUsageRequest();
            }
        });

        loginCount = findViewById(R.id.usage_login_count);
        loginCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap hides an open log list. Otherwise a count shown as exactly "0"
                // gives a toast instead of a request, and the list always starts at offset 0.
                if (userLogLayout.getVisibility() == View.VISIBLE) {
                    userLogLayout.setVisibility(View.GONE);
                } else {
                    String count = loginCount.getText().toString();
                    if (!count.equals("0")) {
                        getUserLogRequest(getResources().getString(R.string.login_log), 0);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.empty), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        activityLogCount = findViewById(R.id.usage_activitylog_txt);
        activityLogCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the login branch, this one also hides the paging buttons together with
                // the list.
                if (userLogLayout.getVisibility() == View.VISIBLE) {
                    userLogLayout.setVisibility(View.GONE);
                    previous.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                } else {
                    String count = activityLogCount.getText().toString();
                    if (!count.equals("0")) {
                        getUserLogRequest(getResources().getString(R.string.activity_log), 0);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.empty), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        showActivityDetails = findViewById(R.id.usage_activity_count_show);
        showActivityDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as activityLogCount, with a tap animation added.
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.button_animation));
                if (userLogLayout.getVisibility() == View.VISIBLE) {
                    userLogLayout.setVisibility(View.GONE);
                    previous.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                } else {
                    String count = activityLogCount.getText().toString();
                    if (!count.equals("0")) {
                        getUserLogRequest(getResources().getString(R.string.activity_log), 0);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.empty), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        showLoginDetails = findViewById(R.id.usage_login_count_show);
        showLoginDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as loginCount, with a tap animation added.
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.button_animation));
                if (userLogLayout.getVisibility() == View.VISIBLE) {
                    userLogLayout.setVisibility(View.GONE);
                } else {
                    String count = loginCount.getText().toString();
                    if (!count.equals("0")) {
                        getUserLogRequest(getResources().getString(R.string.login_log), 0);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.empty), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        showUserDetails = findViewById(R.id.user_details_show);
        showUserDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.button_animation));

                // getDateInterval counts whole days between the fields, so a range 31 days wide
                // passes and 32 is refused. An unparseable date yields 0 and also passes.
                if (getDateInterval() < 32) {
                    String startTxt = startDate.getText().toString();
                    String endTxt = endDate.getText().toString();

                    Intent i = new Intent(context, ShowUserDetails.class);
                    i.putExtra("title", "Demo User Logins");
                    i.putExtra("fromDate", startTxt);
                    i.putExtra("toDate", endTxt);
                    startActivity(i);
                }
                else
                {
                    Toast.makeText(context, "Select shorter time interval", Toast.LENGTH_LONG).show();
                }
            }
        });

        showAllOrgLogins = findViewById(R.id.user_logins_show);
        showAllOrgLogins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.button_animation));

                // Same range limit as above; viewAllMode is the only extra that differs from the
                // other user-details button.
                if (getDateInterval() < 32) {
                    Intent i = new Intent(context, ShowUserDetails.class);
                    String startTxt = startDate.getText().toString();
                    String endTxt = endDate.getText().toString();

                    i.putExtra("title", "All Logins");
                    i.putExtra("fromDate", startTxt);
                    i.putExtra("toDate", endTxt);
                    i.putExtra("viewAllMode", true);

                    startActivity(i);
                }
                else
                {
                    Toast.makeText(context, "Select shorter time interval", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs after every listener is attached, so hidden controls keep their listeners but
        // cannot be tapped.
        if (userMode) {
            assignUsage.setVisibility(View.GONE);
            ignoreUsage.setVisibility(View.GONE);
            showUserDetails.setVisibility(View.GONE);
            showAllOrgLogins.setVisibility(View.GONE);
        }

        mapApiCount = findViewById(R.id.usage_map_api);
        jnCount = findViewById(R.id.usage_jn_count);
        cableLength = findViewById(R.id.usage_cable_length);
        userLogLayout = findViewById(R.id.userlog_layout);

        next = findViewById(R.id.next_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the log window only while the shifted end date lies before today's
                // midnight. For example, with the end date three days before today and offset 0,
                // the check passes, the offset becomes 1 and the window moves one day forward.
                // Once the shifted end no longer falls before that moment, the button is hidden
                // instead.
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.HOUR_OF_DAY, 0);
                cal2.set(Calendar.MINUTE, 0);
                cal2.set(Calendar.SECOND, 0);

                try {
                    // If the end text does not parse, cal1 keeps the current time, which is not
                    // before today's midnight, so the button just hides.
                    cal1.setTime(f.parse(endDate.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                cal1.add(Calendar.DAY_OF_YEAR, dayOffset);

                if (cal1.before(cal2)) {
                    dayOffset++;
                    getUserLogRequest(logTitle, dayOffset);
                } else {
                    next.setVisibility(View.GONE);
                }
            }
        });

        previous = findViewById(R.id.previous_btn);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lower bound here: the offset can go below zero, moving the window before the
                // selected range. next is shown again since stepping back always leaves room to go
                // forward.
                next.setVisibility(View.VISIBLE);
                dayOffset--;
                getUserLogRequest(logTitle, dayOffset);
            }
        });

        setInitDate();
    }

    /**
     * Builds a new dialog on every tap, opening on the focused field's date, or on today when that
     * field is empty or unparseable.
     */
    private void setUpDatePicker()
    {
        newCalendar = loadDate();
        int mDay = newCalendar.get(Calendar.DATE);
        int mMonth = newCalendar.get(Calendar.MONTH);
        int mYear = newCalendar.get(Calendar.YEAR);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1. Day 5 with monthOfYear 2 becomes
                // "5-3-" plus the year, which the dd-MM-yyyy format writes back padded as "05-03-"
                // plus the year.
                monthOfYear += 1;
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    newCalendar.setTime(f.parse(dayOfMonth + "-" + monthOfYear + "-" + year));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                focusedEditText.setText(f.format(newCalendar.getTime()));
            }
        }, mYear, mMonth, mDay);
    }

    /**
     * Returns the focused field's date, or the current date when the field is empty. newCalendar
     * is set to now before parsing, so a parse failure also falls back to now.
     */
    private Calendar loadDate() {
        Log.d("loadDate", "Length = " + focusedEditText.getText().toString().length());
        if (focusedEditText.getText().toString().length() > 0) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                newCalendar = Calendar.getInstance();
                newCalendar.setTime(f.parse(focusedEditText.getText().toString()));
                Log.d("loadDate", newCalendar.getTime().toString());
            } catch (Exception e) {
                Log.e("LoadDate", e.toString());
            }
        } else {
            newCalendar = Calendar.getInstance();
        }

        return newCalendar;
    }

    /**
     * Sets end to today and start to one day earlier, so the first range is one day wide and
     * getDateInterval returns 1.
     */
    private void setInitDate() {
        try {
            //set simple date format
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

            //get date 1
            Calendar cal1 = Calendar.getInstance();

            //get date 2
            Calendar cal2 = Calendar.getInstance();

            //get date one day before
            cal2.add(Calendar.DAY_OF_YEAR, -1);

            endDate.setText(f.format(cal1.getTime()));
            startDate.setText(f.format(cal2.getTime()));

        } catch (Exception e) {
            Log.e("LoadDate", e.toString());
        }
    }

    /**
     * Uses only the organization id, not the selected dates, so its figures do not depend on the
     * range.
     */
    private void findUsageRequest()
    {
        MainActivity.loadingPopup.showLoadingPopUp(this);

        String url = "GetJunctionNoByOrgId?orgId=" + newOrgId;
        url = MainActivity.ip + url;
        Log.d("api_req", url);
        new RequestData(this).execute(url, "receive", "loadOrgJnUsage");
    }

    /**
     * "0" means the server could not load and an empty string means no connection. Any other reply
     * needs at least three '#'-separated parts: parts 1 and 2 are shown and part 0 is unused. For
     * example "x#12#3.5" sets the count to 12 and the length to "3.5 Km". A shorter reply changes
     * nothing apart from dismissing the popup.
     */
    public static void responseUsageJn(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
            String[] splitResult = result.split("#");
            if (splitResult.length > 2) {
                jnCount.setText(splitResult[1]);
                cableLength.setText(splitResult[2] + " Km");
            }
        } else if (result.matches("0")) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }

    private void findAPIUsageRequest()
    {
        // The dates go into the query in the same dd-MM-yyyy form they are shown in.
        String start = startDate.getText().toString();
        String end = endDate.getText().toString();

        if (!start.isEmpty() && !end.isEmpty()) {
            MainActivity.loadingPopup.showLoadingPopUp(this);

            String url = "GetNoOfCallsByOrgId?orgId=" + newOrgId + "&fromDate=" + start + "&toDate=" + end;
            url = MainActivity.ip + url;
            Log.d("api_req", url);
            new RequestData(this).execute(url, "receive", "loadOrgAPIUsage");
        }
    }

    /**
     * Parts 0, 1 and 2 fill the login, map API and activity counts. The login and activity values
     * are later read as numbers by getUserLogRequest and decide whether a log list may be loaded.
     */
    public static void responseUsageAPI(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
            String[] splitResult = result.split("#");
            if (splitResult.length > 2) {
                loginCount.setText(splitResult[0]);
                mapApiCount.setText(splitResult[1]);
                activityLogCount.setText(splitResult[2]);
            }
        } else if (result.matches("0")) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shifts both dates by dayOffSet and stores the offset, type and period in the static fields
     * for paging and the header. It then asks for the activity or login list only when the
     * matching count is under 200. Any type string other than the activity-log resource is treated
     * as the login log.
     */
    private void getUserLogRequest(String type, int dayOffSet) {
        String start = startDate.getText().toString();
        String end = endDate.getText().toString();
        // The local loginCount hides the static view of the same name, which is why the view is
        // reached below as UsageStatus.loginCount.
        int count = 0, loginCount = 0;

        if (!start.isEmpty() && !end.isEmpty()) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                Calendar cal = Calendar.getInstance();
                Calendar cal1 = Calendar.getInstance();

                // Any failure in this block (a bad date or non-numeric count text) leaves both
                // counts at 0 and start/end unshifted or partly shifted, and the request below is
                // still sent.
                cal.setTime(f.parse(startDate.getText().toString()));
                cal1.setTime(f.parse(endDate.getText().toString()));
                cal.add(Calendar.DAY_OF_YEAR, dayOffSet);
                cal1.add(Calendar.DAY_OF_YEAR, dayOffSet);
                // Assigned here, not in the button handlers, so a count tap passing 0 resets any
                // earlier paging.
                dayOffset = dayOffSet;
                logTitle = type;

                start = f.format(cal.getTime());
                end = f.format(cal1.getTime());
                logTimePeriod = start + " to " + end;
                long difference = cal1.getTimeInMillis() - cal.getTimeInMillis();
                // The counts come from the full selected range, not from the shifted one-day
                // window, so the 200 limit reflects the whole range.
                count = Integer.parseInt(activityLogCount.getText().toString());
                loginCount = Integer.parseInt(UsageStatus.loginCount.getText().toString());
                Log.d("loadDate", "Time interval = " + difference);
            } catch (Exception e) {
                Log.e("LoadDate", e.toString());
            }

            if (type.equals(getResources().getString(R.string.activity_log))) {
                if ((count < 200)) {
                    MainActivity.loadingPopup.showLoadingPopUp(this);

                    String url = "GetActivityLog?orgId=" + newOrgId + "&fromDate=" + start + "&toDate=" + end;
                    url = MainActivity.ip + url;
                    Log.d("api_req", url);
                    new RequestData(this).execute(url, "receive", "loadOrgActivityLog");
                }
                else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.loglist_too_long), Toast.LENGTH_LONG).show();
                }
            } else {
                if ((loginCount < 200)) {
                    MainActivity.loadingPopup.showLoadingPopUp(this);

                    String url = "GetLogList?orgId=" + newOrgId + "&fromDate=" + start + "&toDate=" + end;
                    url = MainActivity.ip + url;
                    Log.d("api_req", url);
                    new RequestData(this).execute(url, "receive", "loadOrgUserLog");
                }
                else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.loglist_too_long), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Login and activity replies are handled the same way and drawn with the same row layout.
     */
    public static void responseUserLog(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
            setupUserLogDetails(result);
        } else if (result.matches("0")) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }

    public static void responseActivityLog(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
            setupUserLogDetails(result);
        } else if (result.matches("0")) {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the list contents. The first row is a header built from logTitle and logTimePeriod.
     * The reply is then split into records on "&&" and each record into fields on "#": name, login
     * time and an optional logout time. For example "a#t1#t2&&b#t3" gives two rows, the second
     * with a blank logout. Each record needs at least two fields.
     */
    private static void setupUserLogDetails(String resultString) {
        userLogLayout.removeAllViews();
        userLogLayout.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
        previous.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(2, 2, 2, 2);
        buttonParams.weight = 1;

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(5, 2, 2, 2);
        headerParams.weight = .33f;

        LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams2.setMargins(5, 2, 2, 2);
        buttonParams2.weight = .37f;
        buttonParams2.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.textview_width), context.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams buttonParams3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams3.setMargins(5, 2, 2, 2);
        buttonParams3.weight = .25f;
        buttonParams3.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.map_buttons_size), context.getResources().getDisplayMetrics());

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.textview_textsize), context.getResources().getDisplayMetrics());
        // getDimension already returns pixels, and COMPLEX_UNIT_PX passes that value through
        // unchanged, so the header text matches the resource size.
        int medPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.textview_textsize_med), context.getResources().getDisplayMetrics());

        TextView header = new TextView(context);
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, medPixel);
        header.setSingleLine(true);
        header.setText(logTitle +  " " + logTimePeriod);
        header.setGravity(Gravity.CENTER);
        userLogLayout.addView(header, headerParams);

        String[] splitInputString = resultString.split("&&");
        for (int i = 0; i < splitInputString.length; i++) {
            String[] splitStringVal = splitInputString[i].split("#");
            RelativeLayout userLog = new RelativeLayout(context);

            // With attachToRoot true, inflate returns the userLog wrapper itself, so child is that
            // RelativeLayout and the lookups below search inside it.
            View child = LayoutInflater.from(context)
                    .inflate(R.layout.log_item, userLog, true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            TextView tv = child.findViewById(R.id.username_detailstxt);
            tv.setText(splitStringVal[0]);

            tv = child.findViewById(R.id.login_detailstxt);
            tv.setText(splitStringVal[1]);

            tv = child.findViewById(R.id.logout_detailstxt);
            if (splitStringVal.length > 2) {
                tv.setText(splitStringVal[2]);
            } else {
                tv.setText("");
            }

            userLogLayout.addView(child, layoutParams);
        }

    }

    /**
     * Same flow as the receive requests, but tagged "send"; the reply goes to assignUsageResponse.
     */
    private void assignUsageRequest()
    {
        MainActivity.loadingPopup.showLoadingPopUp(this);

        String url = "GetOrgUserLimitbyId?orgId="+ newOrgId;
        url = MainActivity.ip + url;

        Log.d("api_req", url);

        new RequestData(this).execute(url, "send", "assignUsageRequest");
    }

    /**
     * Any non-empty reply other than "0" counts as success; its content is not read.
     */
    public static void assignUsageResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
        } else if (result.matches("0")) {
            Toast.makeText(context, "Unable to load", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Unable to connect to server", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors assignUsageRequest with a different endpoint and tag; the reply goes to
     * ignoreUsageResponse.
     */
    private void ignoreUsageRequest()
    {
        MainActivity.loadingPopup.showLoadingPopUp(this);

        String url = "UpdateOrgUserLimit?orgId="+ newOrgId;
        url = MainActivity.ip + url;

        Log.d("api_req", url);

        new RequestData(this).execute(url, "send", "ignoreUsageRequest");
    }

    public static void ignoreUsageResponse(String result) {
        MainActivity.loadingPopup.dismissLoadingPopup();

        if (!result.matches("0") && !result.isEmpty()) {
           Toast.makeText(context, context.getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
        } else if (result.matches("0")) {
            Toast.makeText(context, "Unable to load", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Unable to connect to server", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns whole days from start to end, with integer division dropping any partial day. It is
     * negative when the end comes before the start and 0 when either date fails to parse, and both
     * of those pass the callers' under-32 check.
     */
    private int getDateInterval() {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        try {
            String inputStartDate = startDate.getText().toString();
            String inputEndDate = endDate.getText().toString();

            Calendar calendar_1 = Calendar.getInstance();
            calendar_1.setTime(myFormat.parse(inputStartDate));

            Calendar calendar_2 = Calendar.getInstance();
            calendar_2.setTime(myFormat.parse(inputEndDate));

            long difference = calendar_2.getTimeInMillis() - calendar_1.getTimeInMillis();
            long days = difference / (24 * 60 * 60 * 1000);

            return ((int) days);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

}
