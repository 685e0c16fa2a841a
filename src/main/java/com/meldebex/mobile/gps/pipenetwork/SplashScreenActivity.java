/*
 * Shows a series of introduction images that the user pages through by swiping the image or by
 * tapping next and back. The user leaves by skipping, by paging past the last image, or by tapping
 * the register button. The field pos is the shared index into resImg: every navigation handler
 * changes it and then calls changeImage. changeImage shows the image, finishes the activity once
 * the index runs off the end, and sets back, skip and the register button to match the position.
 * onPause drops the drawable, and onResume puts back resImg[pos].
 */
package com.meldebex.mobile.gps.pipenetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashScreenActivity extends Activity {

	TextView next, back, skip;
	Button splashRegBtn;
	/**
	 * Index of the current image; forward navigation has no upper check, so it can reach
	 * resImg.length, which makes changeImage finish the activity.
	 */
	int pos = 0;
	int[] resImg;
	ImageView splashImageView;
	Animation imageAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		imageAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);

		// Display order differs from the resource numbering; changeImage treats the last entry,
		// index 5, as the final page that offers registration.
		resImg = new int[] {R.drawable.splash0, R.drawable.splash1,
				R.drawable.splash2, R.drawable.splash5, R.drawable.splash3,
				R.drawable.splash4 };
		pos = 0;

		splashImageView = (ImageView) findViewById(R.id.splash_imageview);
		splashImageView.setImageResource(resImg[pos]);

		// A left swipe moves forward without a bound check because changeImage handles the
		// overflow; a right swipe stops at the first image.
		splashImageView.setOnTouchListener(new Swipe(SplashScreenActivity.this) {

			@Override
			public void onSwipeLeft() {
				pos++;
				changeImage(pos);
			}

			@Override
			public void onSwipeRight() {
				if (pos > 0) {
					pos--;
					changeImage(pos);
				}
			}
		});

		next = (TextView) findViewById(R.id.splash_next_btn);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation a = AnimationUtils.loadAnimation(
						SplashScreenActivity.this,
						R.anim.list_item_animation);
				v.startAnimation(a);
				pos++;
				changeImage(pos);
			}
		});

		back = (TextView) findViewById(R.id.splash_back_btn);
		back.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation a = AnimationUtils.loadAnimation(
						SplashScreenActivity.this,
						R.anim.list_item_animation);
				v.startAnimation(a);
				if (pos > 0) {
					pos--;
					changeImage(pos);
				}
			}
		});

		skip = (TextView) findViewById(R.id.splash_skip_btn);
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation a = AnimationUtils.loadAnimation(
						SplashScreenActivity.this,
						R.anim.list_item_animation);
				v.startAnimation(a);
				pos = 0;
				finish();
			}
		});

		splashRegBtn = (Button) findViewById(R.id.splashregisterbtn);
		// Hidden until changeImage reaches the final image; tapping it opens
		// RegisterNewOrgByPayment and closes the splash.
		splashRegBtn.setVisibility(View.GONE);
		splashRegBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent regIntent = new Intent(SplashScreenActivity.this,
						RegisterNewOrgByPayment.class);
				startActivity(regIntent);
				pos = 0;
				finish();
			}
		});
	}
	/**
	 * An index in range gets a fade-in on the new image, while an index past the end closes the
	 * activity instead. Example: with six images, index 5 shows the register button, and one more
	 * step to 6 calls finish.
	 */
	private void changeImage(int pos){
		if (pos >= 0 && pos < resImg.length) {
			try {
				splashImageView.clearAnimation();
				splashImageView.startAnimation(imageAnim);
				splashImageView.setImageResource(resImg[pos]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			pos = 0;
			finish();
		}

		// At the first image only skip shows, and at any later image only back shows, so the two
		// never appear together.
		if (pos <= 0) {
			back.setVisibility(View.GONE);
			skip.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.VISIBLE);
			skip.setVisibility(View.GONE);

		}

		if (pos == resImg.length - 1) {
			splashRegBtn.setVisibility(View.VISIBLE);
		} else {
			splashRegBtn.setVisibility(View.GONE);
		}
	
	}

	@Override
	public void onResume() {
		// Restores the current image, because onPause cleared the drawable.
		if (splashImageView != null)
			splashImageView.setImageResource(resImg[pos]);

		super.onResume();
	}

	@Override
	public void onPause() {
		if (splashImageView != null)
			splashImageView.setImageDrawable(null);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (splashImageView != null)
			splashImageView.setImageDrawable(null);

		super.onDestroy();
	}
}
