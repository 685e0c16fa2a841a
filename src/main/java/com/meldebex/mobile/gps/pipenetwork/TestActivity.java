/*
 * Activity that only inflates the activity_test layout, with no listeners, state or other logic.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

    }
}
