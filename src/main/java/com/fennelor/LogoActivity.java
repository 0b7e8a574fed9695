/*
 * Shows a full-screen splash image that fades in over one second, then opens MainTabActivity and
 * closes itself. The "path" intent extra, or an empty string when it is absent, is stored in the
 * static downloadPath, copied to listActivity.onStartPath when non-empty, and passed on as the
 * "downloadpath" extra.
 */
package com.fennelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.zallanor.sparklehome.R;

public class LogoActivity extends Activity {
	public static String downloadPath = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.dlogo);
		AlphaAnimation aa =new AlphaAnimation(0.1f,1.0f);
		aa.setDuration(1000);
		View szView =findViewById(R.id.ImageView01);	
		szView.startAnimation(aa);	
		String szPath = getIntent().getStringExtra("path");
		// A missing extra becomes empty so that the isEmpty checks in parserPath and SendIntent
		// cannot throw.
		if( szPath == null ) szPath = "";
		parserPath( szPath );
		downloadPath = szPath;
		final String fszString = szPath;


		// The listener is attached after startAnimation, but the animation only begins on a later
		// frame, so onAnimationEnd is still delivered.
		aa.setAnimationListener(new AnimationListener()
		{
			public void onAnimationEnd(Animation arg0)
			{	

				SendIntent(fszString);
			}

			public void onAnimationRepeat(Animation arg0){
			}
			public void onAnimationStart(Animation arg0){
			}

		});

	}

	/**
	 * Called once the fade ends. finish() takes the splash off the back stack, so Back from the
	 * tabs does not return here.
	 */
	public void SendIntent(String szPath)
	{
		Intent szIt = new Intent(LogoActivity.this, MainTabActivity.class);
		if(!szPath.isEmpty())szIt.putExtra("downloadpath",szPath);
		startActivity(szIt);
		this.finish();
	}
	/**
	 * An empty path leaves any earlier onStartPath value unchanged.
	 */
	private void parserPath( String szPath ){

		if( szPath != null && !szPath.isEmpty() ){
			listActivity.onStartPath = szPath;
		}
	}


}
