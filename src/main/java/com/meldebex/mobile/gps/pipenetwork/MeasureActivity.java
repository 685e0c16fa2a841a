/*
 * Asks for a distance, an optional extra loop length and a cable on a route, then hands them to
 * MainActivity's measured-route view. onCreate reads routeId, binds an empty spinner to
 * cableNameList and requests the route's cables. The static cablesResponse fills cableNameList and
 * cableIdList in parallel, so spinner position i maps to cable id i. Pressing Done validates the
 * inputs, starts MainActivity, and 400 ms later calls MainActivity.viewMeasuredRoute and finishes
 * this screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MeasureActivity extends Activity {
  static Context context;

  EditText measureDist, extraLoopDist;
  Button done;

  Spinner measureCableSelector;
  static List cableIdList;
  static List cableNameList;
  static ArrayAdapter<String> spinnerArrayAdapterCables;
  /**
   * "0" is the id used for the "none" and "empty" entries, and it stays "0" until a spinner item
   * is chosen.
   */
  String selectedCableId = "0";
  int routeId = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_measure);

    context = this;

    Bundle extras = getIntent().getExtras();
    // Without a routeId extra, routeId stays 0 and requestCables sends no request, so the spinner
    // remains empty.
    if (extras.containsKey("routeId")) {
      routeId = extras.getInt("routeId");
    }

    cableIdList = new ArrayList();
    cableNameList = new ArrayList();

    measureDist = (EditText)findViewById(R.id.measure_dist_txt);
    extraLoopDist = (EditText)findViewById(R.id.extraloop_dist_txt);
    done = (Button)findViewById(R.id.measure_done_btn);
    done.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Call Measure function
            showMeasuredMarkers();
          }
        });

    measureCableSelector = (Spinner)findViewById(R.id.measure_cable_selector);
    measureCableSelector.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
            // Works only because both lists are filled in the same order, one id per name.
            selectedCableId = (String)cableIdList.get(position);
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    initCableSpinner(cableNameList);
    requestCables(routeId);
  }

  /**
   * Distance is required and must parse as a number; a parse failure in either field shows the
   * same toast and stops. A distance of zero or less is silently ignored.
   */
  private void showMeasuredMarkers() {
    if (!measureDist.getText().toString().isEmpty()) {
      final double dist;
      double extraDist = 0.0;
      try {
        dist = Double.parseDouble(measureDist.getText().toString());
        if (!extraLoopDist.getText().toString().isEmpty()) {
          // Example: an extra loop entry of 250 is passed on as 0.25.
          extraDist = Double.parseDouble(extraLoopDist.getText().toString()) / 1000;
        }
      } catch (NumberFormatException e) {
        Toast.makeText(this, getResources().getString(R.string.enter_dist_measure), Toast.LENGTH_SHORT)
            .show();
        return;
      }
      if (dist > 0) {
        Intent intent = new Intent((Context)MeasureActivity.this, MainActivity.class);

        final double finalExtraLoopDistance = extraDist;
        // Handler() binds to this thread's looper. startActivity below runs first, and the posted
        // task fires 400 ms later.
        new Handler()
            .postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    MainActivity.viewMeasuredRoute(
                        String.valueOf(routeId), dist, selectedCableId, finalExtraLoopDistance);
                    invalidateOptionsMenu();
                    finish(); // to exit current activity once map is loaded.
                  }
                },
                400);

        startActivity(intent);
      }
    } else {
      Toast.makeText(this, getResources().getString(R.string.enter_dist_measure), Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * ArrayAdapter keeps a reference to data rather than a copy, so later additions to cableNameList
   * appear after notifyDataSetChanged.
   */
  private void initCableSpinner(List<String> data) {
    spinnerArrayAdapterCables = new ArrayAdapter(this, R.layout.spinner_item, data);
    spinnerArrayAdapterCables.setDropDownViewResource(R.layout.spinner_dropdown);
    measureCableSelector.setAdapter(spinnerArrayAdapterCables);
    spinnerArrayAdapterCables.notifyDataSetChanged();
  }

  private static void updateCableSpinner() {
    spinnerArrayAdapterCables.notifyDataSetChanged();
  }

  /**
   * Both lists are cleared before the request, so a reply never adds to old entries.
   */
  private void requestCables(int routeId) {
    cableIdList.clear();
    cableNameList.clear();

    if (routeId > 0) {
      MainActivity.loadingPopup.showLoadingPopUp(this);

      String api =
          "GetAllCablesInRoute?orgId=" + MainActivity.orgId + "&routeId=" + routeId;

      String apicall = (MainActivity.ip + api).replaceAll(" ", "%20");

      Log.d("api_req", apicall);
      new RequestData(this).execute(new String[] {apicall, "receive", "populateMeasureCables"});
    }
  }

  /**
   * A normal reply starts with a "none" entry with id "0". The rest is split on "&&" into records
   * and each record on "#" into id, then two name parts. Example: "12#Main#Fiber" adds id "12"
   * with label "Main - Fiber". A reply of "0" adds one "empty" entry with id "0". An empty reply
   * adds nothing.
   */
  public static void cablesResponse(String response) {
    MainActivity.loadingPopup.dismissLoadingPopup();
    if ((!response.matches("0")) && (!response.isEmpty())) {
      cableNameList.add(context.getResources().getString(R.string.none));
      cableIdList.add("0");
      String tempData[] = response.split("&&");
      for (int i = 0; i < tempData.length; i++) {
        String tempData2[] = tempData[i].split("#");

        cableNameList.add(tempData2[1] + " - " + tempData2[2]); // add cable name.
        cableIdList.add(tempData2[0]); // add cable id.
        updateCableSpinner();
      }
    } else if (response.equals("0")) {
      cableNameList.add(context.getResources().getString(R.string.empty));
      cableIdList.add("0");
      updateCableSpinner();
    }
  }
}
