/*
 * Explains why permissions are needed and requests them when the user confirms. newInstance puts
 * the explanation texts, the permissions and the request code into the fragment arguments, so they
 * are still there if the fragment is recreated. onCreateDialog joins the texts into one message,
 * and the OK button hands the request to the hosting activity's PermissionHelper, so the host must
 * implement PermissionHost.
 */
package com.zenrotro.speedtrap.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.speedtrap.R;

import java.util.ArrayList;

/**
 * Dialog shown to explain which permissions will be requested
 */

public class PermissionRationaleDialog extends DialogFragment {

    /**
     * Filled from the arguments in onCreateDialog and used by the OK handler.
     */
    private ArrayList<String> permissions;
    private int requestCode;

    public static PermissionRationaleDialog newInstance (ArrayList<Integer> rationaleTextIds, ArrayList<String> missingPermissions, int requestCode) {

        PermissionRationaleDialog f = new PermissionRationaleDialog();

        Bundle args = new Bundle();
        args.putIntegerArrayList("texts", rationaleTextIds);
        args.putInt("req", requestCode);
        args.putStringArrayList("perms", missingPermissions);

        f.setArguments(args);

        return f;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        // A missing texts list ends in IllegalArgumentException below rather than an empty dialog.
        ArrayList<Integer> textIDs = getArguments().getIntegerArrayList("texts");
        permissions = getArguments().getStringArrayList("perms");
        requestCode = getArguments().getInt("req");

        // The dialog cannot be cancelled, so closing it always goes through OK and the permission
        // request always follows. The fragment's flag is the one the shown dialog gets.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.permission_dialog_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionHost)getActivity())
                                .getPermissionHelper()
                                .requestPermissions(permissions, requestCode);
                    }
                });

        //compose string
        if (textIDs != null) {
            String message = "";
            int i = 0;
            for (Integer id : textIDs) {
                // Texts are joined by newlines with none after the last; two texts A and B give
                // "A\nB".
                if (i == textIDs.size() - 1) {
                    message += getString(id);
                } else {
                    message += getString(id) + "\n";
                }
                i++;
            }
            builder.setMessage(message);
        } else {
            throw new IllegalArgumentException();
        }

        return builder.create();
    }
}
