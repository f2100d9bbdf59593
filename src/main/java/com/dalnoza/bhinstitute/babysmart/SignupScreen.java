/*
 * Shows the sign-up layout with no title bar and starts the term screen when its "Get it" view is
 * tapped; nothing here finishes this screen.
 */
package com.dalnoza.bhinstitute.babysmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/**
 * First step of the registration: "Get it" moves on to the terms.
 */
public class SignupScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the platform rejects window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup);

		findViewById(R.id.signup_get_it).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignupScreen.this, term.class));
			}
		});
	}
}
