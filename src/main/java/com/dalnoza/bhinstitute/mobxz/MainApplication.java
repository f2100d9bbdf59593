package com.dalnoza.bhinstitute.mobxz;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The app: its version and package for the screens, and the way out of it.
 */
public class MainApplication extends Application {

	/**
	 * This is empty rather than null until onCreate runs, and it stays empty if the package lookup
	 * fails.
	 */
	public static String VERSION = "";
	public static String PACKAGE;

	@Override
	public void onCreate() {
		super.onCreate();
		PACKAGE = getPackageName();
		try {
			VERSION = getPackageManager().getPackageInfo(PACKAGE, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Ends the app's process. */
	public static void killSelf() {
		// The process dies at once, and no further lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
