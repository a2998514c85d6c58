package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, not the engine: it holds the current activity and logs,
 * under the tag "Unity", each message that the game would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, unlike Unity, which calls the method on the named game object.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
