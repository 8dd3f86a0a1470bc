// Stand-in for Google Play services' availability check: the stand-in services are there unless the device's Play services app is disabled.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** SERVICE_DISABLED when the device has the Play services app and it is disabled, else SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationEnabledSetting(GOOGLE_PLAY_SERVICES_PACKAGE)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
        } catch (IllegalArgumentException e) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Every failure the stand-in knows (sign-in, disabled services) is one the user can resolve. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * The dialog that offers the fix: its button opens the Play services app's settings for result,
     * a cancel goes to cancelListener. Null when there is nothing to fix.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Enable Google Play services")
                .setPositiveButton("Enable", (d, which) -> activity.startActivityForResult(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode))
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
