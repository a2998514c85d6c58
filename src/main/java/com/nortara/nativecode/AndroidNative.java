/*
 * Static bridge methods that the Unity side calls. They act on UnityPlayer.currentActivity, and
 * where they return something they send it as a string to the "AndroidBridge" object with
 * UnitySendMessage. The timer methods keep the static MyService.isStopped flag and the
 * "isStopService" preference in step and then start or stop MyService. SetAlarm schedules a
 * broadcast to AlarmHandler with the id as request code and extra, and saves the date, a pending
 * flag, the title and the body under MyBroadcastReceiver key names plus the id. AlarmHandler reads
 * those keys when the alarm fires. CancenlAlarm rebuilds the same PendingIntent to cancel it.
 */
package com.nortara.nativecode;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calvetec.purchase.AlarmHandler;
import com.calvetec.purchase.MyBroadcastReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class AndroidNative extends UnityPlayerActivity {
    /**
     * Set in onCreate; the static bridge methods below use UnityPlayer.currentActivity instead.
     */
    public static Context mContext;
    public static Activity mActivity;
    private static SharedPreferences preferences;
    private static final int READ_REQUEST_CODE = 42;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
    }
    /**
     * Records the open time in whole seconds, then starts the timer service.
     */
    public static void StartGame(){
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastOpenGameTime", (System.currentTimeMillis() / 1000));
        editor.commit();
        StartTimerService();
    }
    public static void OpenFileBrowser(){
        Intent intent = new Intent(UnityPlayer.currentActivity, BrowserActivity.class);
        UnityPlayer.currentActivity.startActivity(intent);
    }
    public static void StartTimerService()
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, MyService.class);
        // The static flag and the persisted preference are both set before the service starts, so
        // code reading either sees it as running.
        MyService.isStopped = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isStopService" , false);
        editor.commit();
        // StopTimerService below clears the same two values in reverse, setting them to stopped.
        UnityPlayer.currentActivity.startService(intent);
    }
    public static void StopTimerService()
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, MyService.class);
        MyService.isStopped = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isStopService" , true);
        editor.commit();
        UnityPlayer.currentActivity.stopService(intent);
    }
    public static void ResetTimer()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        // GetTimer reports this value, and reports 0 when the key was never written.
        editor.putLong("timerCounter" , 0);
        editor.commit();
    }
    public static void GetTimer()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // The counter is sent as a decimal string; nothing is returned to the caller directly.
        UnityPlayer.UnitySendMessage("AndroidBridge","TimerFunction", String.valueOf(preferences.getLong("timerCounter" , 0)));
    }
    public static void ShowToast(final String inText)
    {

        // A Toast must be created on a thread with a Looper, so it is posted to the activity's UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity,inText, Toast.LENGTH_LONG).show();
            }
        });
    }
    public static void HasApplication(String PackageName){
        List<ApplicationInfo> packages = UnityPlayer.currentActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String found = "0";
        for (ApplicationInfo packageInfo : packages)
        {
            // Substring match: "com.example" also matches "com.example.app", and the loop stops at
            // the first hit.
            if(packageInfo.packageName.contains(PackageName))
            {
                found = "1";
                break;
            }
        }
        // Reports "1" when a package whose name contains the argument was found, "0" otherwise.
        UnityPlayer.UnitySendMessage("AndroidBridge","HasApplication", found);
    }
    public static void SendSms(String number , String messageText){
        // The smsto: URI opens a messaging app with the number and text filled in; the user still
        // has to send it.
        Uri uri = Uri.parse("smsto:"+number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", messageText);
        UnityPlayer.currentActivity.startActivity(it);
    }
    public static void SendEmail(String to , String subject , String text){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the mail app; the recipient goes in as a one-element
        // array, as EXTRA_EMAIL requires.
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Send Email"));
    }
    public static void Rate(String link){
        // Any URI the caller passes is opened with ACTION_VIEW by whatever app handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        UnityPlayer.currentActivity.startActivity(browserIntent);
    }
    public static void SendAPK(String packagename){
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        String uri = null;
        List<ApplicationInfo> apps = pm.getInstalledApplications( 0 );
        for ( ApplicationInfo app : apps ) {
            //checks for flags; if flagged, check if updated system app
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                //it's a system app, not interested
            } else if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                //Discard this one
            } else {
                // Only a non-system app whose source path contains the name is shared; if none
                // matches, uri stays null and nothing is sent.
                if(app.sourceDir.contains(packagename))
                {
                    // sourceDir is the path of the installed APK file, which is shared as a file
                    // URI below.
                    uri = app.sourceDir;
                    break;
                }
            }
        }
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(uri)));
        UnityPlayer.currentActivity.startActivity(intent);
    }
    /**
     * Schedules AlarmHandler to fire `second` seconds from now, e.g. 3600 fires one hour later;
     * RTC_WAKEUP wakes the device at that wall-clock time.
     */
    public static void SetAlarm(int id ,String title, String body ,  int second)
    {
        Calendar calendar = Calendar.getInstance();
        Log.d("loggg", "a");
        Log.d("loggg2", String.valueOf(UnityPlayer.currentActivity));

        calendar.add(Calendar.SECOND, second);

        Intent intent = new Intent(UnityPlayer.currentActivity, AlarmHandler.class);
        // AlarmHandler reads this extra to find the stored title and body and to use as the
        // notification id.
        intent.putExtra("requestcode", id);

        // Using the id as the request code gives each id its own PendingIntent, so alarms with
        // different ids coexist and a repeated id replaces the earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

        // Two spaces separate date and time; the default locale and time zone are used.
        DateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");

        String alarmDate = df.format(calendar.getTime());

        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        SharedPreferences.Editor editor = preferences.edit();
        // Each key is the MyBroadcastReceiver name with the id appended, e.g. id 3 uses the name
        // followed by "3".
        editor.putString(MyBroadcastReceiver.alarmDateString + String.valueOf(id) , alarmDate);
        editor.commit();

        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        editor = preferences.edit();
        // AlarmHandler sets this flag back to false when the alarm fires.
        editor.putBoolean(MyBroadcastReceiver.hasAlarmString + String.valueOf(id), true);
        editor.commit();

        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        editor = preferences.edit();
        // Title and body are read back by AlarmHandler when the alarm fires, under the same keys.
        editor.putString(MyBroadcastReceiver.alarmTitleData + String.valueOf(id), title);
        editor.commit();

        preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        editor = preferences.edit();
        editor.putString(MyBroadcastReceiver.alarmBodyData + String.valueOf(id), body);
        editor.commit();
    }
    public static void RemoveAlarmNotification(int id)
    {
        try {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) UnityPlayer.currentActivity.getSystemService(ns);
            // The id is the one AlarmHandler passed to notify, so this removes that alarm's
            // notification.
            nMgr.cancel(id);
        }
        catch (Exception ex)
        {
            // Any failure is only logged, and the Unity caller is not told.
            Log.d("REMOVE NOTIF ERROR",ex.toString());
        }
    }
    public static void RemoveAllNotification()
    {
        try {
            NotificationManager notifManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted, not only alarm notifications.
            notifManager.cancelAll();
        }
        catch (Exception ex)
        {
            Log.d("REMOVE NOTIF ERROR",ex.toString());
        }
    }
    /**
     * The intent matches SetAlarm's without the extra, and extras are ignored when PendingIntents
     * are compared, so the id as request code alone selects the alarm. Stored preferences for the
     * id are left as they are.
     */
    public static void CancenlAlarm(int id)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, AlarmHandler.class);
        PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    public static void GetUniqueId()
    {
        // Builds an id from the device id, the SIM serial and ANDROID_ID and sends its string form
        // to Unity.
        final TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null result into the text "null" instead of failing on hashCode.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash forms the high 64 bits; the device-id hash, shifted up 32 bits and
        // ORed with the serial hash, forms the low 64 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        UnityPlayer.UnitySendMessage("AndroidBridge","SetDeviceID", deviceId);
    }
    public static void SharePost(String text, String drawableName){
        Resources res =  UnityPlayer.currentActivity.getResources();
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no such
        // drawable exists, giving a URI ending in "/0".
        int drawableId = res.getIdentifier(drawableName,"drawable",UnityPlayer.currentActivity.getPackageName());
        Uri imageUri= Uri.parse("android.resource://" + UnityPlayer.currentActivity.getPackageName() + "/" + drawableId);
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        // Lets the receiving app read the android.resource URI of the image.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app handles the share, the exception is swallowed and nothing happens.
            UnityPlayer.currentActivity.startActivity(shareIntent);
        }catch(ActivityNotFoundException e) {
        }
    }
}
