/*
 * Shows a dialog that the user can close only through its buttons. It explains why the alerts must
 * draw over other apps. Settings opens the system overlay-permission screen for this app, and
 * cancel only closes the dialog.
 */
package com.zenrotro.speedtrap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.speedtrap.R;

/**
 * Explains why the alerts need to draw over other apps and opens the system screen that grants it.
 */
public class OverlayPermissionDialog extends DialogFragment {
    public static final String TAG = "OverlayPermissionDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // With setCancelable(false), back presses and taps outside do not close the dialog, so the
        // user must pick one of the two buttons.
        return new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.permission_dialog_title)
                .setMessage(R.string.overlay_permission_rational)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" data Uri opens the overlay-permission screen for this
                        // package rather than the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        try {
                            // Any exception from starting the activity, for example when no
                            // activity handles the action, is ignored, and the dialog still
                            // closes.
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                })
                .create();
    }
}
