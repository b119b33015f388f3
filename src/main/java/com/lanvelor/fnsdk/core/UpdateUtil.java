/*
 * Creates the AlertDialog.Builder that SsjjFNSDK uses to build its update dialog.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;

public class UpdateUtil {

    public static AlertDialog.Builder getAlertDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }
}
