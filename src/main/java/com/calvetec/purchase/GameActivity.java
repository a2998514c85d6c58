/*
 * A Unity player activity whose only addition is a log line on creation; its static fields are
 * never assigned in this class.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class GameActivity extends UnityPlayerActivity
{
	private static Handler	handler;
	public static boolean	isPrepared	= false;
	public static Context	mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("myMainActivyit2.5","onCrete " );
	}
	
	
	
}
