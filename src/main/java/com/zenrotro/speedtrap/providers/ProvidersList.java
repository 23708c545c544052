/*
 * Puts every installed application whose package name starts with the provider prefix into a list
 * shown through an ArrayAdapter; tapping a row asks the package manager for that package's launch
 * intent and starts it. The PackageManager fetched in onCreate is shared by the click handler and
 * by the adapter, which loads each row's icon and label from it.
 */
package com.zenrotro.speedtrap.providers;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.speedtrap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed data-provider apps (packages under com.zenrotro.provider, the senders of
 * com.zenrotro.provider.UPDATE); a tap opens the app.
 */
public class ProvidersList extends ListActivity {
    private static final String PROVIDER_PACKAGE = "com.zenrotro.provider";

    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageManager = getPackageManager();

        List<ApplicationInfo> providers = new ArrayList<ApplicationInfo>();
        // Flag 0 asks for no extra metadata; the test below is a plain string prefix, so any
        // package whose name begins with these characters is listed.
        for (ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
            if (appInfo.packageName.startsWith(PROVIDER_PACKAGE)) {
                providers.add(appInfo);
            }
        }

        // With no matching package the list is simply empty.
        setListAdapter(new ProviderAdapter(this, providers));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds the ApplicationInfo objects themselves, so the clicked position maps
        // straight to its package.
        ApplicationInfo appInfo = (ApplicationInfo) getListAdapter().getItem(position);

        // A provider without a launcher activity is left alone.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    /**
     * One app_row_layout row per provider: its icon and its label.
     */
    private class ProviderAdapter extends ArrayAdapter<ApplicationInfo> {
        private LayoutInflater inflater;

        public ProviderAdapter(Context context, List<ApplicationInfo> providers) {
            super(context, R.layout.app_row_layout, providers);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused as is; only its icon and label are overwritten below.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.app_row_layout, parent, false);
            }

            ApplicationInfo appInfo = getItem(position);

            ((ImageView) rowView.findViewById(R.id.app_rowimage)).setImageDrawable(appInfo.loadIcon(packageManager));
            ((TextView) rowView.findViewById(R.id.app_rowlabel)).setText(appInfo.loadLabel(packageManager));

            return rowView;
        }
    }
}
