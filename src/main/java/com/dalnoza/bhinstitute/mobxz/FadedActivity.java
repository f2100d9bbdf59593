package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the layout given in the "LAYOUT" extra over the screen below and hands back the id of
 * the view tapped as the "VIEW_ID" extra.
 */
public class FadedActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers must pass a layout resource in LAYOUT; the fallback 0 names no resource.
		setContentView(getIntent().getIntExtra("LAYOUT", 0));
		listenToViews(findViewById(android.R.id.content));
	}

	/**
	 * Only leaf views with an id get the listener; a ViewGroup never does, even when it has an id.
	 */
	private void listenToViews(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				listenToViews(group.getChildAt(i));
			}
		} else if (view.getId() != View.NO_ID) {
			view.setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		// One tap hands back the tapped view's id and closes the screen.
		setResult(RESULT_OK, new Intent().putExtra("VIEW_ID", v.getId()));
		finish();
	}
}
