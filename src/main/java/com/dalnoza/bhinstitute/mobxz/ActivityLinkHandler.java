/*
 * Receives a link intent, prints its data URI to standard output, compares the URI's prefix
 * against two fixed link forms, and closes itself at once without showing any layout.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLinkHandler extends Activity {
	public static final int REQUEST_CODE = 0xC0DE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getIntent().getDataString();
		System.out.println("PATH = " + path);

		if (path
				.startsWith("com.dalnoza.bhinstitute.android://ClikForAdministrator")) {
			
		} else if (path
				.startsWith("com.dalnoza.bhinstitute.android://ContactAdministrator")) {

		}
		finish();
	}
}
