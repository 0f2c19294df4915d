/*
 * Reports whether the active network is connected; a missing ConnectivityManager or no active
 * network counts as offline. When showDialog is true and the device is offline, the dialog from
 * UIUtils is shown before false is returned.
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * @param showDialog when true and there is no connection, the no-connection dialog shows.
	 */
	public static boolean isNetworkAvailable(Context context, boolean showDialog) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean available = info != null && info.isConnected();
		if (!available && showDialog) {
			UIUtils.getNoConnectionDialog(context).show();
		}
		return available;
	}
}
