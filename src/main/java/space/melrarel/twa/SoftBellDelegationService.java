/*
 * Intercepts notifications that the trusted web activity delegates to the app and reposts them on
 * one high-importance channel with a bundled soft bell sound and the app's status icon. On each
 * post it creates that channel if it is missing, deletes other channels whose id ends in
 * "_channel_id", then rebuilds the notification for that channel. If notifications are unavailable
 * or disabled, or any runtime error occurs, it hands the notification back to the library's
 * default handling.
 */
package space.melrarel.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.DelegationService;

public class SoftBellDelegationService extends DelegationService {
    /**
     * Android fixes a channel's sound once the channel is created, so a different sound needs a
     * new id here.
     */
    private static final String CHANNEL_ID = "melrarel_soft_bell_v1";

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformID, Notification notification, String channelName) {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // With no manager or notifications turned off, the library's own handling decides what
            // happens.
            if (manager == null || !manager.areNotificationsEnabled()) {
                return super.onNotifyNotificationWithChannel(platformTag, platformID, notification, channelName);
            }

            // The channel is built only on the first post; later calls reuse it unchanged.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Messages and alerts", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("New messages, tasks, visits and reminders.");
                channel.setSound(
                    Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.soft_bell),
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                );
                channel.enableVibration(true);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);
            }
            // Remove other channels ending in "_channel_id" so only the soft bell channel remains.
            for (NotificationChannel oldChannel : manager.getNotificationChannels()) {
                if (!CHANNEL_ID.equals(oldChannel.getId()) && oldChannel.getId().endsWith("_channel_id")) {
                    manager.deleteNotificationChannel(oldChannel.getId());
                }
            }

            Notification displayed;
            try {
                // Recovering the builder keeps the original content, intents and actions,
                // replacing only the channel and small icon.
                displayed = Notification.Builder.recoverBuilder(this, notification)
                    .setChannelId(CHANNEL_ID)
                    .setSmallIcon(statusIcon())
                    .build();
            } catch (RuntimeException e) {
                // Rebuild a simple notification if the original builder cannot be recovered.
                displayed = plain(notification);
            }
            // Reusing the platform tag and id lets later updates or cancels from the web app reach
            // this same notification.
            manager.notify(platformTag, platformID, displayed);
            // Returning true here means the base class posts nothing itself.
            return true;
        } catch (RuntimeException e) {
            return super.onNotifyNotificationWithChannel(platformTag, platformID, notification, channelName);
        }
    }

    private Icon statusIcon() {
        return Icon.createWithResource(this, R.drawable.ic_stat_dot);
    }

    private Notification plain(Notification notification) {
        // Missing extras are read as an empty bundle, so title and text become null instead of
        // throwing.
        Bundle extras = notification.extras != null ? notification.extras : new Bundle();
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        // Tap and dismiss intents and the original timestamp carry over, and auto-cancel removes
        // the notification when tapped.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(statusIcon())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(notification.contentIntent)
            .setDeleteIntent(notification.deleteIntent)
            .setWhen(notification.when)
            .setShowWhen(true)
            .setAutoCancel(true);
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                builder.addAction(action);
            }
        }
        return builder.build();
    }
}
