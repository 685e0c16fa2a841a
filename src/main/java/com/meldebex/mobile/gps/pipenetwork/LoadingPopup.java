/*
 * Shows a non-cancelable, title-less dialog with a transparent background and a looping animation
 * while work is in progress. It comes in three variants: a single rotating image, calculator
 * symbols that zoom one after another beside a rotating equals sign, and three route images that
 * fade in in turn. All variants share the one mySpinnerDialog field, and each show method keeps a
 * dialog that is already showing instead of stacking a second. Animations loop by chaining, with
 * each animation's end listener starting the next. Each dismiss method clears only the views its
 * own show method looked up, so show and dismiss calls are paired by variant.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Used for showing user loading animations in a non-cancelable dialog
 */

public class LoadingPopup {
    
    /**
     * Single dialog shared by all three show methods; whichever ran last owns it.
     */
    Dialog mySpinnerDialog;
    /**
     * Spinner image of the first variant, kept so dismissLoadingPopup can stop its animation.
     */
    ImageView loadingImg;
    
    public void showLoadingPopUp(final Activity thisActivity) {               
        // && binds tighter than ||, so a new dialog is built when none exists yet, or when the
        // current one is not showing and an activity was given. A dialog already on screen is
        // kept, and only its owner is changed.
        if(mySpinnerDialog==null || !mySpinnerDialog.isShowing() && thisActivity!=null){
            mySpinnerDialog = new Dialog(thisActivity);

            mySpinnerDialog.getWindow().getCurrentFocus();
            // This must come before setContentView, because Android rejects window feature
            // requests once content has been added.
            mySpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the layout's own drawing visible around
            // the animation.
            mySpinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            mySpinnerDialog.setContentView(R.layout.loading_spinner);
            loadingImg = (ImageView)mySpinnerDialog.findViewById(R.id.loadingText);

            Animation anim = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.loading_rotation);
            loadingImg.startAnimation(anim);

            // The back key and outside touches cannot close the dialog; only a dismiss method
            // does.
            mySpinnerDialog.setCancelable(false);

            mySpinnerDialog.setOwnerActivity(thisActivity);

            // A failure to show is printed and swallowed, leaving a built dialog that is not
            // showing, so the next show call builds a fresh one.
            try{
                mySpinnerDialog.show();
            }catch(Exception e){
                e.printStackTrace();
            }

        } else{
            mySpinnerDialog.setOwnerActivity(thisActivity);
        }
    }
    
    public void dismissLoadingPopup(){
        // Nothing happens when no dialog was built or it is already hidden; the animation is
        // stopped before the dialog is dismissed.
        if(mySpinnerDialog!=null && mySpinnerDialog.isShowing()){
            try{
                loadingImg.clearAnimation();
                mySpinnerDialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Symbol images of the calculator variant, used by the zoom listeners and by
     * dismissLoadingPopup1.
     */
    ImageView calEqual, calPlus, calSub, calMulti; 
    
    public void showLoadingPopUp1(final Activity thisActivity) { 
        if(mySpinnerDialog==null || !mySpinnerDialog.isShowing() && thisActivity!=null){
            mySpinnerDialog = new Dialog(thisActivity);

            mySpinnerDialog.getWindow().getCurrentFocus();
            mySpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mySpinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            mySpinnerDialog.setContentView(R.layout.loading_calculator);
            
            calPlus = (ImageView)mySpinnerDialog.findViewById(R.id.imageViewPlus);
            calSub = (ImageView)mySpinnerDialog.findViewById(R.id.imageViewMinus);
            calMulti = (ImageView)mySpinnerDialog.findViewById(R.id.imageViewMulti);
            calEqual = (ImageView)mySpinnerDialog.findViewById(R.id.imageViewEqual);

            Animation anim = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.loading_rotation);
            // The equals sign rotates on its own, apart from the zoom cycle.
            calEqual.startAnimation(anim);
            
            // Plus, minus and multiply zoom in turn, each starting the next when it ends
            final Animation zoomInPlus = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.zoominout_animation);            
            // Each image gets its own instance, because each instance carries the listener that
            // decides which image zooms next.
            final Animation zoomInSub = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.zoominout_animation);
            final Animation zoomInMulti = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.zoominout_animation);
            
            zoomInPlus.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing first ends this image's zoom before the next one starts, so one
                    // symbol zooms at a time.
                    calPlus.clearAnimation();
                    calSub.startAnimation(zoomInSub);
                }
            });
                    
            zoomInSub.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    calSub.clearAnimation();
                    calMulti.startAnimation(zoomInMulti);
                }
            });
                    
            zoomInMulti.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    calMulti.clearAnimation();
                    // This closes the loop back to plus; the chain itself has no end condition.
                    calPlus.startAnimation(zoomInPlus);
                }
            });
            
            calPlus.startAnimation(zoomInPlus);

            mySpinnerDialog.setCancelable(false);

            mySpinnerDialog.setOwnerActivity(thisActivity);
            // Unlike the first variant, show is not wrapped in a try, so a failure here reaches
            // the caller.
            mySpinnerDialog.show();

        } else{
            mySpinnerDialog.setOwnerActivity(thisActivity);
        }
    }
    
    /**
     * Stops all four symbol animations using the views set by showLoadingPopUp1; any exception is
     * printed rather than thrown.
     */
    public void dismissLoadingPopup1(){
        if(mySpinnerDialog!=null && mySpinnerDialog.isShowing()){
            try{
                calPlus.clearAnimation();
                calSub.clearAnimation();
                calMulti.clearAnimation();
                calEqual.clearAnimation();
                mySpinnerDialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Three images of the route variant; this code never hides the first one, while the other two
     * are shown in turn.
     */
    ImageView routeLoading1,routeLoading2,routeLoading3;
    
    public void showLoadingPopUp2(final Activity thisActivity) { 
        if(mySpinnerDialog==null || !mySpinnerDialog.isShowing() && thisActivity!=null){
            mySpinnerDialog = new Dialog(thisActivity);

            mySpinnerDialog.getWindow().getCurrentFocus();
            mySpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mySpinnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            mySpinnerDialog.setContentView(R.layout.loading_routes);
            
            routeLoading1 = (ImageView)mySpinnerDialog.findViewById(R.id.routeLoading1);
            routeLoading2 = (ImageView)mySpinnerDialog.findViewById(R.id.routeLoading2);
            routeLoading3 = (ImageView)mySpinnerDialog.findViewById(R.id.routeLoading3);

            // The three images fade in one after another, then the cycle restarts
            final Animation fadein1 = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.fadein);
            final Animation fadein2 = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.fadein);
            final Animation fadein3 = AnimationUtils.loadAnimation(thisActivity.getApplicationContext(), R.anim.fadein);
            
            fadein1.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    routeLoading1.clearAnimation();
                    // Image 2 is made visible just before its fade starts, so it appears only when
                    // its turn comes.
                    routeLoading2.setVisibility(View.VISIBLE);
                    routeLoading2.startAnimation(fadein2);
                }
            });

            fadein2.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    routeLoading2.clearAnimation();
                    routeLoading3.setVisibility(View.VISIBLE);
                    routeLoading3.startAnimation(fadein3);
                }
            });

            fadein3.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    routeLoading3.clearAnimation();
                    // Hiding images 2 and 3 resets the display before image 1 fades in again, so
                    // each cycle builds up from one image.
                    routeLoading3.setVisibility(View.GONE);
                    routeLoading2.setVisibility(View.GONE);
                    routeLoading1.startAnimation(fadein1);
                }
            });

            routeLoading1.startAnimation(fadein1);

            mySpinnerDialog.setCancelable(false);

            mySpinnerDialog.setOwnerActivity(thisActivity);
            mySpinnerDialog.show();

        } else{
            mySpinnerDialog.setOwnerActivity(thisActivity);
        }
    }
    
    /**
     * Counterpart of showLoadingPopUp2: it stops the three fades before dismissing, and any
     * exception is printed rather than thrown.
     */
    public void dismissLoadingPopup2(){
        if(mySpinnerDialog!=null && mySpinnerDialog.isShowing()){
            try{
                routeLoading1.clearAnimation();
                routeLoading2.clearAnimation();
                routeLoading3.clearAnimation();
                mySpinnerDialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
