/*
 * Lets the user pick an interface language from a spinner, confirm it in a dialog, then apply and
 * save it. onCreate fills the spinner from the langTypes array, and loadLang moves the selection
 * to the code saved under "language" in the "saveddata" preferences. The button maps the spinner
 * position to a language code and hands it to confirmBox. Only the dialog's OK button reaches
 * changeLang, which updates the resource locale, saves the code and finishes both
 * MainActivity.activity and this screen. The switch in onClick and the checks in loadLang assume
 * the same position order, 0 "en" through 6 "kn".
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class ChangeLanguageActivity extends Activity {
    Button done;
    Spinner selectLanguageSpinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        selectLanguageSpinner = (Spinner)findViewById(R.id.select_language_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.langTypes, R.layout.spinner_item);
        selectLanguageSpinner.setAdapter(adapter);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);

        done= (Button) findViewById(R.id.changeLangBtn);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "en" is kept for position 0 and for any position outside 0 to 6, including -1
                // when nothing is selected.
                String lang="en";
                switch (selectLanguageSpinner.getSelectedItemPosition()){
                    case 0:lang="en";break;
                    case 1:lang="hi";break;
                    case 2:lang="ml";break;
                    case 3:lang="ru";break;
                    case 4:lang="pt";break;
                    case 5:lang="ta";break;
                    case 6:lang="kn";break;


                }

                confirmBox(lang);

            }
        });


        // This runs after the spinner and its adapter are set, because loadLang calls setSelection
        // on them.
        loadLang();
    }


    // retrieving the saved language
    private void loadLang() {

        // get from shared preferences
        SharedPreferences prefs = getSharedPreferences("saveddata",
                MODE_PRIVATE);

        // A saved "en", or any code not listed below, leaves the spinner on position 0. For
        // example, "ta" selects position 5.
        String lang = prefs.getString("language", "en");
        if (lang.equals("hi")) {
            selectLanguageSpinner.setSelection(1);
        }
        if (lang.equals("ml")) {
            selectLanguageSpinner.setSelection(2);
        }
        if (lang.equals("ru")) {
            selectLanguageSpinner.setSelection(3);
        }
        if (lang.equals("pt")) {
            selectLanguageSpinner.setSelection(4);
        }
        if (lang.equals("ta")) {
            selectLanguageSpinner.setSelection(5);
        }
        if (lang.equals("kn")) {
            selectLanguageSpinner.setSelection(6);
        }


    }


    private void changeLang(String lang)
    {
        // The Locale carries only the language code, with no country, so "pt" gives plain
        // Portuguese resources.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        // The code is saved before either screen is finished, so loadLang and the next start see
        // it even if a later step throws.
        SharedPreferences recentSettings = getSharedPreferences("saveddata",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = recentSettings.edit();
        editor.putString("language",lang);
        editor.apply();

        // MainActivity.activity is a static reference that must be set here. An exception from
        // this line is caught in confirmBox, after the preference has already been stored.
        MainActivity.activity.finish();
        finish();
    }

    public void confirmBox(final String lang) {


        // Cancel passes a null listener, so it only closes the dialog and leaves the language
        // unchanged.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.change_language))
                .setMessage(getResources().getString(R.string.please_start_the_app_again))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Any exception from changeLang is printed and swallowed, so the user sees
                        // no error and this screen stays open.
                        try {
                            changeLang(lang);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }})
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
