/*
 * Runs the whole flow once, in the order a game session would. Launch, start of the game and its
 * timer service, a daily-reward alarm, five seconds of timer ticks, the alarm firing, then timer
 * and package queries. Everything the game was sent is read back from the log tag that UnityPlayer
 * writes to.
 */
package com.calvetec.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.nortara.nativecode.AndroidNative;
import com.nortara.nativecode.MyService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: Robolectric, the Android host, launches the app as the launcher does; then this
 * example calls the bridge as the game's scripts would and prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity main = UnityGame.launch();
        System.out.println("Launched " + main.getComponentName().getClassName()
                + "; it is UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == main));

        // StartGame stores the open time and asks for MyService to start; Robolectric only records
        // that request.
        AndroidNative.StartGame();
        // Builds and starts the service from the recorded intent, so its one-second ticks are
        // actually posted.
        Robolectric.buildService(MyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        AndroidNative.SetAlarm(1, "Daily reward", "Come back and collect it", 5);
        // Advancing the main looper by five seconds runs five timer ticks; the alarm, though now
        // due, does not fire on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Sends the alarm's PendingIntent by hand, then idles so the broadcast and its
        // notification are handled.
        shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Both calls answer by sending a message to the game, which appears in the "Unity" log.
        AndroidNative.GetTimer();
        AndroidNative.HasApplication("com.dorneno");

        // UnityPlayer.UnitySendMessage logs each message as "object.method(message)" under this
        // tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("The game receives " + item.msg);
        }
        for (Notification shown : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + shown.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
