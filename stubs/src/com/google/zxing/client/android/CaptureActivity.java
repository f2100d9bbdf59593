/*
 * Stand-in for the ZXing Barcode Scanner's camera screen, a device that is not here: it scans
 * nothing and returns RESULT_CANCELED. See README.md.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
