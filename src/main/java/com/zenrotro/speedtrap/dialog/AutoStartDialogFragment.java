/*
 * Shows a retained, non-cancelable list dialog of launchable apps so the user can pick one, and
 * reports the choice or the dismissal to the target fragment through AutoStartListener. onCreate
 * builds the adapter and starts a background scan. The scan queries launcher activities, sorts
 * them by label and publishes each one except the entry labelled with this app's name. Rows are
 * appended on the main thread as they arrive, so the list can fill while the dialog is already
 * open. onStart builds and shows a fresh dialog and onStop dismisses it, while the retained
 * instance keeps the adapter and its rows. launchAutoStart separately reads a package from the
 * app_auto_start default preference and starts its launch intent.
 */
package com.zenrotro.speedtrap.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.speedtrap.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AutoStartDialogFragment
        extends Fragment implements DialogInterface.OnClickListener {
    /**
     * Rebuilt in every onStart and set to null in onStop, so it is null while the fragment is
     * stopped.
     */
    private AlertDialog dialog;
    /**
     * Filled by the background scan with all launcher activities sorted by label; the entry for
     * this app is removed only after every other row has been published.
     */
    private List<ResolveInfo> appList;
    /**
     * Created once in onCreate and kept by the retained instance, so rows already loaded survive
     * when the dialog is rebuilt for a new activity.
     */
    private AppRowAdapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Retaining the instance keeps the adapter and the running scan across activity
        // recreation, and onCreate does not run again, so the query is not repeated.
        setRetainInstance(true);

        // The application context keeps the adapter from referring to an activity that may be
        // destroyed while this fragment lives on.
        adapter = new AppRowAdapter(getActivity().getApplicationContext(),
                R.layout.app_row_layout, "info", "text", R.id.app_rowimage, R.id.app_rowlabel);

        new LoadAppsTask(this.getActivity().getApplicationContext()).execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new dialog is built from the current activity because the previous one was dismissed
        // and dropped in onStop.
        dialog = createDialog(getActivity());

        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the dialog window from outliving the activity; onStart creates
        // another one when the fragment starts again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

    }

    private AlertDialog createDialog(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setTitle(R.string.app_select);

        alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                AutoStartListener listener;

                try {
                    // A target fragment that does not implement AutoStartListener makes the cast
                    // throw, and the button then only closes the dialog.
                    listener = (AutoStartListener) getTargetFragment();
                } catch (ClassCastException e) {
                    return;

                }

                // Cancel reports only the dismissal, with no onAppSelected call.
                listener.onAutoStartDismissed(AutoStartDialogFragment.this);
            }
        });

        // The reset button reports an empty package name, which launchAutoStart treats as having
        // no app to start.
        alertBuilder.setPositiveButton(R.string.app_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoStartListener listener;

                try {
                    listener = (AutoStartListener) getTargetFragment();
                } catch (ClassCastException e) {
                    return;

                }
                listener.onAppSelected("");
                dialog.dismiss();
                listener.onAutoStartDismissed(AutoStartDialogFragment.this);
            }
        });
        // Back presses and outside taps cannot close the dialog, so the user closes it through a
        // button or a row.
        alertBuilder.setCancelable(false);

        // Row clicks go to this fragment's onClick, with the row position passed as which.
        alertBuilder.setAdapter(adapter, this);

        return alertBuilder.create();
    }

    /**
     * The keys must match the infoKey and textKey passed to the adapter in onCreate, "info" and
     * "text", or getView would read nulls.
     */
    private Map<String, Object> createAppRow(ResolveInfo appInfo, String label) {
        Map<String, Object> row = new HashMap<String, Object>();

        row.put("info", appInfo);
        row.put("text", label);

        return row;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AutoStartListener listener;

        try {
            listener = (AutoStartListener) getTargetFragment();
        } catch (ClassCastException e) {
            return;
        }

        // which indexes the adapter rows, which hold no entry for this app and only grow on the
        // main thread, while appList may still be changed by the scan.
        listener.onAppSelected(((ResolveInfo) adapter.rows.get(which).get(adapter.infoKey)).activityInfo.packageName);
        dialog.dismiss();
        listener.onAutoStartDismissed(AutoStartDialogFragment.this);

    }

    /**
     * Does nothing when the preference is absent or empty, or when the stored package has no
     * launch intent, for example after it was uninstalled.
     */
    public static void launchAutoStart(Context context) {
        SharedPreferences preferences;
        String autoStartPackage;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        autoStartPackage = preferences.getString("app_auto_start", "");
        if (!autoStartPackage.equals("")) {
            Intent launchIntent =
                    context.getPackageManager().getLaunchIntentForPackage(autoStartPackage);
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }
    }

    /**
     * Keeps its own list of maps, each holding a ResolveInfo under infoKey and a label under
     * textKey. Icons are not stored; they are loaded from the package manager each time a row is
     * bound.
     */
    private class AppRowAdapter extends BaseAdapter {
        private ArrayList<Map<String, Object>> rows;

        private Context context;
        int layoutId;
        int imageId;
        int labelId;

        private String infoKey;
        private String textKey;
        private PackageManager packageManager;

        /**
         * Holds the row's child views, stored as the row view's tag, so a recycled row skips
         * findViewById.
         */
        private class RowHolder {
            ImageView icon;
            TextView label;
        }

        public AppRowAdapter(Context context, int layoutId, String infoKey,
                             String textKey, int imageId, int labelId) {
            this.layoutId = layoutId;
            this.imageId = imageId;
            this.labelId = labelId;
            this.context = context;

            rows = new ArrayList<Map<String, Object>>();

            this.infoKey = infoKey;
            this.textKey = textKey;
            packageManager = context.getPackageManager();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            RowHolder holder;

            // A null convertView means no recycled row is available, so the layout is inflated and
            // a holder attached; a recycled view reuses the holder saved in its tag.
            if (convertView == null) {
                holder = new RowHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(layoutId, parent, false);

                holder.icon = rowView.findViewById(imageId);
                holder.label = rowView.findViewById(labelId);

                rowView.setTag(holder);

            } else {
                rowView = convertView;
                holder = (RowHolder) convertView.getTag();
            }

            ResolveInfo appInfo = (ResolveInfo) rows.get(position).get(infoKey);

            // loadIcon runs on the main thread each time a row is bound.
            holder.icon.setImageDrawable(appInfo.loadIcon(packageManager));
            holder.label.setText((String) rows.get(position).get(textKey));

            return rowView;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; rows are only appended, so an existing row keeps its id.
            return position;
        }

        /**
         * Callers must call notifyDataSetChanged afterwards, as onProgressUpdate does, before the
         * list shows the new row.
         */
        public void addRow(Map<String, Object> row) {
            rows.add(row);
        }
    }

    /**
     * Each progress value is a pair of ResolveInfo and label, so rows appear one at a time in
     * sorted order while the remaining labels are still loaded on the worker thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Object, Void> {
        private Context context;

        public LoadAppsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Any progress call that does not carry exactly an info and a label is ignored.
            if (values.length == 2) {
                String label = (String) values[1];
                adapter.addRow(createAppRow((ResolveInfo)values[0], label));
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs on a worker thread and queries every activity that answers ACTION_MAIN with
         * CATEGORY_LAUNCHER, the entries a home screen lists.
         */
        protected Void doInBackground(Void...arg0) {
            Intent mainIntent = new Intent();
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            String label;
            int index;
            PackageManager packageManager;

            packageManager = context.getPackageManager();
            appList = packageManager.queryIntentActivities(mainIntent, 0);

            // Labels are compared case-insensitively, so "alpha", "Beta" and "gamma" keep that
            // order; each comparison loads both labels again.
            Collections.sort(appList, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    return lhs.loadLabel(packageManager)
                            .toString()
                            .compareToIgnoreCase(rhs.loadLabel(packageManager).toString());
                }
            });

            // -1 marks that no entry carried this app's label; when several do, none of them is
            // published and only the last matching index is removed from appList.
            index = -1;
            for (int i = 0; i < appList.size(); i++) {
                label = appList.get(i).loadLabel(packageManager).toString();
                if (label.equals(context.getResources().getString(R.string.app_name))) {
                    index = i;
                } else {
                    publishProgress(appList.get(i), label);
                }
            }
            if (index != -1) {
                appList.remove(index);
            }

            return null;
        }
    }

    /**
     * Implemented by the target fragment; onAppSelected receives a package name, or an empty
     * string from the reset button.
     */
    public interface AutoStartListener {
        void onAutoStartDismissed(Fragment dialogFragment);
        void onAppSelected(String packageName);
    }
}
