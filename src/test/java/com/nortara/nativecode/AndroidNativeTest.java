/*
 * Drives each static method of the AndroidNative bridge from a launched MainActivity and checks
 * what it leaves behind. That is a stored preference, a started service or activity, a toast, or a
 * message logged for the game. The shadow package manager and telephony manager give the answers
 * that package lookups and the device id need.
 */
package com.nortara.nativecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calvetec.purchase.MainActivity;
import com.calvetec.purchase.UnityGame;
import com.dorneno.teh400.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeTest {
    /**
     * Registers a fake installed package; the sourceDir set here is the path that SendAPK turns
     * into a file URI.
     */
    private static void install(MainActivity main, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void startGameStoresTheOpenTimeAndStartsTheTimer() {
        MainActivity main = UnityGame.launch();
        long before = System.currentTimeMillis() / 1000;
        AndroidNative.StartGame();
        long stored = PreferenceManager.getDefaultSharedPreferences(main).getLong("lastOpenGameTime", 0);
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
        // StartGame also starts the timer service, unlike MainActivity.StartGame.
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void hasApplicationAnswersWhetherAPackageMatches() {
        MainActivity main = UnityGame.launch();
        install(main, "com.example.paint");
        // Only part of the package name is passed, and the answer is "1"; a name that matches
        // nothing gives "0".
        AndroidNative.HasApplication("paint");
        assertEquals("1", UnityGame.lastMessage("HasApplication"));
        AndroidNative.HasApplication("org.absent");
        assertEquals("0", UnityGame.lastMessage("HasApplication"));
    }

    @Test
    public void showToastShowsTheText() {
        UnityGame.launch();
        AndroidNative.ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsEmailAndRateStartTheirIntents() {
        MainActivity main = UnityGame.launch();
        // SMS goes out as ACTION_SENDTO to an "smsto:" URI with the body in the "sms_body" extra.
        AndroidNative.SendSms("5551234", "hi");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:5551234"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        AndroidNative.SendEmail("a@b.c", "Subject", "Text");
        // The started intent wraps the e-mail intent in its EXTRA_INTENT extra, so the checks read
        // that inner intent.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        // The address is sent as a one-element array, as EXTRA_EMAIL expects.
        assertEquals("a@b.c", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));

        // The link is opened as is with ACTION_VIEW.
        AndroidNative.Rate("market://details?id=x");
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=x"), rate.getData());
    }

    @Test
    public void sendApkSharesTheMatchingAppsFile() {
        MainActivity main = UnityGame.launch();
        install(main, "com.example.game");
        AndroidNative.SendAPK("com.example.game");
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.parse("file:///data/app/com.example.game/base.apk"), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no matching package nothing is started, so the next started activity is null.
        AndroidNative.SendAPK("org.absent");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharePostSharesTheNamedDrawable() {
        MainActivity main = UnityGame.launch();
        // The image is named by its drawable name, and is shared as an android.resource URI built
        // from the package and the resource id.
        AndroidNative.SharePost("Look", "app_banner");
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Look", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://com.dorneno.teh400/" + R.drawable.app_banner), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void getUniqueIdSendsTheDeviceUuid() {
        MainActivity main = UnityGame.launch();
        // Reading the device id and SIM serial needs READ_PHONE_STATE.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        shadowOf(main.getSystemService(TelephonyManager.class)).setDeviceId("device");
        shadowOf(main.getSystemService(TelephonyManager.class)).setSimSerialNumber("sim");
        AndroidNative.GetUniqueId();
        // Most significant bits are the hash of ANDROID_ID; least significant are the device id's
        // hash shifted up 32 bits, ORed with the SIM serial's hash. "sim".hashCode() is 113879,
        // positive, so it fills only the low 32 bits; a negative int hash would sign-extend and
        // set the high ones too.
        UUID expected = new UUID("android-id".hashCode(), ((long) "device".hashCode() << 32) | "sim".hashCode());
        assertEquals(expected.toString(), UnityGame.lastMessage("SetDeviceID"));
    }

    @Test
    public void fileBrowserReturnsThePickedImage() {
        MainActivity main = UnityGame.launch();
        // Opening the browser starts BrowserActivity, which in turn asks for an image with
        // ACTION_OPEN_DOCUMENT.
        AndroidNative.OpenFileBrowser();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());

        BrowserActivity picked = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        assertTrue(picked.findViewById(R.id.container) != null);
        Intent pick = shadowOf(picked).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A picked file's URI goes to the game as OpenFileResult, and the activity finishes.
        shadowOf(picked).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        assertEquals("content://images/1", UnityGame.lastMessage("OpenFileResult"));
        assertTrue(picked.isFinishing());

        BrowserActivity cancelled = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        Intent again = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // A cancelled pick also finishes the activity, with a null result intent.
        shadowOf(cancelled).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // No new OpenFileResult is sent on cancel; the last one is still the earlier pick.
        assertEquals("content://images/1", UnityGame.lastMessage("OpenFileResult"));
    }
}
