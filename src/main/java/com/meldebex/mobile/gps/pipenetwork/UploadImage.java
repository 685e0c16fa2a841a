/*
 * Previews an image handed over by the previous screen and uploads it to the server as a multipart
 * POST. onCreate reads the filePath, imageName and isImage extras, and previewMedia decodes a
 * downsampled bitmap from that URI. The background task later compresses that bitmap, not the
 * original file, to JPEG. It sends the image with the organisation id, the login name and the GPS
 * coordinates taken from LoginActivity and MainActivity. The task reports progress to the bar, and
 * the result text decides whether a success or an error dialog appears; the dialog's OK button
 * closes the screen.
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadImage extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private Button btnUpload;
	private ProgressBar progressBar;
	private String filePath = null;
	private ImageView imgPreview;
	private Button cancelBtn;
	/**
	 * Length of the multipart body, set just before the request runs, so the progress callback can
	 * turn bytes sent into a percentage.
	 */
	long totalSize = 0;
	/**
	 * Built from MainActivity.ip when the activity instance is created.
	 */
	String FILE_UPLOAD_URL = MainActivity.ip + "UploadImageSave";
	Bitmap bitmap = null;
	String uploadImageName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload);
		this.setFinishOnTouchOutside(false);

		btnUpload = (Button) findViewById(R.id.btnUpload);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imgPreview = (ImageView) findViewById(R.id.imgPreview);
		cancelBtn = (Button) findViewById(R.id.cancel_upload_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UploadImage.this.finish();								
			}
		});

		// Receiving the data from previous activity
		Intent i = getIntent();

		// image path that is captured in previous activity
		filePath = i.getStringExtra("filePath");
		uploadImageName = i.getStringExtra("imageName");
		Log.d("UploadImage uri", filePath + "\nImageName " + uploadImageName);
		// Defaults to true, so a missing extra still gets a preview.
		boolean isImage = i.getBooleanExtra("isImage", true);

		if (filePath != null) {
			// Displaying the image on the screen
			previewMedia(isImage);
		} else {
			Toast.makeText(getApplicationContext(),
					this.getResources().getString(R.string.file_path_missing), Toast.LENGTH_LONG)
					.show();
		}

		// Upload point
		btnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// UploadImage to server

				new UploadFileToServer().execute();

			}
		});
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions at or above the requested
	 * size. Example: for 4000 x 3000 with 800 x 800 the halves are 2000 and 1500, so the factor
	 * grows to 2. At factor 2 the halves become 1000 and 750, and 750 fails the width check, so 2
	 * is returned. An image no larger than the request gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		Log.d("SampleSize = " + inSampleSize, "Actual size " + height + " x "
				+ width);

		return inSampleSize;
	}

	/**
	 * Displaying captured image on the screen
	 * */
	private void previewMedia(boolean isImage) {
		// Checking whether captured media is an image
		if (isImage) {
			imgPreview.setVisibility(View.VISIBLE);
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The first pass reads only the dimensions into options without allocating pixels. The
			// stream is opened again for the real decode because the first one has already been
			// read.
			options.inJustDecodeBounds = true;
			try {
				Uri uri = Uri.parse(filePath);
				BitmapFactory.decodeStream(getContentResolver()
						.openInputStream(uri), null, options);
				BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = calculateInSampleSize(options, 800, 800);

				// Decodes at the sampled size, so both the preview and the uploaded bitmap are a
				// power-of-two fraction of the original. If the URI can't be opened, bitmap stays
				// null.
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri),
						null, sampleOptions);
				imgPreview.setImageBitmap(bitmap);
			} catch (FileNotFoundException e) {
				Log.e("UploadImage", e.toString());
			} catch (IllegalArgumentException e) {
				Log.e("UploadImage", e.toString());
			}
		}
	}

	/**
	 * Uploading the file to server
	 * */
	private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPreExecute() {
			// setting progress bar to zero
			progressBar.setProgress(0);
			// Disabled so a second tap can't start a parallel upload while this one runs;
			// onPostExecute enables it again.
			btnUpload.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Making progress bar visible
			progressBar.setVisibility(View.VISIBLE);

			// updating progress bar value
			progressBar.setProgress(progress[0]);

		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadFile();
		}

		@SuppressWarnings("deprecation")
		private String uploadFile() {
			String responseString = null;
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FILE_UPLOAD_URL);
			try {
				AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
						new AndroidMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// Example: 500 of 2000 bytes sent publishes 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				// With no path, no image or a failed decode there is no preview to send, so the
				// upload ends as an error.
				if (bitmap == null) return getResources().getString(R.string.file_path_missing);
				new File(filePath);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Compressed at JPEG quality 90 from the downsampled preview bitmap.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
				byte[] data = byteArrayOutputStream.toByteArray();
				// Adding file data to http body
				entity.addPart("image", new ByteArrayBody(data, uploadImageName));
				entity.addPart("orgId",
						new StringBody(LoginActivity.orgId + ""));
				entity.addPart("loginId", new StringBody(LoginActivity.userName));
				entity.addPart("gps", new StringBody(MainActivity.latitude
						+ "," + MainActivity.longitude + ""));

				// Measured after all parts are added, so it covers the whole body.
				totalSize = entity.getContentLength();
				httppost.setEntity(entity);

				// Making server call
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity r_entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 response yields the body as the result; other status codes and
				// network exceptions become message text for onPostExecute.
				if (statusCode == 200) {
					// Server response
					responseString = EntityUtils.toString(r_entity);
				} else {
					responseString = "Error occurred! Http Status Code: "
							+ statusCode;
				}

			} catch (ClientProtocolException e) {
				responseString = e.toString();
			} catch (IOException e) {
				responseString = e.toString();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Result from server: " + result);
			btnUpload.setEnabled(true);
			// Success is recognised by this server path appearing in the response text. The part
			// after "/data/" goes to AddDeviceDecription.modifyImgUrl; for
			// "/home/example-org/webapps/data/x.jpg" that part is "x.jpg".
			if (result.contains("/home/example-org/webapps/data")) {
				String[] spArray = result.split("/data/");
				if (spArray.length > 1) {
					AddDeviceDecription.modifyImgUrl(spArray[1]);
				}
				showAlert(
						getResources().getString(R.string.success),
						UploadImage.this
								.getResources()
								.getString(
										R.string.image_uploaded_successfully));
			} else {
				showAlert(
						getResources().getString(R.string.error),
						UploadImage.this.getResources().getString(
								R.string.some_error_occured));

			}
			super.onPostExecute(result);
		}

	}

	private void showAlert(String title, String message) {
		// After Cancel the screen is gone, so a late upload result shows no dialog.
		if (isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(UploadImage.this);
		// The dialog can't be dismissed with back, so its OK button, which finishes the activity,
		// is the only way out.
		builder.setMessage(message).setTitle(title).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								UploadImage.this.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
