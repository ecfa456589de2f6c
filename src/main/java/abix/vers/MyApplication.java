/*
 * At process start, sets Config.appDataPath to the external files folder, ending in a slash so
 * file names can be appended.
 */
package abix.vers;

import android.app.Application;

public class MyApplication extends Application {
	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		Config.appDataPath = getExternalFilesDir(null) + "/";
	}

	public static void resumed() {
		activityVisible = true;
	}

	public static void paused() {
		activityVisible = false;
	}
}
