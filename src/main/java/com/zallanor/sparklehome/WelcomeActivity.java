/*
 * Shows a full-screen welcome layout, then opens SparkleHome and finishes itself so the welcome
 * screen does not stay on the back stack.
 */
package com.zallanor.sparklehome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class WelcomeActivity extends Activity {
	private boolean isCreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and the full-screen flags are
		// applied to this activity's window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.sparklewelcome);
		isCreate = true;
		if (isCreate) {
			SendIntent();
		} else {
			// Fades the image from 10% to full opacity over 1000 ms and sends the intent when the
			// fade ends.
			AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
			aa.setDuration(1000);
			findViewById(R.id.ImageView01).startAnimation(aa);
			aa.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					SendIntent();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}

	}

	public void onDestory() {
		super.onDestroy();
		isCreate = false;
	}

	/**
	 * Starts SparkleHome and then finishes this activity, so pressing back does not return to the
	 * welcome screen.
	 */
	public void SendIntent() {
		isCreate = true;

		Intent szIt = new Intent(WelcomeActivity.this, SparkleHome.class);
		startActivity(szIt);
		finish();
	}
}
