/*
 * Shows a message and offers to open this app's details page in system settings, where permissions
 * can be changed. The message resource id travels in the fragment arguments, so the dialog can be
 * rebuilt after recreation. The dialog cannot be cancelled, so the user has to choose Cancel or
 * Settings.
 */
package com.zenrotro.speedtrap.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenrotro.speedtrap.R;

/**
 * Redirects user to Application Info settings
 */

public class SettingsRedirectDialog extends DialogFragment {

    /**
     * message is a string resource id, not literal text.
     */
    public static SettingsRedirectDialog newInstance(int message) {

        SettingsRedirectDialog f = new SettingsRedirectDialog();

        Bundle args = new Bundle();
        args.putInt("text", message);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        // Read in onCreateDialog and not stored, so each rebuild reads the arguments again.
        int msgID = getArguments().getInt("text");

        return new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.permission_dialog_title)
                .setCancelable(false)
                .setMessage(msgID)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI selects this app's page on the details screen.
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        // If the settings screen cannot be started, the error is dropped and the
                        // dialog just closes.
                        try {
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                })
                .create();
    }
}
