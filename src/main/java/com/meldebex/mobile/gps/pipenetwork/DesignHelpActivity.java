/*
 * Runs a help screen whose lock image flips between locked and unlocked every second and whose
 * play button fetches a video id from the server. requestVideoId sends GetVideoURL with id 4 under
 * the tag "getAdvDesignVideo". videoIdResponse takes the reply and opens it as a video page,
 * relying on the static context set in onCreate.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class DesignHelpActivity extends Activity {
    Button done;
    RelativeLayout playVideoBtn;
    static Context context;
    ImageView lock_unlock;
    boolean isLockImg = true;
    /**
     * Holds the pending toggle so onDestroy can cancel it.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_help);
        context = this;

        done = (Button) findViewById(R.id.drawing_help_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        playVideoBtn = (RelativeLayout) findViewById(R.id.playVideoDrawing);
        playVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = 4;
                requestVideoId(id);
            }
        });


        lock_unlock = (ImageView) findViewById(R.id.lock_unlock_img);
        toggleImg();
    }

    @Override
    protected void onDestroy() {
        // Without removing the pending runnable, it would keep re-posting itself and touching the
        // image after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /*Toggle between the locked and un-locked image every second*/
    private void toggleImg() {

        // The runnable calls toggleImg again, so each tick posts the next one 1000 ms later.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isLockImg) {
                    lock_unlock.setImageResource(R.drawable.unlock);
                    isLockImg = false;
                } else {
                    lock_unlock.setImageResource(R.drawable.lock);
                    isLockImg = true;
                }
                toggleImg();
            }
        }, 1000);
    }


    private void requestVideoId(int id) {
        MainActivity.loadingPopup.showLoadingPopUp(this);
        String url;
        url = "GetVideoURL?id="+id;

        url = MainActivity.ip+url;

        Log.d("api_req",url);

        new RequestData(context).execute(url,"receive","getAdvDesignVideo");

    }

    public static void videoIdResponse(String response) {
        MainActivity.loadingPopup.dismissLoadingPopup();
        // A reply of exactly "0" or an empty reply means no video; anything else is appended to
        // the watch URL as the video id.
        if(!response.matches("0") && !response.isEmpty()) {

            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v="+response)));
            } catch (Exception e) {
                Toast.makeText(context,context.getResources().getString(R.string.failed) , Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context,context.getResources().getString(R.string.unable_to_load) , Toast.LENGTH_SHORT).show();
        }
    }
}
