/*
 * Receives Firebase data messages and turns sports and news article payloads into a tappable
 * notification that launches MainActivity with the article and navigation extras. showNotification
 * reads the data map, picks the category by ordinal, sets priority or creates the channel
 * depending on API level, builds localised title and text, optionally loads a large image, then
 * posts. onNewToken passes either the finished instance-id result or the new token to
 * DeviceRegistrar. The NotificationManager is set in onCreate, cleared in onDestroy and checked
 * for null before each use.
 */
package com.caldedex.app.media.pro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.MessageBody;
import com.caldedex.app.enums.ContentCategory;
import com.caldedex.app.managers.TabManager;
import com.caldedex.app.util.BitmapUtils;
import com.caldedex.app.util.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RemoteMessageService extends FirebaseMessagingService
{
    private NotificationManager notificationManager;
    private Notification notification;

    /**
     * Builds a date string from the calendar fields after adding one month and the given minutes,
     * then parses it with the matching pattern to get epoch milliseconds; a parse failure returns
     * the minutes value itself.
     */
    private long computeExpiryTime(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MINUTE, minutes);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());

        StringBuilder dBuilder = new StringBuilder();
        dBuilder
                .append(calendar.get(Calendar.YEAR))
                .append('-')
                .append(calendar.get(Calendar.MONTH))
                .append('-')
                .append(calendar.get(Calendar.DAY_OF_MONTH))
                .append(' ')
                .append(calendar.get(Calendar.HOUR_OF_DAY))
                .append(':')
                .append(calendar.get(Calendar.MINUTE))
                .append(':')
                .append(calendar.get(Calendar.SECOND));

        try {
            Date date = sdf.parse(dBuilder.toString());
            return date.getTime();
        }
        catch (ParseException pe) {
            return minutes;
        }
    }

    /**
     * Channels exist only from API 26. IMPORTANCE_NONE means silent: the channel gets default
     * importance and no sound. The channel id must match the one passed to the builder.
     */
    private void createChannel(int importance) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);

            boolean makeSound = true;

            if(importance == NotificationManager.IMPORTANCE_NONE) {
                makeSound = false;
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }

            // Every message uses this single id, so once the channel exists Android keeps its
            // first importance and sound settings; later calls can only update its name and
            // description.
            NotificationChannel channel = new NotificationChannel("com_caldedex_app_media_pro_services_MessageService", channelName, importance);

            channel.setDescription("");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);

            if(!makeSound) channel.setSound(null, null);

            if(notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(RemoteMessage message) {

        if(message == null) return;

        // Only the data payload is read; keys absent from it come back as null.
        Map<String, String> remoteData = message.getData();

        if(remoteData == null) return;

        String body, executeMax, executeMin, importance, sType;

        body = remoteData.get("body");
        executeMax = remoteData.get("execute_max");
        executeMin = remoteData.get("execute_min");
        importance = remoteData.get("importance");
        // Switching on a null String throws NullPointerException, so a missing importance becomes
        // the empty string, which matches no case.
        if(importance == null) importance = "";
        sType = remoteData.get("type");

        // type is an ordinal into ContentCategory. A missing, non-numeric or out-of-range value
        // shows nothing.
        ContentCategory type = null;

        try {
            type = ContentCategory.values()[Integer.valueOf(sType)];
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {}

        if(type == null) return;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com_caldedex_app_media_pro_services_MessageService");

        // Before API 26 priority and sound are set on each notification; an unrecognised
        // importance leaves the builder's default priority.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {

            switch (importance) {
                case "high": {
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND).setPriority(Notification.PRIORITY_HIGH);
                    break;
                }

                case "none": {
                    notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                    break;
                }

                case "normal": {
                    notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                    break;
                }
            }
        }
        else
        {
            // Both "none" and any unrecognised string leave IMPORTANCE_NONE, which createChannel
            // treats as a silent channel.
            int channelImportance = NotificationManager.IMPORTANCE_NONE;

            switch (importance) {
                case "high": {
                    channelImportance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                }

                case "none": {
                    channelImportance = NotificationManager.IMPORTANCE_NONE;
                    break;
                }

                case "normal": {
                    channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                }
            }

            createChannel(channelImportance);
        }

        Bitmap largeIcon = null;
        String subTitle = "";
        String title = "";
        String imageUrl = null;

        boolean isValid = true;

        // These extras travel in the launch intent built below; page_caller, page and sub_page
        // hold ordinals of TabManager enums or plain indexes.
        Bundle bundle = new Bundle();
        bundle.putInt("page_caller", TabManager.Audience.NOTIFICATION.ordinal());

        JSONObject bodyObject = new JSONObject();

        // All valid messages end with id 590, so a new notification replaces the previous one
        // instead of stacking.
        int notificationId = -1;

        // Only SPORTS and NEWS can keep isValid true; GENERAL continues into default, so it and
        // every other category end invalid.
        switch (type)
        {
            case GENERAL:
            {
                bundle.putInt("page", TabManager.Tab.HOME.ordinal());
            }

            default:
            {
                isValid = false;
                break;
            }

            case SPORTS:
            case NEWS:
            {
                bundle.putInt("page", TabManager.Tab.MEDIA.ordinal());
                bundle.putInt("sub_page", 0);

                try {
                    // The body must be JSON with an article object holding a locale map; a null or
                    // malformed body throws, and the catch below marks the message invalid.
                    JSONObject article = new JSONObject(body).optJSONObject("article");
                    JSONObject locales = article != null ? article.optJSONObject("locale") : null;

                    if(locales == null)
                    {
                        isValid = false;
                        break;
                    }

                    Locale locale = Locale.getDefault();
                    // Locale.toString gives keys such as en_US or de_DE, which are looked up
                    // directly in the locale map, with en_GB as the fallback.
                    String languageId = locale.toString();

                    JSONObject content = locales.optJSONObject(languageId);

                    if(content == null) content = locales.optJSONObject("en_GB");

                    if(content == null)
                    {
                        isValid = false;
                        break;
                    }

                    title = content.optString("headline", "");
                    subTitle = content.optString("summary", "");

                    // Fall back to the en_GB texts when the local ones are incomplete
                    if((title.isEmpty() || subTitle.isEmpty()) && !languageId.equals("en_GB"))
                    {
                        // Both texts are replaced together: a de_DE entry with a headline but an
                        // empty summary shows the en_GB headline and summary. If en_GB is absent,
                        // content is null and the next line throws into the catch.
                        content = locales.optJSONObject("en_GB");

                        title = content.optString("headline", "");
                        subTitle = content.optString("summary", "");
                    }

                    // optString without a default returns an empty string for a missing key, which
                    // skips the image download below.
                    imageUrl = article.optString("image_url");

                    // The article is reshaped so its locale map is replaced by the one chosen
                    // content object before it is wrapped as the body.
                    article.remove("locale");
                    article.put("content", content);

                    bodyObject.put("body", article);

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(subTitle)));

                    notificationId = 590;
                }
                catch (Exception je)
                {
                    isValid = false;
                }

                break;
            }
        }

        if(!isValid) return;

        // The image is fetched synchronously before posting. Bitmaps narrower than 512 px are
        // center-cropped to 512x256, so a 300 px image is enlarged; wider ones are used as loaded,
        // and any failure just drops the large icon.
        if(imageUrl != null && !imageUrl.isEmpty())
        {
            try {
                Bitmap bitmap = ImageLoader.getOrCreate().loadBitmap(imageUrl);

                if(bitmap != null) {
                    int width = bitmap.getWidth();

                    if(width < 512)
                        largeIcon = BitmapUtils.scaleCenterCrop(bitmap, 512, 256);
                    else
                        largeIcon = bitmap;
                }
            }
            catch (Exception e)
            {
                largeIcon = null;
            }
        }
        else
        {
            largeIcon = null;
        }

        bundle.putParcelable("g_web_remote_message", new MessageBody(bodyObject));

        Intent intent = new Intent(this, MainActivity.class);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtras(bundle);

        // Masking to the low 28 bits keeps the value non-negative after the int cast, and the
        // time-based request code gives each notification its own PendingIntent, so
        // FLAG_CANCEL_CURRENT does not cancel an earlier notification's intent.
        long requestId = System.currentTimeMillis() & 0xfffffff;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Title and text pass through Html.fromHtml, so markup in the payload is rendered rather
        // than shown as tags.
        notificationBuilder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setTicker(Html.fromHtml(title))
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(subTitle))
                .setLargeIcon(largeIcon)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        notification = notificationBuilder.build();

        // maxTime defaults to 6 and minTime to 0; if execute_max is "10" but execute_min is
        // missing, the range becomes 0 to 10.
        int maxTime = 6, minTime;

        try {
            maxTime = Integer.valueOf(executeMax);
            minTime = Integer.valueOf(executeMin);
        }
        catch (Exception e)
        {
            minTime = 0;
        }

        // Posting is skipped when no manager is held, as after onDestroy.
        if(notificationManager != null) notificationManager.notify(notificationId, notification);

        int notificationExpiry = JsonUtils.randomBetween(minTime, maxTime);
        computeExpiryTime(notificationExpiry);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        showNotification(message);
    }

    @Override
    public void onNewToken(String token) {

        DeviceRegistrar dr = DeviceRegistrar.getInstance(this);

        // Without a registrar there is nowhere to report the token, so nothing is done.
        if(dr == null) return;

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();

        if(instanceId != null)
        {
            Task<InstanceIdResult> completeTask = instanceId.getInstanceId();

            // When the instance-id task has already finished, its result is reported instead of
            // the raw token; otherwise, or when that result is null, the new token is passed on
            // directly.
            if(completeTask.isComplete() || completeTask.isSuccessful())
            {
                InstanceIdResult instance = completeTask.getResult();

                if(instance != null)
                {
                    dr.onTokenRefreshed(instance);
                    return;
                }
            }
        }

        dr.updateNotificationToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the fields makes the later null checks skip work once the service is destroyed.
        notificationManager = null;
        notification = null;
    }
}
