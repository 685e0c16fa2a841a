/*
 * Lets the user edit general map settings and keeps them in the "saveddata" preferences file.
 * onCreate fills the spinners from array resources, registers the listeners, and then calls
 * loadLocalSettings to put the stored values into the controls. Save is allowed only when
 * LoginActivity.userType is at most 1; it writes the controls back through saveLocalSettings and
 * then commits the staged flowing-effect flag. The static context and activity let the static
 * saveGeneralSettingsResponse reach whichever screen is open, and onDestroy clears them.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OneTimeSettings extends AppCompatActivity {
    Spinner gpsSensitivitySelector,unitSelector,markerZoomSelector;
    SeekBar nearByRangeSeekbar;
    Button save,cancel;
    static Context context;
    static Activity activity;
    CheckBox isAddInfoMarkerText,isAddJnMarkerText,isShowFlowingEffect;
    TextView nearByLabel;
    /**
     * Kept in memory only: saveLocalSettings does not store it, so it starts as true again
     * whenever the class is loaded.
     */
    public static boolean isFlowingEffectActivated=true;
    /**
     * Holds the checkbox choice until Save, so Cancel or Back leaves isFlowingEffectActivated
     * unchanged.
     */
    static boolean flowChanger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_time_settings);
        context=this;
        activity=this;
        // Seeding from the current value means saving without touching the checkbox keeps the same
        // flag.
        flowChanger=isFlowingEffectActivated;
        try{
            // getSupportActionBar returns null when the theme has no action bar, and the catch
            // below covers that case.
            getSupportActionBar().setTitle(getResources().getString(R.string.general_settings));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.settingstopicon);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }

        isAddInfoMarkerText=(CheckBox)findViewById(R.id.isAddInfoTextCheckbox);
        isAddJnMarkerText=(CheckBox)findViewById(R.id.isAddJnTextCheckbox);
        isShowFlowingEffect=(CheckBox)findViewById(R.id.isAddShowFlowingEffect);
        // The box is checked before the listener is attached, so this initial state does not write
        // flowChanger.
        isShowFlowingEffect.setChecked(isFlowingEffectActivated);
        isShowFlowingEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                flowChanger=checked;
            }
        });
        markerZoomSelector=(Spinner)findViewById(R.id.markerZoomSelector);
        // Spinner position plus 9 is the stored zoom level, so position 0 is zoom 9;
        // loadLocalSettings and saveLocalSettings both rely on this offset.
        ArrayAdapter<CharSequence>markerzoom=ArrayAdapter.createFromResource(this,R.array.markerzoomlevel,R.layout.spinner_item);
        markerzoom.setDropDownViewResource(R.layout.spinner_dropdown);
        markerZoomSelector.setAdapter(markerzoom);

        gpsSensitivitySelector=(Spinner)findViewById(R.id.gpsSettingSensitivitySpinner);
        ArrayAdapter<CharSequence>gpssensitivity=ArrayAdapter.createFromResource(this,R.array.gpssensitivity,R.layout.spinner_item);
        gpssensitivity.setDropDownViewResource(R.layout.spinner_dropdown);
        gpsSensitivitySelector.setAdapter(gpssensitivity);

        unitSelector=(Spinner)findViewById(R.id.unitSpinner);
        ArrayAdapter<CharSequence>unit=ArrayAdapter.createFromResource(this,R.array.units,R.layout.spinner_item);
        unit.setDropDownViewResource(R.layout.spinner_dropdown);
        unitSelector.setAdapter(unit);

        nearByLabel=(TextView)findViewById(R.id.nearBySettingLabel);
        nearByRangeSeekbar=(SeekBar)findViewById(R.id.nearbyRangeSeekBar) ;
        // The listener is attached before loadLocalSettings runs, so setProgress there refreshes
        // the label whenever the stored value differs from the current progress.
        nearByRangeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each progress step adds 0.1 km to a base of 0.1 km: progress 0 gives 0.1,
                // progress 4 gives 0.5, and progress 10 gives 1.1.
                float range=(0.1f+(i/10.0f));
                nearByLabel.setText(getResources().getString(R.string.range)+" : "+range+" Km");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        save=(Button)findViewById(R.id.save_button);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only user types 0 and 1 (or lower) may save; any other type gets a toast and the
                // screen stays open.
                if (LoginActivity.userType<=1){
                    saveLocalSettings(); //saving General Settings locally
                    // The flowing-effect flag is committed only together with the preference
                    // write.
                    isFlowingEffectActivated=flowChanger;
                    finish();// ending activity as saving is done
                }
                else{
                    Toast.makeText(context,context.getResources().getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
                }

            }
        });
        cancel=(Button)findViewById(R.id.cancel_button);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //loading previous settings
        loadLocalSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Statics are cleared only if they still point at this instance, so a newer instance's
        // references survive.
        if (activity == this) {
            context = null;
            activity = null;
        }
    }

    private void loadLocalSettings(){
        SharedPreferences prefs=context.getSharedPreferences("saveddata",Context.MODE_PRIVATE);
        // The defaults apply before anything has been saved: info text on, junction text off, zoom
        // 10, sensitivity 1, unit 0, and progress 4 (0.5 km).
        boolean isAddInfoMarker=prefs.getBoolean("isAddInfoTextMarker",true);
        boolean isAddJnMarker=prefs.getBoolean("isAddJnTextMarker",false);
        int markerZoom=prefs.getInt("markerZoom",10);
        int gpsSensitivity=prefs.getInt("gpsSensitivity",1);
        int unit=prefs.getInt("unit",0);
        int nearBy=prefs.getInt("nearByRange",4);

        // This reverses the +9 offset: a stored zoom of 10 selects position 1.
        markerZoomSelector.setSelection(markerZoom-9);
        gpsSensitivitySelector.setSelection(gpsSensitivity);
        isAddInfoMarkerText.setChecked(isAddInfoMarker);
        isAddJnMarkerText.setChecked(isAddJnMarker);
        unitSelector.setSelection(unit);
        nearByRangeSeekbar.setProgress(nearBy);

    }
   /**
    * Shows the loading popup and builds the request URL from MainActivity.ip and orgId, with
    * spaces replaced by %20; RequestData receives it under the tag "loadGeneralSettings".
    */
   private void requestGeneralSettings(){
        MainActivity.loadingPopup.showLoadingPopUp(this);
       String uri ="GetGeneralLossVal?orgId=" + MainActivity.orgId;
       uri = (MainActivity.ip + uri).replaceAll(" ", "%20");
       Log.d("api_req", uri);
       new RequestData(this).execute(new String[]{uri, "receive", "loadGeneralSettings"});
   }
    public static void saveGeneralSettingsResponse(String response){
        // The popup is dismissed before the null check, so it closes even when the screen is
        // already gone.
        MainActivity.loadingPopup.dismissLoadingPopup();
        if (context == null) {
            return;
        }
        // matches is a whole-string regex, so only a reply of exactly "0", or an empty one, counts
        // as failure.
        if (response.matches("0") || response.isEmpty()) {
            Toast.makeText(context,context.getResources().getString(R.string.failed),Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(context,context.getResources().getString(R.string.success),Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
    private void saveLocalSettings(){
        boolean isInfoMarker=isAddInfoMarkerText.isChecked(),isJnMarker=isAddJnMarkerText.isChecked();
        int markerzoom,gpssensitivity,unit;
        markerzoom=markerZoomSelector.getSelectedItemPosition()+9;
        gpssensitivity=gpsSensitivitySelector.getSelectedItemPosition();
        unit=unitSelector.getSelectedItemPosition();
        // The raw seekbar progress is stored, not kilometres; the km value is derived only for the
        // label.
        int nearByPos=nearByRangeSeekbar.getProgress();

        SharedPreferences.Editor editor=context.getSharedPreferences("saveddata",Context.MODE_PRIVATE).edit();
        editor.putBoolean("isAddInfoTextMarker",isInfoMarker);
        editor.putBoolean("isAddJnTextMarker",isJnMarker);
        editor.putInt("markerZoom",markerzoom);
        editor.putInt("gpsSensitivity",gpssensitivity);
        editor.putInt("unit",unit);
        editor.putInt("nearByRange",nearByPos);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // calling finish straight after it is fine.
        editor.apply();
    }

}
