/*
 * Static device helpers for the script layer, plus one progress dialog shared through the static
 * indicator field.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ProgressBar;

public class YileUtil {
	private static Dialog indicator;

	public static String getSystemName() {
		return "android";
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null id and a SecurityException from a missing phone permission both yield "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static void showActivityIndicator(Context context, String text) {
		// Dismissing the previous indicator first keeps at most one showing and leaves none
		// unreferenced.
		hideActivityIndicator(context);
		indicator = new Dialog(context);
		// Window features must be requested before setContentView.
		indicator.requestWindowFeature(Window.FEATURE_NO_TITLE);
		indicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		indicator.setContentView(new ProgressBar(context));
		indicator.setCancelable(false);
		indicator.show();
	}

	public static void hideActivityIndicator(Context context) {
		if (indicator != null) {
			indicator.dismiss();
			indicator = null;
		}
	}
}
