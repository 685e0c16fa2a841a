package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image URL on a background thread and shows it in the given view. When a screen
 * passes its activity, a loading popup covers the download.
 */
public class LoadImage extends AsyncTask<String, Void, Bitmap> {

    ImageView bmImage;
    Activity activity;

    @Override
    protected void onPreExecute() {
        //Show Loading Popup
        if (activity != null)
            MainActivity.loadingPopup.showLoadingPopUp(activity);
        super.onPreExecute();
    }

    public LoadImage(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    LoadImage(ImageView bmImage, Activity activity) {
        this(bmImage);
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        Bitmap mIcon11 = null;
        try (InputStream in = new URL(urlDisplay).openStream()) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        // Null when the download or decode fails. onPostExecute then clears the view.
        return mIcon11;

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (activity != null)
            MainActivity.loadingPopup.dismissLoadingPopup();

        bmImage.setImageBitmap(result);
    }
}
