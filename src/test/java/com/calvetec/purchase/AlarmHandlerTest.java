/*
 * Schedules alarms through AndroidNative, fires their pending intents by hand, and checks the
 * notifications that result. It then checks that removing one, then all, clears them, and that a
 * cancelled alarm leaves nothing in AlarmManager.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dorneno.teh400.R;
import com.nortara.nativecode.AndroidNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmHandlerTest {
    @Test
    public void dueAlarmsPostTheirNotificationsUntilRemoved() throws Exception {
        MainActivity main = UnityGame.launch();
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        // Two alarms, ids 7 and 8, due in 5 and 9 seconds; the last argument is a delay in
        // seconds, as the 5000 ms check below shows.
        AndroidNative.SetAlarm(7, "Title", "Body", 5);
        AndroidNative.SetAlarm(8, "Other", "Text", 9);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Trigger time is now plus 5000 ms, within a tolerance of 1000 ms to allow for the time
        // that passes between reading now and scheduling.
        assertEquals(5000, alarm.getTriggerAtMs() - now, 1000);
        // Robolectric never fires alarms by itself, so the test sends each alarm's PendingIntent
        // to deliver its broadcast.
        alarm.operation.send();
        // getNextScheduledAlarm takes each alarm off the shadow's list, so this second call yields
        // the other alarm.
        alarms.getNextScheduledAlarm().operation.send();
        // Delivered broadcasts run on the main looper; idling it lets the receiver post both
        // notifications before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The notification id is the alarm id passed to SetAlarm.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        // Each alarm gets its own channel, named after its id.
        assertEquals("game_channel_7", shown.getChannelId());
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Other", shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TITLE));

        AndroidNative.RemoveAlarmNotification(7);
        assertNull(shadowOf(notifications).getNotification(7));
        // Only alarm 8's notification remains.
        assertEquals(1, shadowOf(notifications).size());
        AndroidNative.RemoveAllNotification();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelledAlarmIsNoLongerScheduled() {
        MainActivity main = UnityGame.launch();
        AndroidNative.SetAlarm(7, "Title", "Body", 5);
        // Cancelling before the alarm fires must leave nothing scheduled.
        AndroidNative.CancenlAlarm(7);
        assertNull(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
