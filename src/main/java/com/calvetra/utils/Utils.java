/*
 * Static helpers for network state, the radio service, channel-name cleanup, MD5 hex digests,
 * country and version lookup, and intent resolution. Methods without a Context parameter use the
 * application context from CalvetraApplication through getContext. The radio-stop helpers consult
 * isRadioServiceRunning before sending RadioService an ACTION_STOP through startService. is3G and
 * is4G both rule out Wi-Fi with isWifi first, then inspect the telephony network type.
 */
package com.calvetra.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.radio.RadioService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Utils {

	private Utils() {}

	private static final String TAG = Utils.class.getSimpleName();

	public static final String BUILT_IN = "1";
	public static final String EXTERNAL = "2";

	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager manager  = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		// The active network must exist and be connected; one that is still connecting counts as
		// unavailable.
		return (manager.getActiveNetworkInfo() != null &&
				manager.getActiveNetworkInfo().isConnected());
	}

	/**
	 * Uses the application's display density, e.g. 120dp on a density of 2.0 gives 240 pixels.
	 */
	public static float dipToPixels(float dipValue) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	public static void noInternetConnection(Context context) {
		CharSequence text = context.getString(R.string.no_connection);

		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void stopRadioService(Context context) {
		stopRadioService(context, false);
	}

	/**
	 * The stop action is delivered through startService; passing anyway as true skips the
	 * running-services check and sends it regardless.
	 */
	public static void stopRadioService(Context context, boolean anyway) {
		if (anyway || isRadioServiceRunning(context)) {
			Intent intent = new Intent(context, RadioService.class);
			intent.setAction(RadioService.ACTION_STOP);
			context.startService(intent);
		}
	}

	public static boolean isRadioServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match is on RadioService's
		// fully qualified class name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				if (RadioService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static String clearTasIx(String channelName) {
		if (TextUtils.isEmpty(channelName)) return "";
		// Every occurrence of the exact suffix is removed, e.g. "News - TAS-IX" becomes "News";
		// null or empty input gives "".
		return channelName.replace(" - TAS-IX", "");
	}

	public static String getGooglePlayLink(Context context) {
		return "http://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/**
	 * Returns null for null or empty input or when MD5 is unavailable; otherwise the lowercase hex
	 * digest of the string's bytes in the platform default charset.
	 */
	public static String md5(final String s) {
		String hex = null;
		if (!TextUtils.isEmpty(s)) {
			try {
				hex = md5(s.getBytes());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return hex;
	}

	public static String md5(byte[] b) throws NoSuchAlgorithmException {
		final String MD5 = "MD5";
		// Create MD5 Hash

		MessageDigest digest = MessageDigest
				.getInstance(MD5);

		digest.update(b);
		byte messageDigest[] = digest.digest();

		// Create Hex String
		StringBuilder hexString = new StringBuilder(32);
		for (byte aMessageDigest : messageDigest) {
			// Masking with 0xFF maps a signed byte to 0..255, and values below 0x10 get a leading
			// zero so each byte yields two digits, e.g. -1 gives "ff", 10 gives "0a", and the
			// 16-byte digest gives 32 characters.
			int h = aMessageDigest & 0xFF;
			if (h < 0x10)
				hexString.append('0');
			hexString.append(Integer
					.toHexString(h));
		}
		return hexString.toString();

	}

	/**
	 * Tries the SIM country code, then the network country code on non-CDMA phones, then the
	 * system locale's country; the first non-empty value among the first two wins, while the
	 * locale fallback is returned as is.
	 */
	public static String getUserCountry(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			final String simCountry = tm.getSimCountryIso();
			if (!TextUtils.isEmpty(simCountry)) { // SIM country code is available
				return simCountry;
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				if (!TextUtils.isEmpty(networkCountry)) { // network country code is available
					return networkCountry;
				}
			}
		}
		return Resources.getSystem().getConfiguration().locale.getCountry();
	}

	/**
	 * Returns this app's versionName, or null if there is no package manager or the package is not
	 * found.
	 */
	public static String getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            String packageName = context.getPackageName();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        } else {
            return null;
        }
    }

	public static Context getContext() {
		return CalvetraApplication.getContext();
	}

	/**
	 * Without ACCESS_NETWORK_STATE the method logs a warning and reports false, treating the link
	 * as mobile; with it, a Wi-Fi network that is connected or still connecting counts.
	 */
	public static boolean isWifi() {
		Context context = getContext();
		boolean wifiAvailable = false;
		final int result = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
		if (result != PackageManager.PERMISSION_GRANTED) {
			Log.w(TAG, "Access Network State not granted in Manifest - assuming mobile connection.");
		} else {
			final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifiAvailable = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		}
		return wifiAvailable;
	}

	public static boolean is3G() {
		if (!isWifi()) {
			TelephonyManager teleManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// LTE is excluded first so it is reported by is4G rather than here; the HONEYCOMB
			// check mirrors the one in is4G.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && teleManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				return false;
			}
			// Unknown, GPRS and EDGE count as below 3G; every other non-LTE type, including
			// unlisted ones, is reported as 3G, and on Wi-Fi the result is false.
			switch (teleManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false;
				default:
					return true;
			}
		}
		return false;
	}

	public static boolean is4G() {
		// Only LTE counts, and only when not on Wi-Fi and on Honeycomb or later.
		if (!isWifi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TelephonyManager teleManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (teleManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				return true;
			}
		}
		return false;
	}

	public static boolean isIntentSafe(Intent intent) {
		PackageManager packageManager = getContext().getPackageManager();
		// A null result from resolveActivity means no activity on the device matches the intent.
		return intent.resolveActivity(packageManager) != null;
	}
}
