package com.calvetec.purchase;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: launches the app as the launcher does, and reads what the game received.
 */
public class UnityGame {
    public static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
    }

    /** The text of the last message sent to AndroidBridge.method, or null. */
    public static String lastMessage(String method) {
        String prefix = "AndroidBridge." + method + "(";
        String last = null;
        // Scans every entry, so the latest match wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis: "AndroidBridge.TimerFunction(3)"
                // gives "3".
                last = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return last;
    }
}
