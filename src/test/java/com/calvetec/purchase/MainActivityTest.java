/*
 * Checks that the launcher intent opens MainActivity, and which activity
 * UnityPlayer.currentActivity and the static activity fields then point at. It also checks that
 * StartGame stores the open time in whole seconds, and that startScene restarts the current
 * activity with its own intent.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.nortara.nativecode.AndroidNative;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityAsTheUnityActivity() {
        // The manifest's launcher entry must name MainActivity.
        assertEquals(MainActivity.class.getName(), UnityGame.launchIntent().getComponent().getClassName());
        MainActivity main = UnityGame.launch();
        assertSame(main, UnityPlayer.currentActivity);
        assertSame(main, MainActivity.mContext);

        // currentActivity follows whichever activity was created last, so a new GameActivity takes
        // it over from MainActivity.
        assertSame(Robolectric.buildActivity(GameActivity.class).setup().get(), UnityPlayer.currentActivity);
        // AndroidNative is itself an activity; creating it sets both currentActivity and its own
        // mActivity.
        AndroidNative bridge = Robolectric.buildActivity(AndroidNative.class).setup().get();
        assertSame(bridge, UnityPlayer.currentActivity);
        assertSame(bridge, AndroidNative.mActivity);
    }

    @Test
    public void startGameStoresTheOpenTimeInSeconds() {
        MainActivity main = UnityGame.launch();
        // Seconds, not milliseconds: the stored value is checked between the second counts read
        // before and after the call.
        long before = System.currentTimeMillis() / 1000;
        MainActivity.StartGame();
        long stored = PreferenceManager.getDefaultSharedPreferences(main).getLong("lastOpenGameTime", 0);
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void startSceneStartsTheCurrentActivityWithItsOwnIntent() {
        MainActivity main = UnityGame.launch();
        MainActivity.startScene();
        Intent started = shadowOf(main).getNextStartedActivity();
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue(started.filterEquals(main.getIntent()));
    }
}
