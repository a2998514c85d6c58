package com.nortara.nativecode;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Play timer: once started, adds 1 to "timerCounter" every second, until StopTimerService sets
 * isStopped or the "isStopService" preference; then it stops itself.
 */
public class MyService extends Service {
    /**
     * Set from outside and read only by the next tick, so stopping can take up to a second.
     */
    public static boolean isStopped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyService.this);
            // A copy that the system restarts has isStopped back at false, but still sees the
            // preference.
            if (isStopped || preferences.getBoolean("isStopService", false)) {
                stopSelf();
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            // A missing key counts as 0, so the first tick stores 1.
            editor.putLong("timerCounter", preferences.getLong("timerCounter", 0) + 1);
            // commit writes before returning, so a reader of the same preferences sees the new
            // count at once.
            editor.commit();
            // The tick reposts itself; only the stop check or onDestroy ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Removing first keeps repeated start commands from running two chains that count twice a
        // second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Without this, a tick already posted would still run on the main looper after the service
        // is gone.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
