/*
 * A Unity player activity that keeps itself in a static context field and exposes static methods
 * the Unity side calls. Those methods work on UnityPlayer.currentActivity rather than on this
 * instance. StartGame saves the current time in seconds under "lastOpenGameTime" in the default
 * preferences, and startScene relaunches the current activity with its own intent.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
	private static Handler	handler;
	public static boolean	isPrepared	= false;
	public static Context	mContext;
	private static SharedPreferences preferences;
	static AsyncTask<Void, Void, Void>			mRegisterTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			Log.d("myMainActivyit1.5","onCrete " );
			Log.d("myMainActivity2","onCrete " + (getIntent() == null ? "null" : getIntent().toString()));
			// Set only after super.onCreate returns; an exception there is swallowed and leaves
			// mContext unset.
			mContext = this;
		}
		catch (Exception ex)
		{
		}
	}

	@Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent is not called, so getIntent() keeps returning the intent the activity was
        // created with.
        super.onNewIntent(intent);
		Log.d("myMainActivity3","onNewIntent " + (intent == null ? "null" : intent.toString()));
    }

	public static void StartGame()
	{
		Log.d("game started","steam");
		Log.d("myMainActivity","start Game" + (UnityPlayer.currentActivity.getIntent() == null ? "null" : UnityPlayer.currentActivity.getIntent().toString()));
		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		// Dividing by 1000 truncates to whole seconds, e.g. 1234567 ms is stored as 1234.
		editor.putLong("lastOpenGameTime", (System.currentTimeMillis() / 1000));
		editor.commit();
	}
	public static void startScene()
	{
		Log.d("myMainActivity","start Scene" + (UnityPlayer.currentActivity.getIntent() == null ? "null" : UnityPlayer.currentActivity.getIntent().toString()));
		// Starts an activity from the current activity's own intent, which may be that same
		// activity.
		UnityPlayer.currentActivity.startActivity(UnityPlayer.currentActivity.getIntent());
	}


}
