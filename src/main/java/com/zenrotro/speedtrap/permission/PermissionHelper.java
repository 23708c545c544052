/*
 * Checks and requests Android runtime permissions for one activity, and can post a notification
 * linking to the app's settings when a permission is missing. On versions before Marshmallow all
 * checks report success, since the runtime permission calls exist only from that version on.
 * requestMissingPermissions either asks directly or first shows PermissionRationaleDialog, which
 * calls back into requestPermissions once the user presses OK. Results of a request reach the
 * activity's own permission callback with the given request code.
 */
package com.zenrotro.speedtrap.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.notification.NotificationChannels;

import java.util.ArrayList;
import java.util.Map;

/**
 * Checks and requests runtime permissions for an activity.
 */

@TargetApi(Build.VERSION_CODES.M)
public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts the list to an array for the framework call; the outcome is delivered to the
     * activity, not returned here.
     */
    public void requestPermissions(ArrayList<String> missingPermissions, int requestCode) {
        activity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
    }

    /**
     * True only if every listed permission is granted; an empty array gives true.
     */
    public boolean hasPermissions(String[] permissions) {

        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) hasPermission = false;
            }
        }

        return hasPermission;

    }

    public boolean shouldShowRationale(String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return activity.shouldShowRequestPermissionRationale(permission);

        }

        return false;
    }

    /**
     * The map goes from permission name to the string resource of its explanation, where 0 means
     * no explanation. Returns true only when nothing is missing; false means a request or
     * rationale dialog has been started.
     */
    public boolean requestMissingPermissions(Map<String, Integer> permissions, int requestCode) {

        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> missingPermissions = new ArrayList<>();
            ArrayList<Integer> rationaleTextIds = new ArrayList<>();

            for (String perm : permissions.keySet()) {
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(perm);
                    //Check if we have already denied the permission, and if so, add message to string
                    if (activity.shouldShowRequestPermissionRationale(perm) && permissions.get(perm) != 0)
                        rationaleTextIds.add(permissions.get(perm));
                    hasPermission = false;
                }
            }

            //Show rationale dialog
            if (!hasPermission) {
                // If at least one explanation was collected, the dialog shows them and requests
                // all missing permissions on OK; otherwise the request is made at once.
                if (rationaleTextIds.size() > 0) {
                    PermissionRationaleDialog.newInstance(rationaleTextIds, missingPermissions, requestCode).show(activity.getFragmentManager(), "PermissionDialog");
                } else {
                    requestPermissions(missingPermissions, requestCode);
                }
            }

        }

        return hasPermission;

    }

    /**
     * Posts a notification and returns false if any permission is missing. messageId is the string
     * resource of its text.
     */
    public static boolean showPermissionNotification(Context context, String[] permissions, int messageId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean hasPermission = true;
            // Stops at the first missing permission, since one is enough to post the notification.
            for (String perm : permissions) {
                if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }

            if (!hasPermission) {
                //show notification
                NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Tapping the notification opens the system's app-details screen for this package,
                // where permissions can be granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                // The channel must exist before posting for the notification to appear on Android
                // O and later.
                NotificationChannels.createChannel(context, NotificationChannels.ChannelSpec.PERM_CHANNEL);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, NotificationChannels.ChannelSpec.PERM_CHANNEL.getChannelId())
                                .setAutoCancel(true)
                                .setColor(Color.RED)
                                .setSmallIcon(R.drawable.ic_stat_notify)
                                .setContentTitle(context.getString(R.string.permission_error))
                                .setTicker(context.getString(messageId))
                                .setContentIntent(pendingIntent)
                                .setContentText(context.getString(messageId));

                // A fixed id is used, so a second call replaces the earlier notification rather
                // than adding another.
                notManager.notify(8000, mBuilder.build());

                return false;

            }

            return true;
        }

        return true;

    }



}
