/*
 * Builds the settings screen from the settings XML resource, writes a readable summary under each
 * list or value preference, and keeps those summaries current by listening to the shared
 * preferences. onCreate sets the first summaries and registers the change listener, and onDestroy
 * unregisters it, so the two must stay paired. onSharedPreferenceChanged repeats the same per-key
 * summary logic for later edits. Clicks on the info, share, contact and providers entries go to
 * onPreferenceClick, which starts an external or in-app activity. The auto-start entry opens an
 * AutoStartDialogFragment, whose callbacks store the chosen package name and remove the dialog.
 * The activity field, set in onAttach and cleared in onDetach, tells the dialog opener whether the
 * fragment is attached.
 */
package com.zenrotro.speedtrap.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.zenrotro.speedtrap.AlertType;
import com.zenrotro.speedtrap.InfoActivity;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.dialog.AutoStartDialogFragment;
import com.zenrotro.speedtrap.dialog.BarDialogPreference;
import com.zenrotro.speedtrap.dialog.IntValuePreference;
import com.zenrotro.speedtrap.providers.ProvidersList;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, AutoStartDialogFragment.AutoStartListener {
    /**
     * Non-null only between onAttach and onDetach; AppDialogOpener checks it before it touches the
     * fragment manager.
     */
    private Activity activity = null;

    @Override
    public void onAutoStartDismissed(Fragment dialog_fragment) {
        // Called when the auto-start dialog closes. AppDialogOpener added the dialog without a
        // container, so it is removed here in a new transaction on the same manager.
        getFragmentManager().beginTransaction().remove(dialog_fragment).commit();
    }

    @Override
    public void onAppSelected(String packageName) {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Storing the package under app_auto_start triggers onSharedPreferenceChanged, registered
        // in onCreate, which looks up the app label and refreshes the entry's summary.
        preferences.edit().putString("app_auto_start", packageName).apply();
    }

    /**
     * Get the appLabel of a package
     *
     * @param packageName of the app
     * @return appLabel, or null if the package is not found
     */
    private String getAppLabel(String packageName) {
        // Calls getActivity, so it must run only while the fragment is attached; its callers are
        // onCreate and the preference change listener.
        PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo ai;
        String appLabel = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            // A package that is not installed yields null, and both callers then leave the summary
            // as it was.
            return appLabel;
        }
        appLabel = pm.getApplicationLabel(ai).toString();
        return appLabel;
    }


    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Set the formatted summary of the value of an IntValuePreference
     *
     * @param res        a Resource object, needed to read the current layout direction.
     * @param preference the IntValuePreference that we want to change the summary.
     * @param unit       the unit to show.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setSummaryWithUnit(Resources res, IntValuePreference preference, String unit) {
        // In a right-to-left layout the unit goes before the number, so value 80 with unit % gives
        // "% 80" in RTL and "80 %" otherwise. The check for a version above Jelly Bean keeps
        // getLayoutDirection, added in API 17, from being called on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            preference.setSummary(unit + " " + Integer.valueOf(preference.getValue()).toString());
        } else {
            preference.setSummary(Integer.valueOf(preference.getValue()).toString() + " " + unit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carica le settings
        addPreferencesFromResource(R.xml.settings);


        // These lookups work only after the preferences are inflated, and the cast assumes each
        // key exists in the settings XML; only providers is checked for null below.
        ListPreference unit = (ListPreference) findPreference("speed_unit");
        // Any stored value other than kmh is shown as Mph.
        if (unit.getValue().equals("kmh"))
            unit.setSummary("Km/h");
        else
            unit.setSummary("Mph");

        BarDialogPreference bar_speed = (BarDialogPreference) findPreference("bar_speed");
        setSummaryWithUnit(getResources(), bar_speed, "%");

        //sound_pref
        ListPreference avviso = (ListPreference) findPreference("sound_advice");
        // Stored values are numeric strings: 0 is no sound, 1 is voice and 2 is ringtone; any
        // other number falls back to the voice summary.
        switch (Integer.valueOf(avviso.getValue())) {
            case 0:
                avviso.setSummary(getResources().getString(R.string.nosound));
                break;
            case 1:
                avviso.setSummary(getResources().getString(R.string.voice));
                break;
            case 2:
                avviso.setSummary(getResources().getString(R.string.ringtone));
                break;
            default:
                avviso.setSummary(getResources().getString(R.string.voice));
                break;
        }

        ListPreference visual = (ListPreference) findPreference("visual_advice");
        // The stored string is used as an ordinal into AlertType, so the entry values in the XML
        // list must follow the enum's declaration order; for example "1" picks the second
        // constant.
        AlertType value = AlertType.values()[Integer.valueOf(visual.getValue())];
        switch (value) {
            case POPUP:
                visual.setSummary(getResources().getString(R.string.popup));
                break;
            case NOTIFICATION:
                visual.setSummary(getResources().getString(R.string.notification));
                break;
            case NONE:
                visual.setSummary(getResources().getString(R.string.novisual));
                break;
            default:
                visual.setSummary(getResources().getString(R.string.popup));
                break;
        }

        // The auto-start entry gets its own listener instead of this fragment, because
        // onPreferenceClick has no case for this key.
        Preference appDialogOpener = findPreference("app_auto_start");
        appDialogOpener.setOnPreferenceClickListener(new AppDialogOpener());
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // An empty string means no app has been chosen, so the summary from the XML stays in
        // place.
        String packageName = sharedPreferences.getString("app_auto_start", "");
        if (!packageName.equals("")) {
            String appLabel = getAppLabel(packageName);
            // Se non è vuota la presento come risultato
            if (appLabel != null) {
                appDialogOpener.setSummary(appLabel);
            }
        }

        Preference info = findPreference("info_manual");
        info.setOnPreferenceClickListener(this);

        info = findPreference("info_website");
        info.setOnPreferenceClickListener(this);

        info = findPreference("info_plug");
        info.setOnPreferenceClickListener(this);

        info = findPreference("info_lic");
        info.setOnPreferenceClickListener(this);

        info = findPreference("share");
        info.setOnPreferenceClickListener(this);

        info = findPreference("contact");
        info.setOnPreferenceClickListener(this);

        info = findPreference("providers");
        // The providers entry may be missing from the inflated XML, so it is the only entry that
        // is null-checked.
        if (info != null) info.setOnPreferenceClickListener(this);

        ListPreference focus_type = (ListPreference) findPreference("focus_type");
        // "0" selects the transient focus summary, and every other value shows the ducking
        // summary.
        if (focus_type.getValue().equals("0"))
            focus_type.setSummary(getResources().getString(R.string.focus_transient_summary));
        else
            focus_type.setSummary(getResources().getString(R.string.focus_transient_ducking_summary));

        // Paired with the unregister in onDestroy, so no change callbacks reach the fragment after
        // it is destroyed.
        getPreferenceManager().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Each case repeats the summary logic of onCreate for one key, so a change to the wording
        // or to the value mapping has to be made in both places. Keys not listed are ignored.
        ListPreference unit;
        ListPreference avviso;
        switch (key) {
            case "speed_unit":
                unit = (ListPreference) findPreference(key);
                // Reads the changed value from the passed preferences with kmh as the default, so
                // a key that was removed shows as Km/h.
                if (sharedPreferences.getString(key, "kmh").equals("kmh"))
                    unit.setSummary("Km/h");
                else
                    unit.setSummary("Mph");
                break;
            case "bar_speed":
                BarDialogPreference bar_speed = (BarDialogPreference) findPreference("bar_speed");
                setSummaryWithUnit(getResources(), bar_speed, "%");
                break;
            case "sound_advice":
                avviso = (ListPreference) findPreference(key);
                // Reads through the ListPreference rather than the sharedPreferences argument, and
                // uses the same 0/1/2 mapping as onCreate.
                switch (Integer.valueOf(avviso.getValue())) {
                    case 0:
                        avviso.setSummary(getResources().getString(R.string.nosound));
                        break;
                    case 1:
                        avviso.setSummary(getResources().getString(R.string.voice));
                        break;
                    case 2:
                        avviso.setSummary(getResources().getString(R.string.ringtone));
                        break;
                    default:
                        avviso.setSummary(getResources().getString(R.string.voice));
                        break;
                }
                break;
            case "visual_advice":
                avviso = (ListPreference) findPreference(key);
                // Same ordinal lookup into AlertType as in onCreate.
                AlertType value = AlertType.values()[Integer.valueOf(avviso.getValue())];
                switch (value) {
                    case POPUP:
                        avviso.setSummary(getResources().getString(R.string.popup));
                        break;
                    case NOTIFICATION:
                        avviso.setSummary(getResources().getString(R.string.notification));
                        break;
                    case NONE:
                        avviso.setSummary(getResources().getString(R.string.novisual));
                        break;
                    default:
                        avviso.setSummary(getResources().getString(R.string.popup));
                        break;
                }
                break;
            case "focus_type":
                avviso = (ListPreference) findPreference(key);
                if (avviso.getValue().equals("0"))
                    avviso.setSummary(getResources().getString(R.string.focus_transient_summary));
                else
                    avviso.setSummary(getResources().getString(R.string.focus_transient_ducking_summary));
                break;
            case "app_auto_start":
                Preference appDialogOpener = findPreference(key);
                SharedPreferences sharedPreferences2 = getPreferenceManager().getSharedPreferences();
                // Reads the stored package name again from the fragment's own preference manager.
                String packageName = sharedPreferences2.getString("app_auto_start", "");
                if (!packageName.equals("")) {
                    String appLabel = getAppLabel(packageName);
                    if (appLabel != null) {
                        appDialogOpener.setSummary(appLabel);
                    }
                } else {
                    // An empty value clears the summary, while an unknown package, which has a
                    // null label, keeps the previous summary.
                    appDialogOpener.setSummary("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each handled case sets this to true before its break; unknown keys leave it false.
        boolean result = false;
        switch (preference.getKey()) {
            case "info_manual":
                // Opens the manual through an online document viewer. The lang string resource
                // chooses between the Italian and the English file.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                // il documento è in formato pdf
                //controllo che intent si vuole usare
                if (getResources().getString(R.string.lang).equals("ita")) {
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=http://manuals.example/ManualeIta.pdf"), "text/html");
                } else {
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=http://manuals.example/ManualeEn.pdf"), "text/html");
                }

                // NO_HISTORY keeps the launched screen off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                PackageManager packageManager = getActivity().getPackageManager();
                // Checking for handlers first keeps startActivity from throwing
                // ActivityNotFoundException when nothing can open the link; when the list is empty
                // a toast is shown instead.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    // No application can handle this request. Please install a webbrowser or check your URL
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                // The click counts as handled even when only the toast was shown.
                result = true;
                break;

            case "info_website":

                // Same check-then-launch pattern as the manual, here for the website link.
                intent = new Intent(android.content.Intent.ACTION_VIEW);

                //vado al sito
                intent.setData(Uri.parse("http://manuals.example/"));

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                packageManager = getActivity().getPackageManager();
                list = packageManager.queryIntentActivities(intent, 0);

                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    // No application can handle this request. Please install a webbrowser or check your URL
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                result = true;
                break;

            case "info_plug":

                // The market scheme resolves only when a store app is installed; without one, the
                // toast below is shown.
                intent = new Intent(android.content.Intent.ACTION_VIEW);

                //play store
                intent.setData(Uri.parse("market://search?q=SpeedTrap Example Developer"));

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                packageManager = getActivity().getPackageManager();
                list = packageManager.queryIntentActivities(intent, 0);

                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    // No application can handle this request. Please install a webbrowser or check your URL
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }

                result = true;
                break;

            case "info_lic":
                // An explicit intent to an in-app activity, so no handler query is needed.
                Intent i = new Intent(getActivity(), InfoActivity.class);
                startActivity(i);
                result = true;
                break;
            case "share":
                //Prepare the Intent
                Intent in = new Intent(Intent.ACTION_SEND);
                in.setType("text/plain");

                // Create a text to share
                String sTitle = getActivity().getResources().getString(R.string.share_pref_title);
                // The subject joins the share title and the app name with a space, and the body is
                // the store page link.
                in.putExtra(Intent.EXTRA_SUBJECT, sTitle + " " + getActivity().getResources().getString(R.string.app_name));
                in.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.speedtrap");

                in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                //Start the chooser Activity
                try {
                    // Here the chooser is started directly, and a missing handler is caught as
                    // ActivityNotFoundException instead of being queried beforehand.
                    startActivity(Intent.createChooser(in, sTitle));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
            case "contact":
                // Intent to SendTo Intent
                Intent sendto = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts(
                                "mailto", "help@support.example", null));
                // Only the subject is filled in; the mailto URI carries the recipient.
                sendto.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));

                sendto.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                try {
                    startActivity(Intent.createChooser(sendto, getActivity().getResources().getString(R.string.send_with)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
            case "providers":
                // Intent to providers list Activity; the click is reported as not handled
                Intent console = new Intent(getActivity(), ProvidersList.class);
                startActivity(console);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * A separate click listener for the auto-start entry that opens the auto-start dialog instead
     * of acting directly.
     */
    private class AppDialogOpener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns false while the fragment is detached, so no dialog is shown and the click is
            // left unhandled.
            boolean clickHandled = false;
            // Se posso apro il dialog
            if (activity != null) {
                Fragment dialogFragment = new AutoStartDialogFragment();
                // This fragment, which implements the dialog's AutoStartListener callbacks, is set
                // as the dialog's target, and the dialog is added without a view under the tag
                // appdialog.
                dialogFragment.setTargetFragment(SettingsFragment.this, 0);
                getFragmentManager().beginTransaction().add(dialogFragment, "appdialog").commit();
                clickHandled = true;
            }
            return clickHandled;
        }
    }
}
