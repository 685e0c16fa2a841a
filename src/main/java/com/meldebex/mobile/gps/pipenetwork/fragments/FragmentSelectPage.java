package com.meldebex.mobile.gps.pipenetwork.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.meldebex.mobile.gps.pipenetwork.AddMarkerActivity;

/**
 * Page shown at position 0 of AddMarkerActivity, before a marker type is chosen: one button per
 * entry of the type spinner, which switches the form through AddMarkerActivity.markertype.
 */
public class FragmentSelectPage extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(16, 16, 16, 16);

        SpinnerAdapter types = AddMarkerActivity.markertype.getAdapter();
        TextView heading = new TextView(getActivity());
        heading.setText(types.getItem(0).toString());
        page.addView(heading);

        for (int i = 1; i < types.getCount(); i++) {
            final int position = i;
            Button typeBtn = new Button(getActivity());
            typeBtn.setText(types.getItem(i).toString());
            // a locked spinner (file uploads) keeps its type
            typeBtn.setEnabled(AddMarkerActivity.markertype.isEnabled());
            typeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddMarkerActivity.markertype.setSelection(position);
                }
            });
            page.addView(typeBtn);
        }
        return page;
    }
}
