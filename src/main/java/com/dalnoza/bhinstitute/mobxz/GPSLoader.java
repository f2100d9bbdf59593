/*
 * Shows a loader screen whose skip button closes it and opens WebDisplay with every extra this
 * screen was given.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GPSLoader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_loader);
        findViewById(R.id.dialog_skip).setOnClickListener(v -> goToWebDisplay());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * It finishes first, then starts WebDisplay with a copy of this intent's extras.
     */
    private void goToWebDisplay() {

        finish();
        Bundle extras = getIntent().getExtras();

        Intent y = new Intent(this, WebDisplay.class);

        y.putExtras(extras);
        startActivity(y);
    }
}
