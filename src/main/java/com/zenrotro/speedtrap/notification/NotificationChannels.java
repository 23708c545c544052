/*
 * Describes each notification channel as a ChannelSpec constant holding its id, string resource
 * ids, importance, badge flag and optional light color and vibration pattern, and createChannel
 * turns a spec into a registered channel. Registration runs only on Android O and later, and only
 * when no channel with that id exists, so an existing channel keeps its settings even if the spec
 * changes.
 */
package com.zenrotro.speedtrap.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zenrotro.speedtrap.R;

public class NotificationChannels {
    public enum ChannelSpec {
        /**
         * PERM_CHANNEL, UPDATE_CHANNEL and ONGOING use the short constructor, so they get no light
         * and no vibration pattern; ALERT_CHANNEL sets a blue light but passes a null pattern, so
         * it gets no custom vibration.
         */
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true),
        ALERT_CHANNEL("alert_channel", R.string.alert_channel, R.string.alert_channel_desc, NotificationManager.IMPORTANCE_HIGH, true, Color.BLUE, null),
        UPDATE_CHANNEL("update_channel", R.string.update_channel, R.string.update_channel_desc, NotificationManager.IMPORTANCE_LOW, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN, false);

        private String channelId;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        private long[] vibrationPattern;
        private int lightColor;

        /**
         * Color.TRANSPARENT marks no light, and createChannel checks for it before enabling
         * lights.
         */
        ChannelSpec(String id, int nameRes, int descRes, int importance, boolean showBadge){
            this.channelId = id;
            this.nameRes = nameRes;
            this.descriptionRes = descRes;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = Color.TRANSPARENT;
            this.vibrationPattern = null;
        }

        ChannelSpec(String id, int nameRes, int descRes, int importance, boolean showBadge, int lightColor, long[] vibrationPattern){
            this.channelId = id;
            this.nameRes = nameRes;
            this.descriptionRes = descRes;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = lightColor;
            this.vibrationPattern = vibrationPattern;
        }

        public String getChannelId(){
            return this.channelId;
        }

        /**
         * Names and descriptions are resolved through the given Context at call time rather than
         * stored in the enum, so they follow that Context's resources.
         */
        public String getName(Context context){
            return context.getString(this.nameRes);
        }

        public String getDescription(Context context){
            return context.getString(this.descriptionRes);
        }

        public int getImportance(){
            return this.importance;
        }

        public boolean isShowBadge() {
            return this.showBadge;
        }

        /**
         * Returns the stored array itself; null means no custom vibration.
         */
        public long[] getVibrationPattern(){
            return this.vibrationPattern;
        }

        public int getLightColor(){
            return this.lightColor;
        }
    }

    public static void createChannel(Context context, ChannelSpec spec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Looking up the id first makes a repeat call a no-op, so later edits to a spec never
            // reach a channel that already exists.
            NotificationChannel channel = notificationManager.getNotificationChannel(spec.getChannelId());
            if (channel == null) {
                channel = new NotificationChannel(spec.getChannelId(),
                        spec.getName(context),
                        spec.getImportance());
                channel.setDescription(spec.getDescription(context));
                channel.setShowBadge(spec.isShowBadge());
                long[] vibrationPattern = spec.getVibrationPattern();
                // Vibration is turned on only when a pattern is given; otherwise the channel's
                // vibration setting is left untouched.
                if (vibrationPattern != null){
                    channel.setVibrationPattern(vibrationPattern);
                    channel.enableVibration(true);
                }
                if (spec.getLightColor() != Color.TRANSPARENT){
                    channel.enableLights(true);
                    channel.setLightColor(spec.getLightColor());
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
