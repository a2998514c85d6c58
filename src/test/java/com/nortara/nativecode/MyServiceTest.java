/*
 * Runs MyService through AndroidNative's start, stop and reset calls on Robolectric's main looper
 * and reads the count back with GetTimer. It also checks that a freshly started copy obeys a stop
 * stored in preferences even after the static flag is cleared.
 */
package com.nortara.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvetec.purchase.MainActivity;
import com.calvetec.purchase.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Moves the main looper's clock forward, running each one-second tick that falls due, then
     * asks the bridge for the count.
     */
    private static String timerAfter(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AndroidNative.GetTimer();
        return UnityGame.lastMessage("TimerFunction");
    }

    @Test
    public void countsSecondsUntilStoppedAndResets() {
        MainActivity main = UnityGame.launch();
        AndroidNative.StartTimerService();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Ticks are only posted once the service is created and started, so the three seconds
        // below give "3".
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        assertEquals("3", timerAfter(3));

        AndroidNative.StopTimerService();
        // The first tick after the stop sees isStopped and stops the service without counting, so
        // the count stays at 3.
        assertEquals("3", timerAfter(3));
        AndroidNative.ResetTimer();
        // ResetTimer sets the stored count back to 0.
        assertEquals("0", timerAfter(0));
    }

    @Test
    public void restartedCopyHonoursTheStoredStop() {
        UnityGame.launch();
        AndroidNative.StopTimerService();
        // Clears the static flag, as a fresh process would, so only the stored "isStopService"
        // preference can stop the service.
        MyService.isStopped = false;
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        // The first tick stops the service before it adds anything, so the count stays 0.
        assertEquals("0", timerAfter(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
