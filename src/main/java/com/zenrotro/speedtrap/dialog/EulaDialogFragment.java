/*
 * Shows a non-cancelable license dialog whose text is read from the eula.txt asset by a background
 * task, and records acceptance in the "eula" shared preferences. The accept button starts disabled
 * unless the scroll view is already at its end when shown, and onScrolledToEnd enables it once the
 * user reaches the bottom. Accepting saves the flag with version 1, removes the fragment and calls
 * the activity's onEulaAccepted. Declining, or a failed read, removes the fragment and finishes
 * the activity. The text may arrive before or after the dialog is built, so both createDialog and
 * the task copy it into the current text view.
 */
package com.zenrotro.speedtrap.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.view.ScrollableView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("deprecation")
public class EulaDialogFragment extends Fragment implements ScrollableView.ScrollListener {
    /**
     * Created in onStart and set to null in onStop or when the fragment removes itself.
     */
    private AlertDialog dialog;
    /**
     * Held so the scroll callback can enable it; it is set only when the view was not already at
     * its end on show.
     */
    private Button acceptButton;

    /**
     * Keeps the loaded text across dialog rebuilds; null until the task finishes.
     */
    private String eulaText = null;
    private TextView eulaTextView = null;

    public interface EulaAcceptedListener {
        void onEulaAccepted();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Retaining the instance keeps the loaded text and the running load task across activity
        // recreation.
        setRetainInstance(true);

        new LoadEulaTask(getActivity().getApplicationContext()).execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = createDialog();

        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
    }

    private AlertDialog createDialog() {
        View eulaLayoutView;
        final ScrollableView scrollView;
        AlertDialog.Builder dialogBuilder;

        // A fresh layout is inflated for each dialog, so eulaTextView is replaced and must be
        // refilled from eulaText below.
        eulaLayoutView = View.inflate(getActivity(), R.layout.eula_layout, null);

        scrollView = (ScrollableView) eulaLayoutView.findViewById(R.id.eulaScrollableView);
        scrollView.setListener(this);
        eulaTextView = (TextView) eulaLayoutView.findViewById(R.id.eulaTextView);

        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setNegativeButton(R.string.dont_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDecline();
            }
        });
        dialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptEula();
            }
        });
        dialogBuilder.setTitle("EULA v1");

        dialogBuilder.setView(eulaLayoutView);
        dialogBuilder.setCancelable(false);

        // Text loaded before this dialog existed is applied here; text that arrives later is
        // applied by the task.
        if (eulaText != null) {
            eulaTextView.setText(eulaText);
        }

        dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                // Checking on show, after layout, leaves the button enabled for a text short
                // enough to need no scrolling.
                if (!scrollView.isScrolledToEnd()) {
                    acceptButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    if (acceptButton != null) {
                        acceptButton.setEnabled(false);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Removing the fragment as well as the dialog keeps onStart from showing it again; reached
     * from accept, decline and a failed load.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        FragmentTransaction transaction;

        transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    private void acceptEula() {
        saveAcceptance();
        dismissDialog();
        ((EulaAcceptedListener) getActivity()).onEulaAccepted();
    }

    /**
     * Acceptance counts only when the flag is true and the stored version equals 1; a missing
     * version defaults to 1.
     */
    public static boolean isEulaAccepted(Context context) {
        int version;
        boolean accepted;
        SharedPreferences preferences;

        preferences = context.getSharedPreferences("eula", Context.MODE_PRIVATE);

        accepted = preferences.getBoolean("eula.accepted", false);
        version = preferences.getInt("eula.version", 1);

        return accepted && (version == 1);
    }

    public void saveAcceptance() {
        SharedPreferences.Editor editor;

        editor = getActivity().getSharedPreferences("eula", Context.MODE_PRIVATE).edit();
        editor.putBoolean("eula.accepted", true);
        editor.putInt("eula.version", 1);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values for isEulaAccepted.
        editor.apply();
    }

    protected void onDecline() {
        dismissDialog();

        getActivity().finish();
    }

    private class LoadEulaTask extends AsyncTask<Void, Void, String> {
        private Context context;

        public LoadEulaTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(String eulaText) {
            showEulaText(eulaText);
        }

        protected void showEulaText(String eulaText) {
            // A null result means the asset could not be opened or read, and is handled as a
            // decline.
            if (eulaText == null) {
                onDecline();
            } else {
                EulaDialogFragment.this.eulaText = eulaText;
                // When no dialog has been built yet, the text is kept in eulaText and set by
                // createDialog.
                if (EulaDialogFragment.this.eulaTextView != null) {
                    EulaDialogFragment.this.eulaTextView.setText(EulaDialogFragment.this.eulaText);
                }
            }
        }

        /**
         * Reads the asset line by line and appends a newline after each line, so "a\nb" comes back
         * as "a\nb\n".
         */
        protected String doInBackground(Void... v) {
            String line;
            StringBuilder sb;

            InputStreamReader isr;
            BufferedReader br;

            sb = new StringBuilder();

            try {
                isr = new InputStreamReader(context.getAssets().open("eula.txt"));

                try {
                    br = new BufferedReader(isr);
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                    } finally {
                        br.close();
                    }

                } finally {
                    isr.close();
                }
            } catch (IOException exc) {
                return null;
            }

            return sb.toString();

        }
    }

    @Override
    public void onScrolledToEnd(ScrollableView view) {
        // Null when the button was left enabled because no scrolling was needed.
        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }

    }
}
