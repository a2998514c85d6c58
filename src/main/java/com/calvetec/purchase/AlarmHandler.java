/*
 * Receives the broadcast that AndroidNative.SetAlarm schedules through AlarmManager and turns it
 * into a notification. The alarm's id arrives as the "requestcode" extra. It is appended to key
 * names from MyBroadcastReceiver to find the title and body that SetAlarm stored in the default
 * SharedPreferences, and to clear that id's pending-alarm flag. The same id becomes the
 * notification id, so RemoveAlarmNotification(id) can cancel what is shown here.
 */
package com.calvetec.purchase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class AlarmHandler extends BroadcastReceiver
{
    /**
     * Reassigned on every onReceive and shared by all instances; it is only read within the same
     * call.
     */
    private static SharedPreferences preferences;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This is the default preferences file, the same one SetAlarm writes the title, body and
        // flag into.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Clears the flag that SetAlarm set under the name plus this alarm's id.
        editor.putBoolean(MyBroadcastReceiver.hasAlarmString + String.valueOf(intent.getIntExtra("requestcode", 0)), false);
        // commit() writes synchronously, so the flag is already false on disk before the
        // notification is built.
        editor.commit();
        // Defaults to 0 when the extra is absent, so such an alarm reads the keys for id 0.
        int id =  intent.getIntExtra("requestcode", 0);
        Log.d("myMainActivity notif be",preferences.getString(MyBroadcastReceiver.alarmTitleData + String.valueOf(id), ""));
        try
        {
             // A missing title or body reads as an empty string; isSilent is false, so the default
             // notification sound is always set on this path.
             generateNotificationNormalJellyNew(context,
                     preferences.getString(MyBroadcastReceiver.alarmTitleData + String.valueOf(id), ""),
                     preferences.getString(MyBroadcastReceiver.alarmBodyData + String.valueOf(id), ""),
                     id, false);
        }
        catch (PackageManager.NameNotFoundException e)
        {
             // If the package's info cannot be found, no notification is posted; the stack trace
             // is the only sign.
             e.printStackTrace();
        }
    }

    /**
     * Opens the app through its launcher intent and gives every id its own notification channel on
     * Android 8.0 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotificationNormalJellyNew(Context context,String title, String body,int id, boolean isSilent) throws PackageManager.NameNotFoundException
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // The app's own icon from its ApplicationInfo is used as the small icon.
        int appIconResId = applicationInfo.icon;

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP makes an existing instance of the launched activity come to the front instead
        // of stacking a new one above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("myMainActivity1",notificationIntent.toString());

        // Request code 0 is used for every id, so notifications whose launch intents are equal
        // share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // One channel per alarm id, e.g. id 7 gives channel "game_channel_7" named
        // "game_channel_7_variable".
        String CHANNEL_ID = "game_channel_"+String.valueOf(id);
        CharSequence name = CHANNEL_ID + "_variable";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        Notification noti;
        Notification.Builder builder = new Notification.Builder(context);
        // Vibration comes from the defaults, and the LED blinks cyan, 500 ms on and 3000 ms off.
        builder.setContentIntent(contentIntent).setSmallIcon(appIconResId).setTicker(title)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                .setDefaults(Notification.DEFAULT_VIBRATE).setLights(Color.CYAN, 500, 3000)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
        // Channels exist only from Android 8.0 (O); creating a channel whose id already exists
        // does not add a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new   NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(CHANNEL_ID);

        }


        // Sound is added only when not silent, so a silent notification still vibrates.
        if(!isSilent)
        {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
        }

        noti = builder.build();
        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(id, noti);
    }

    /**
     * Same notification as above, but with no channel, and tapping it targets MainActivity
     * directly.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotificationNormalJelly(Context context,String title, String body,int id, boolean isSilent) throws PackageManager.NameNotFoundException
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        int appIconResId = applicationInfo.icon;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent through
        // onNewIntent rather than being recreated.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification noti;
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent).setSmallIcon(appIconResId).setTicker(title)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
                .setDefaults(Notification.DEFAULT_VIBRATE).setLights(Color.CYAN, 500, 3000)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));

        if(!isSilent)
        {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
        }
        noti = builder.build();
        mNotificationManager.notify(id, noti);
    }
}
