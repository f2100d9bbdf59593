package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splash extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showScreen();
	}

	/**
	 * Finishing here keeps the splash out of the back stack.
	 */
	private void showScreen() {
		Intent intent = new Intent(this, LoginScreen.class);

		// Clear any activities above the login screen
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
