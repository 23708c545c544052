/*
 * Dialog that lists apps from a fixed set of packages able to provide content of a given MIME
 * type, and tells the activity which package was picked. One hard-coded docs package is always the
 * first row: with its icon and label when installed, otherwise as a text-only row. After it come
 * the activities that answer ACTION_GET_CONTENT with CATEGORY_OPENABLE for the MIME type and
 * belong to the fixed set. resolvedApps and the row list are filled in the same order, so a
 * clicked position indexes both, and the adapter hides the icon for rows that have none.
 */
package com.zenrotro.speedtrap.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.zenrotro.speedtrap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ShareTargetDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Parallel to the adapter rows: entry n holds the package for row n, so both lists must always
     * be appended together.
     */
    private List<ResolveInfo> resolvedApps;

    /**
     * Only activities from these packages are offered; other apps that handle the intent are
     * skipped.
     */
    private static final ArrayList<String> CLOUD_APP_PACKAGES = new ArrayList<String>(
            Arrays.asList("com.dropbox.android",
                    "com.box.android",
                    "com.microsoft.skydrive",
                    "com.copy",
                    "com.sharpcast.sugarsync",
                    "com.owncloud.android"));

    /**
     * The MIME type travels in the arguments, so it is still there when the framework recreates
     * the fragment.
     */
    public static ShareTargetDialogFragment newInstance(String mimeType) {
        ShareTargetDialogFragment frag = new ShareTargetDialogFragment();
        Bundle args = new Bundle();

        args.putString("mime", mimeType);

        frag.setArguments(args);

        return frag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        List<ResolveInfo> resolved;
        PackageManager packageManager;
        AlertDialog.Builder alertBuilder;
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        alertBuilder = new AlertDialog.Builder(getActivity());
        Intent intent = new Intent();
        resolvedApps = new ArrayList<ResolveInfo>();

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getArguments().getString("mime"));

        packageManager = getActivity().getPackageManager();

        boolean drivePresent = false;
        // Scans all installed applications for the docs package; the loop stops at the first
        // match.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equals("com.google.android.apps.docs")) {
                String label;

                label = packages.get(i).loadLabel(packageManager).toString();
                rows.add(createRow(packages.get(i).loadIcon(packageManager), label));

                // A bare ResolveInfo that carries only the package name is enough, because onClick
                // reads nothing but activityInfo.packageName.
                ResolveInfo info = new ResolveInfo();
                ActivityInfo activityInfo = new ActivityInfo();
                activityInfo.packageName = "com.google.android.apps.docs";
                info.activityInfo = activityInfo;
                resolvedApps.add(info);
                drivePresent = true;
                break;
            }
        }
        // When the package is not installed, the row still appears with no icon and a fixed label,
        // so row 0 is always this package.
        if (!drivePresent) {
            ResolveInfo info = new ResolveInfo();
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.packageName = "com.google.android.apps.docs";
            info.activityInfo = activityInfo;
            resolvedApps.add(info);
            rows.add(createRow(null, "Google Drive client"));
        }

        // A package that exposes several matching activities gets one row for each of them.
        resolved = packageManager.queryIntentActivities(intent, 0);
        for (int i = 0; i < resolved.size(); i++) {
            if (CLOUD_APP_PACKAGES.contains(resolved.get(i).activityInfo.packageName)) {
                String label;

                label = resolved.get(i).loadLabel(packageManager).toString();
                rows.add(createRow(resolved.get(i).loadIcon(packageManager), label));

                resolvedApps.add(resolved.get(i));
            }
        }

        alertBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertBuilder.setTitle(R.string.app_select);
        // SimpleAdapter binds only the label; the Drawable icon is set by
        // ShareTargetAdapter.getView.
        String[] importKeys = {"text"};
        int[] importIds = {R.id.app_rowlabel};
        alertBuilder.setAdapter(new ShareTargetAdapter(getActivity(),
                rows,
                R.layout.app_row_layout,
                importKeys,
                importIds,
                "image",
                R.id.app_rowimage),
                this);

        return alertBuilder.create();
    }

    private Map<String, Object> createRow(Drawable icon, String label) {
        Map<String, Object> row = new HashMap<String, Object>();

        row.put("image", icon);
        row.put("text", label);

        return row;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PackageChooserListener listener;

        try {
            // A failed cast ends the click without a callback; AlertDialog still dismisses itself
            // after a list item click.
            listener = (PackageChooserListener) getActivity();
        } catch (ClassCastException e) {
            return;
        }

        // which is the row position: 0 for the docs row, then 1 onward for the matched activities
        // in query order.
        listener.onPackageChosen(resolvedApps.get(which).activityInfo.packageName);
    }

    /**
     * Keeps its own reference to the rows so it can set each row's Drawable icon after
     * SimpleAdapter has bound the label.
     */
    private class ShareTargetAdapter extends SimpleAdapter {
        private String iconKey;
        private int iconId;
        private ArrayList<Map<String, Object>> rows;

        public ShareTargetAdapter(Context context,
                                  ArrayList<Map<String, Object>> rows,
                                  int itemLayoutId, String[] keys,
                                  int[] varIds,
                                  String iconKey,
                                  int iconId) {
            super(context, rows, itemLayoutId, keys, varIds);
            this.rows = rows;
            this.iconKey = iconKey;
            this.iconId = iconId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ImageView iView;

            view = super.getView(position, convertView, parent);
            iView = view.findViewById(iconId);

            // Both branches set the visibility because a recycled view keeps the state of the row
            // it last showed; GONE lets the label take the icon's space.
            if (rows.get(position).get(iconKey) != null) {
                iView.setImageDrawable((Drawable) rows.get(position).get(iconKey));
                iView.setVisibility(View.VISIBLE);
            } else {
                iView.setVisibility(View.GONE);
            }

            return view;

        }
    }

    /**
     * Implemented by the hosting activity, which receives the package name of the chosen row.
     */
    public interface PackageChooserListener {
        void onPackageChosen(String packageName);

    }

}
