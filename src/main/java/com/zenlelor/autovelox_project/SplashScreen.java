package com.zenlelor.autovelox_project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity, also opened by a push notification: it opens Main and closes.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing right away keeps this activity out of the back stack, so Back from Main never
		// returns to it.
		startActivity(new Intent(this, Main.class));
		finish();
	}
}
