package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * Posts local notifications and keeps this app's notification channels in line with the
 * "notification_channels" definitions in the application settings. Instances only carry a context
 * for the channel helpers; callers use the static methods.
 */
public class bfgNotification {
    private static final String TAG = bfgNotification.class.getSimpleName();
    private Context mContext;
    /**
     * Set after the first full pass of buildNotificationChannelsInternal. Later calls to
     * buildNotificationChannels then do nothing until the process restarts.
     */
    private static boolean sNotificationChannelsHaveBeenDefined; // only run once so we don't keep looking them up and patching them in.

    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";

    // Keys for the notification channel definitions in the application settings.
    private static final String CHANNELDEF_ID = "id";
    private static final String CHANNELDEF_NAME = "name";
    private static final String CHANNELDEF_DESCRIPTION = "description";
    private static final String CHANNELDEF_IMPORTANCE = "importance";
    private static final String CHANNELDEF_LIGHT_COLOR = "lightColor";
    private static final String CHANNELDEF_SOUND = "sound";
    private static final String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    private static final String CHANNELDEF_VIBRATION = "vibration";
    private static final String CHANNELDEF_SHOW_BADGE = "showBadge";

    // Extra image resource that a game can define to provide a custom background. If not found the default notification layout is used.
    public static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";
    private static final String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";

    /**
     * Use to display the notification
     * @param context -- context from which you're calling method.
     * @param requestCode -- NotificationID. In Android calling show twice with same ID will update an existing notification instead
     *  of creating a new one.
     * @param notificationTitle -- text displayed as the title of the notification
     * @param notificationText -- text displayed on first line below the title (more lines follow)
     * @param smallIcon -- resource ID of the small icon to display (normally in you project's
     *  apk R class as R.drawable.icon)
     * @param largeIcon -- optional bitmap to display as the large-icon in notification.
     * @param soundUri -- optional Uri of a sound to play for this notification.
     * @param groupKey -- optional group tag used when notifying for sets of notifications.
     * @param channelKey -- string used to find a notification channel defined via the application settings. Only used
     *  when running apps on API level 26+.
     * @param pendingIntent -- optional pending intent to run when the notification is clicked on
     * @param autoCancelNotification -- set to true if the notification should go away when the user touches/clicks it.
     */
    public static void submitNotification(@NonNull Context context, int requestCode, @NonNull String notificationTitle,
                                          @NonNull String notificationText, int smallIcon, @Nullable Bitmap largeIcon,
                                          @Nullable Uri soundUri, @Nullable String groupKey, @Nullable String channelKey,
                                          @Nullable PendingIntent pendingIntent, boolean autoCancelNotification) {
        bfgNotification notifier = new bfgNotification(context);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        // A null key falls back to the "general" channel. getNotificationChannelDefinitions always
        // adds that channel to the definitions, so it exists once the channels have been built.
        if (channelKey == null) channelKey = notifier.DEFAULT_NOTIFICATION_CHANNEL_NAME;

        // Before API 26 the builder takes no channel id. From API 26 on, a notification posted to
        // a channel that is not registered is not shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            builder = new NotificationCompat.Builder(context);
        } else {
            // Notification Channels were introduced in API Level 26. When running apps on
            // that api level or higher we need them and we need to put the notifications on
            // the correct channel (according to currently registered channels)
            String notificationChannelName = notifier.findNotificationChannel(channelKey);
            builder = new NotificationCompat.Builder(context, notificationChannelName);
        }

        NotificationCompat.Builder mBuilder = builder.setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setAutoCancel(autoCancelNotification);

        if (largeIcon != null)
            mBuilder.setLargeIcon(largeIcon);

        // On API 26+ a sound passed here is ignored. A sound only plays if the channel was defined
        // with one.
        if (soundUri != null) {
            // For older API version use the "sound" item.
            // In Android API 26 and above the sound gets set through the notification channel itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                mBuilder.setSound(soundUri);
            }
        }

        // An empty group key is treated the same as null, so no group is set.
        if (!TextUtils.isEmpty(groupKey))
            mBuilder.setGroup(groupKey);

        // getIdentifier returns 0 when the drawable is missing. Only a positive id turns on the
        // custom collapsed and expanded layouts.
        int customNotificationBackground = fetchCustomNotificationBackgroundId(context);
        if (customNotificationBackground > 0) {
            mBuilder.setCustomContentView(createCustomNotificationView(context, R.layout.layout_notification_collapsed, largeIcon, smallIcon, customNotificationBackground, notificationTitle, notificationText))
                    .setCustomBigContentView(createCustomNotificationView(context, R.layout.layout_notification_expanded, largeIcon, smallIcon, customNotificationBackground, notificationTitle, notificationText));
        } else {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        // Posting again with the same requestCode replaces the earlier notification instead of
        // adding a second one.
        notificationMgr.notify(requestCode, mBuilder.build());
    }

    /**
     * Use to (re)configure/patch notification channels at runtime from the notification channel
     * definitions in the application settings.
     * @param context -- application/activity/service context.
     */
    public static void buildNotificationChannels(@NonNull Context context) {
        // This is skipped below API 26, where channels do not exist. It is also skipped after a
        // successful build, so channel edits in the settings take effect only on the next process
        // start.
        if (!sNotificationChannelsHaveBeenDefined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            bfgNotification notifications = new bfgNotification(context);
            notifications.buildNotificationChannelsInternal();
        }
    }

    private bfgNotification(Context context) {
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal() {
        NotificationManager notificationMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Get the list of notification channels defined via the app-settings.
        Vector<Hashtable<String,String>> definedChannels = getNotificationChannelDefinitions();

        // Get the current list of channels and start manipulating them.
        List<NotificationChannel> storedChannels = notificationMgr.getNotificationChannels();
        // Delete the stored channels that don't appear in the definitions. This cleans up channels that have
        // been previously included in the application settings but have been removed at some later point.
        storedChannels = deleteObsoleteNotificationChannels(definedChannels, storedChannels, notificationMgr);
        // Remove the ones we don't need to create/patch if they are already there.
        definedChannels = removeExistingChannelsFromList(definedChannels, storedChannels);

        if (definedChannels.size() > 0) { // there are channels to patch in.
            ArrayList<NotificationChannel> patchChannels = new ArrayList<>();
            for (Hashtable<String, String> entry: definedChannels) {

                // pull out and validate important items:
                String channelId = entry.get(CHANNELDEF_ID);
                // Ids are lower-cased before creating the channel, so "General" and "general" map
                // to one channel. findNotificationChannel lower-cases the same way.
                channelId = standardizeChannelId(channelId);
                String channelName = entry.get(CHANNELDEF_NAME);
                // An entry with no id or no name is skipped. Its channel is never created, so
                // notifications for that key go to "general".
                if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName)) {
                    continue; // just skip those
                }
                // A missing or non-numeric importance becomes IMPORTANCE_DEFAULT.
                int importance = bfgTextUtils.parseInt(entry.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);

                // At this point we have enough to define the channel itself. Create the channel
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

                String description = entry.get(CHANNELDEF_DESCRIPTION);
                if (description != null)
                    channel.setDescription(description);

                // only set the lockscreen visibility when a valid value is defined
                int lockScreenVisibility = bfgTextUtils.parseInt(entry.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                if (lockScreenVisibility == Notification.VISIBILITY_PRIVATE
                        || lockScreenVisibility == Notification.VISIBILITY_PUBLIC
                        || lockScreenVisibility == Notification.VISIBILITY_SECRET )
                    channel.setLockscreenVisibility(lockScreenVisibility);

                String soundResourceName = entry.get(CHANNELDEF_SOUND);
                if (!TextUtils.isEmpty(soundResourceName)) {
                    try {
                        Uri soundUri = soundResourceName.equalsIgnoreCase("r.default") ?
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
                                Uri.parse(String.format("%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName(), soundResourceName));
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();
                        channel.setSound(soundUri, audioAttributes);
                    } catch (Exception patchException) {
                        bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", soundResourceName, channelId));
                    }
                }

                // The colour is parsed from hex, with 0 when missing or invalid. So 0 cannot turn
                // lights on, and a colour of 0 means lights are left off.
                int lightColor = bfgTextUtils.hexToInt(entry.get(CHANNELDEF_LIGHT_COLOR), 0);
                if (lightColor != 0) {
                    channel.setLightColor(lightColor);
                    channel.enableLights(true);
                }

                // A missing or non-"true" value leaves the channel's vibration at its default; it
                // is never switched off here.
                boolean vibrates = Boolean.parseBoolean(entry.get(CHANNELDEF_VIBRATION));
                if (vibrates) {
                    channel.enableVibration(vibrates);
                }

                // showBadge is applied only when the key is present, so "false" turns badges off
                // but a missing key keeps the system default.
                if (entry.containsKey(CHANNELDEF_SHOW_BADGE))
                    channel.setShowBadge(Boolean.parseBoolean(entry.get(CHANNELDEF_SHOW_BADGE)));

                patchChannels.add(channel);
            } // for each defined entry

            // All new channels are registered in one call. An empty list can reach this point if
            // every entry was skipped.
            notificationMgr.createNotificationChannels(patchChannels);

        } // if there are channels to patch in

        // This is set even when nothing was created, so the work runs at most once per process.
        sNotificationChannelsHaveBeenDefined = true;
    }

    /**
     * Returns the notification channel name for a notification channel that can be used for running notifications.
     * @param channelToFind -- notification channel name to find
     * @return -- The id of the registered channel matching channelToFind if it is found, the default notification channel name otherwise.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String channelToFind){
        // This is returned unchanged below API 26 and when no registered channel matches.
        String resultChannel = DEFAULT_NOTIFICATION_CHANNEL_NAME;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> currentChannels = notificationMgr.getNotificationChannels();
            // The match ignores case, and the id returned is the registered one, so the builder
            // gets the exact stored id.
            channelToFind = standardizeChannelId(channelToFind);
            for(NotificationChannel channel : currentChannels) {
                if(channel.getId().equalsIgnoreCase(channelToFind)) {
                    resultChannel = channel.getId();
                    break;
                }
            }
        }

        return resultChannel;
    }

    private Vector<Hashtable<String,String>> getNotificationChannelDefinitions() {
        // The setting is expected to be a Vector of string tables, each holding the CHANNELDEF_*
        // keys. When it is missing, the list holds only the default channel.
        Vector<Hashtable<String,String>> definedChannels = (Vector<Hashtable<String,String>>) bfgSettings.get("notification_channels");

        if (definedChannels == null) {
            bfgLog.w(TAG, "No notification channels found in settings");
            definedChannels = new Vector<>();
        }

        // make sure a default notification channel is in the list:
        boolean generalChannelDefined = false;
        for (Hashtable<String,String> channelDef : definedChannels) {
            String channelId = channelDef.get(CHANNELDEF_ID);
            // Every definition must have an "id". An entry without one throws a
            // NullPointerException here.
            if (channelId.equalsIgnoreCase(DEFAULT_NOTIFICATION_CHANNEL_NAME)) {
                generalChannelDefined = true;
                break;
            }
        }

        if (!generalChannelDefined) {
            Hashtable<String, String> defaultChannel = new Hashtable<>();
            defaultChannel.put(CHANNELDEF_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
            // The default channel gets a localized name and IMPORTANCE_DEFAULT, with no sound,
            // lights or visibility set.
            defaultChannel.put(CHANNELDEF_NAME, bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            defaultChannel.put(CHANNELDEF_IMPORTANCE, Integer.toString(NotificationManager.IMPORTANCE_DEFAULT));
            definedChannels.add(defaultChannel);
        }

        // localize the channel definition values if they are localizable:
        for(Hashtable<String,String> channelDef : definedChannels) {
            for(Map.Entry<String,String> field : channelDef.entrySet()) {
                // Values written as "R.string.key" (or "R.strings.key") are replaced by the
                // localized string for "key", or "" if it is not found. A name that becomes ""
                // causes the channel to be skipped later.
                if (field.getValue().startsWith("R.string.")) {
                    String keyValue = field.getValue().substring("R.string.".length());
                    String translated = bfgTextUtils.getLocalizedString(mContext, keyValue, "");
                    field.setValue(translated);
                }
                if (field.getValue().startsWith("R.strings.")) {
                    String keyValue = field.getValue().substring("R.strings.".length());
                    String translated = bfgTextUtils.getLocalizedString(mContext, keyValue, "");
                    field.setValue(translated);
                }
            }
        }
        return definedChannels;
    }

    /**
     * Lower-cases with the default locale. A null id throws.
     */
    private String standardizeChannelId(String channelId) {
        channelId = channelId.toLowerCase();
        return channelId;
    }

    /**
     * Deletes old channels. Just by virtue of not being in the channels definitions, the
     * channels will be deleted.
     * @return the stored channels that remain
     */
    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String,String>> definedChannels, List<NotificationChannel> storedChannels, NotificationManager notificationMgr) {
        // The iterator's remove keeps the returned list in step with the deletions. Deleting a
        // channel also removes it from the system settings for this app.
        ListIterator<NotificationChannel> stored = storedChannels.listIterator();

        // for each currently stored channel and for
        // each channel defined in the settings
        while (stored.hasNext()) {
            boolean deleteChannel = true;
            NotificationChannel savedChannel = stored.next();
            String savedId = savedChannel.getId();
            for (Hashtable<String, String> entry : definedChannels) {
                String definedId;
                // Definitions without an id cannot protect any stored channel.
                if (entry.containsKey(CHANNELDEF_ID)) {
                    definedId = entry.get(CHANNELDEF_ID);
                    definedId = standardizeChannelId(definedId);
                    if (definedId.equalsIgnoreCase(savedId)) {
                        deleteChannel = false;
                        break;
                    }
                }
            }
            if (deleteChannel) {
                notificationMgr.deleteNotificationChannel(savedId);
                stored.remove();
            }
        }
        return storedChannels;
    }

    /**
     * Remove the items that are already in the list
     * @return the defined channels that are not yet stored on the device
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String,String>> removeExistingChannelsFromList(Vector<Hashtable<String,String>> definedChannels, List<NotificationChannel> storedChannels) {
        // Definitions are removed in place, so the Vector passed in is changed and then returned.
        ListIterator<Hashtable<String,String>> definedIter = definedChannels.listIterator();

        // for each channel defined and for
        // each currently stored channel
        while (definedIter.hasNext()) {
            boolean removeChannel = false;
            Hashtable<String,String> entry = definedIter.next();
            String definedId = entry.get(CHANNELDEF_ID);
            definedId = standardizeChannelId(definedId);

            for (NotificationChannel stored : storedChannels) {
                String storedID = stored.getId();
                if (storedID.equalsIgnoreCase(definedId)) {
                    removeChannel = true;
                    break;
                }
            }

            // Remove the channel from the list if it is already stored
            // there on the device.
            if (removeChannel) {
                definedIter.remove();
            }
        }
        return definedChannels;
    }

    /**
     * Fills one of the custom layouts. The timestamp is the time the view was built, formatted as
     * a time of day only.
     */
    private static RemoteViews createCustomNotificationView(Context context, int layoutResourceId, Bitmap largeIcon, int smallIcon, int backgroundIcon, String label, String text) {
        RemoteViews layout = new RemoteViews(context.getPackageName(), layoutResourceId);
        layout.setImageViewResource(R.id.background_image, backgroundIcon);
        layout.setImageViewBitmap(R.id.big_icon, largeIcon);

        String timestamp = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        layout.setTextViewText(R.id.timestamp, timestamp);
        layout.setTextViewText(R.id.content_title, label);
        layout.setTextViewText(R.id.content_text, text);
        return layout;
    }

    /**
     * Returns 0 when the drawable is missing or the lookup throws. Callers treat 0 as "use the
     * default layout".
     */
    private static int fetchCustomNotificationBackgroundId(Context context) {
        int customNotificationBackground = 0;
        try {
            customNotificationBackground = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND, NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " + e.getLocalizedMessage());
        }
        return customNotificationBackground;
    }
}
