/*
 * Robolectric tests that drive FullscreenActivity through its lifecycle with a controller built in
 * start, which can grant READ_PHONE_STATE beforehand, and that close tears down after each test.
 * The checks read the game WebView's shadow (loaded URL, JavaScript bridge, last evaluated script,
 * system UI flags), the latest toast and dialog, and a count of "sigmob" log entries that stands
 * for finished ad loads. Ad callbacks and evaluated scripts are posted to the main looper, so the
 * helpers that read scripts or press dialog buttons idle it before anything is asserted.
 */
package com.tellafen.piratecards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import snow.wolf.pipe_master.R;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * The exact flag set expected on the WebView; assertEquals compares the whole int, so an extra
     * or a missing flag fails just the same.
     */
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Same order as the array that WindAds.requestPermission sends with request code 1;
     * assertArrayEquals checks order, and the result arrays in the tests pair their grant codes
     * with these by position.
     */
    private static final String[] SDK_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set only by start, so every test must call start before close runs, or close throws a
     * NullPointerException.
     */
    private ActivityController<FullscreenActivity> controller;

    /**
     * The grant comes before setup so that create and resume already see it: start(true) leads to
     * one ad load during setup, start(false) to none.
     */
    private FullscreenActivity start(boolean granted) {
        if (granted) {
            grantPhoneState();
        }
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        return controller.get();
    }

    /**
     * Only READ_PHONE_STATE is granted, on the application shadow, so the activity's own
     * permission checks see it while the other two SDK permissions stay denied.
     */
    private static void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    // Ends the activity, and with it the ad that the stand-in loaded for it, so no test sees another's ad.
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private static WebView gameView(FullscreenActivity activity) {
        return activity.findViewById(R.id.gameView);
    }

    private static String lastScript(FullscreenActivity activity) {
        // Runs the posted work first; only the most recent script is kept, so each earlier script
        // is lost once a newer one is evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(gameView(activity)).getLastEvaluatedJavascript();
    }

    private static long adsLoaded() {
        // The message must match exactly; tests read the count as the number of ad loads that have
        // succeeded so far.
        return ShadowLog.getLogsForTag("sigmob").stream().filter(log -> log.msg.equals("激励视频广告缓存加载成功")).count();
    }

    private static void assertFullScreen(FullscreenActivity activity) {
        assertEquals(FULL_SCREEN, gameView(activity).getSystemUiVisibility());
        // Also requires the window to extend into the short-edge display cutout, not just the
        // flags on the view.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    private static AlertDialog clickDialog(int button) {
        // The cast expects the androidx AlertDialog; the looper is idled after the click so that
        // work posted by the button handler runs before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startShowsThePageWithTheBridgeAndLoadsTheFirstAd() throws Exception {
        FullscreenActivity activity = start(true);
        WebView webView = gameView(activity);
        WebSettings settings = webView.getSettings();

        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("AndroidApp"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Exactly one load, started during setup because the permission was already granted.
        assertEquals(1, adsLoaded());
        // Confirms that the bundled page defines the names the activity calls from scripts,
        // including audioManger as it is spelled there.
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            String html = new Scanner(page, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html.contains("function onWatchVideo(") && html.contains("function onPermissionGranted(")
                    && html.contains("var audioManger"));
        }
    }

    @Test
    public void fullScreenOnResumeFromThePageAndAfterTheDialogIsCancelled() {
        FullscreenActivity activity = start(false);
        assertFullScreen(activity);

        // Clearing the flags first shows that requestFullScreen2 sets them again, rather than
        // leaving what resume had set.
        gameView(activity).setSystemUiVisibility(0);
        activity.requestFullScreen2();
        assertFullScreen(activity);

        gameView(activity).setSystemUiVisibility(0);
        activity.checkPermission();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFullScreen(activity);
        // Cancelling must neither request permissions nor leave the view out of full screen.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantedPermissionTellsThePage() {
        FullscreenActivity activity = start(true);
        activity.checkPermission();
        assertEquals("onPermissionGranted();", lastScript(activity));
    }

    @Test
    public void withoutPermissionTheDialogAsksTheSdkAndTheGrantLoadsAnAd() {
        FullscreenActivity activity = start(false);
        assertEquals(0, adsLoaded());

        activity.checkPermission();
        // The positive button closes the dialog and requests the three SDK permissions in order.
        assertFalse(clickDialog(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertArrayEquals(SDK_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // An interrupted request reports empty arrays.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, adsLoaded());

        // Only READ_PHONE_STATE is granted, both on the shadow and at index 0 of the results; that
        // alone is enough for the thank-you toast and an ad load.
        grantPhoneState();
        activity.onRequestPermissionsResult(1, SDK_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("授权成功,感谢对游戏的支持", ShadowToast.getTextOfLatestToast());
        // The load is posted, so it counts only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adsLoaded());
    }

    @Test
    public void aWatchedVideoRewardsThePageAndLoadsTheNextAd() {
        FullscreenActivity activity = start(true);
        activity.showVideoAd();
        // The ad loaded at start is ready; idling plays it through to a completed close, which
        // gives the reward script '1' and starts the next load, for 2 loads in all.
        assertEquals("onWatchVideo('1');", lastScript(activity));
        assertEquals(2, adsLoaded());
    }

    @Test
    public void noReadyAdWhileTheFirstLoadRunsGivesNoRewardAndNoSecondLoad() {
        FullscreenActivity activity = start(false);
        // Before the grant no load has run, so the page's first video starts the first load.
        activity.showVideoAd();
        // One toast and no load: with no ad ready, the show fails.
        assertEquals(1, ShadowToast.shownToastCount());
        grantPhoneState();
        // The grant posts the first load, but it stays unrun until the looper idles.
        activity.onRequestPermissionsResult(1, SDK_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The load is still queued, so isReady is false and the show posts NOT_READY; idling then
        // runs the load (count 1) before the play error, which gives '0' and starts no further
        // load.
        activity.showVideoAd();
        assertEquals("暂无视频，请检查网络或者稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("onWatchVideo('0');", lastScript(activity));
        assertEquals(1, adsLoaded());
    }

    @Test
    public void gameAudioFollowsResumeAndPause() {
        FullscreenActivity activity = start(false);
        // Setup resumes the activity, which leaves the resume call as the latest script.
        assertEquals("audioManger.resume();", lastScript(activity));
        controller.pause();
        assertEquals("audioManger.pause();", lastScript(activity));
    }

    @Test
    @Config(instrumentedPackages = "com.tellafen.piratecards")
    public void backTwiceOutsideTheWindowOnlyWarnsAgain() {
        FullscreenActivity activity = start(false);
        activity.onBackPressed();
        assertEquals("再按一次将退出游戏", ShadowToast.getTextOfLatestToast());

        // Moves the main looper clock past the double-press window, so the next press counts as a
        // first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.onBackPressed();
        // The second press shows the warning again, not an exit, giving two toasts in all.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
