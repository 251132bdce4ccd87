/*
 * Fills app-wide static values at startup: the version from the package info and the stored
 * category, after which the image loader is initialised. Category and font size are kept in
 * HSettings. buildUri prefixes a path with the stored backend base URL, or with DEFAULT_BACKEND
 * when none is stored.
 */
package net.zalsarix.awo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;

/**
 * Application: app-wide constants, the stored category and font size, and the backend's base URL.
 */
public class App extends Application {
	private static final String TAG = "App";

	public static final String KEY_CATEGORY = "category";
	public static final String KEY_FONTSIZE = "fontsize";
	/**
	 * Setting that holds the backend's base URL; a run points it at its own portal.
	 */
	public static final String KEY_BACKEND = "backend";
	public static final String DEFAULT_BACKEND = "https://backend.example";

	public static boolean LOG_ENABLED = true;
	public static String ENV = "production";
	public static String APP_VERSION = "";
	public static int APP_VERSION_INT = 0;
	public static String OS = "android";

	public static String category = "";

	/**
	 * Set in onCreate; getAppContext returns null until the application has been created.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			APP_VERSION = info.versionName;
			APP_VERSION_INT = info.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "onCreate, package info: " + e.getMessage());
		}

		category = HSettings.getString(KEY_CATEGORY, "");
		HLoadImage.init(this);
	}

	public static Context getAppContext() {
		return context;
	}

	public void setCategory(String category) {
		// The static field and the stored setting are updated together, so the value read back
		// after a restart matches.
		App.category = category;
		HSettings.putString(KEY_CATEGORY, category);
	}

	public String getFontSize() {
		return HSettings.getString(KEY_FONTSIZE, "default");
	}

	public void setFontSize(String fontSize) {
		HSettings.putString(KEY_FONTSIZE, fontSize);
	}

	public static String buildUri(String uri) {
		// Plain concatenation: a base with no trailing slash and a path that starts with "/" join
		// into one URL. The setting is read on every call, so a changed backend takes effect at
		// once.
		return HSettings.getString(KEY_BACKEND, DEFAULT_BACKEND) + uri;
	}
}
