/*
 * Help screen for the map, closed by its Done button or by a touch outside it. The video control
 * sends a GetVideoURL request through RequestData. The static videoIdResponse then takes the reply
 * as a video id, and it reaches the activity through the static context set in onCreate.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MapHelpActivity extends Activity {
  static Context context;
  Button doneBtn;
  RelativeLayout playVideoBtn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map_help);
    // When the activity is shown as a dialog, a touch outside its bounds finishes it.
    setFinishOnTouchOutside(true);

    context = this;

    doneBtn = (Button)findViewById(R.id.map_help_done);
    doneBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    playVideoBtn = (RelativeLayout)findViewById(R.id.playVideoMap);
    playVideoBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The id 2 is sent unchanged as the id query parameter.
            requestVideoId(2);
          }
        });
  }

  private void requestVideoId(int id) {
    MainActivity.loadingPopup.showLoadingPopUp(this);

    String api = "GetVideoURL?id=" + id;

    String apicall = MainActivity.ip + api;
    Log.d("api_req", apicall);

    new RequestData(context).execute(new String[] {apicall, "receive", "getMapHelpVideo"});
  }

  /**
   * A reply other than "0" or empty is appended to a YouTube watch URL and opened with
   * ACTION_VIEW. Any exception from startActivity, such as no app being able to handle the link,
   * is caught and shown as a failure toast. A reply of "0" or empty gives a load-failure toast.
   */
  public static void videoIdResponse(String response) {
    MainActivity.loadingPopup.dismissLoadingPopup();

    if ((!response.matches("0")) && (!response.isEmpty())) {
      try {
        Intent intent =
            new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + response));
        context.startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT)
            .show();
        e.printStackTrace();
      }
    } else {
      Toast.makeText(
              context, context.getResources().getString(R.string.unable_to_load), Toast.LENGTH_SHORT)
          .show();
    }
  }
}
