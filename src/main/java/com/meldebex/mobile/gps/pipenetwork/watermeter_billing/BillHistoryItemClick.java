/*
 * Reports a tap on a list row as onItemClick and a long press as onItemLongClick, each with the
 * row view under the finger and its adapter position. The GestureDetector decides which gesture
 * happened. Taps are delivered from onInterceptTouchEvent when the detector reports one, and long
 * presses from the detector's own onLongPress callback.
 */
package com.meldebex.mobile.gps.pipenetwork.watermeter_billing;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on a row of the list into onItemClick and a long press into onItemLongClick, with
 * the row view and its adapter position.
 */
public class BillHistoryItemClick implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener clickListener;
    private GestureDetector gestureDetector;

    public BillHistoryItemClick(Context context, final RecyclerView recyclerView, final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
        // onSingleTapUp returns true so that gestureDetector.onTouchEvent returns true for the
        // finger-up of a tap, which is the signal onInterceptTouchEvent waits for; without it no
        // click would be reported.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // findChildViewUnder gives null when the press lands on no row, for example in
                // empty space below the last item, and then nothing is reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false leaves every event to the list, so scrolling and the rows' own views
        // keep working and onTouchEvent below is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
