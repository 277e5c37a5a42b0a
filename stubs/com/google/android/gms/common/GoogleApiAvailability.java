/**
 * Stand-in for Google Play services on the device (GoogleApiAvailability): available when the package
 * com.google.android.gms is installed, as the PackageManager knows it; else missing, which the user can resolve by
 * installing it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {

	private static final String PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Any installed version counts; Google's also reports outdated or disabled services.
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** Offers to install Google Play services from the store, the result coming back with requestCode. */
	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("This app needs Google Play services, which are missing from your device.")
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
