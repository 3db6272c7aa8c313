package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's Application: reads the app's signing certificate when it starts.
 */
public class ACRAApplication extends Application {

	private static byte[] s_infoStr;

	@Override
	public void onCreate() {
		super.onCreate();

		byte[] sign = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
				sign = packageInfo.signatures[0].toByteArray();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		s_infoStr = sign;
	}

	public static byte[] getInfoStr() {
		return s_infoStr;
	}
}
