/*
 * Stand-in for Google Play services Drive (com.google.android.gms, not on Maven Central). The Drive
 * file picker belongs to the Drive app, which is not part of this build: the IntentSender starts
 * whatever activity answers the action "com.google.android.gms.drive.action.OPEN_FILE", with the
 * selection filter described in the String extra "selection_filter" (when there is one). The
 * answer is RESULT_OK with the chosen DriveId in the extra "response_drive_id".
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {

    private static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.action.OPEN_FILE";
    private static final String EXTRA_SELECTION_FILTER = "selection_filter";

    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(ACTION_OPEN_FILE);
        if (options.selectionFilter != null) {
            intent.putExtra(EXTRA_SELECTION_FILTER, options.selectionFilter.toString());
        }
        return Tasks.forResult(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
