/*
 * A full-screen activity, started by AndroidNative.OpenFileBrowser, that opens the system document
 * picker limited to images. When the picker returns, onActivityResult sends the chosen document's
 * URI string to Unity's "AndroidBridge" object as OpenFileResult. The activity then finishes
 * whatever the outcome, so control goes back to the game.
 */
package com.nortara.nativecode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class BrowserActivity extends Activity {
    private static final int READ_REQUEST_CODE = 42;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is found by name at runtime in this app's package rather than through a
        // generated R class.
        int layoutId = res.getIdentifier("buy_layout","layout",getApplicationContext().getPackageName());
        setContentView(layoutId);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A recreated activity still gets the result of the picker it opened before.
        if (savedInstanceState == null) {
            OpenFileBrowser();
        }
    }
    public void OpenFileBrowser() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The request code ties the picker's result to the check in onActivityResult.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d("oomad javabesh dg",String.valueOf(READ_REQUEST_CODE));
        // A cancelled pick or a different request code sends nothing to Unity.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // getData() holds the content URI of the picked image, passed as its string form.
                UnityPlayer.UnitySendMessage("AndroidBridge","OpenFileResult", resultData.getData().toString());
            }
        }
        // Finishes whether or not a file was picked, returning to the game.
        finish();
    }
}
