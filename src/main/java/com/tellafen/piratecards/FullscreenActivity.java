/*
 * Runs an HTML game from the app's bundled assets in a landscape, immersive WebView and connects
 * it to a rewarded-video ad SDK. The page calls the methods exposed under the name AndroidApp, and
 * those that touch views or ads hop onto the UI thread. Results go back to the page through
 * evaluateJavascript calls to the global functions onWatchVideo and onPermissionGranted and the
 * object audioManger. The loading flag and the request field are shared by loadAd, the ad listener
 * and showVideoAd, so that at most one ad load is requested at a time. onCreate starts the SDK and
 * registers the listener before the first loadAd.
 */
package com.tellafen.piratecards;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.rewardedVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAd;
import com.sigmob.windad.rewardedVideo.WindRewardedVideoAdListener;

import java.util.Arrays;

import snow.wolf.pipe_master.R;

public class FullscreenActivity extends AppCompatActivity {
    private final static String TAG = "sigmob";

    private WebView webView;
    /**
     * Holds the request built by the latest loadAd, which showVideoAd reuses to check readiness
     * and to show. It stays null until loadAd first runs, and showVideoAd guards against that.
     */
    private WindRewardAdRequest request;
    /**
     * Zero means back has not been pressed yet; otherwise it holds the epoch milliseconds of the
     * press that last showed the exit toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Set when loadAd sends a request and cleared on load success, on load error or when a show
     * starts. While it is true, further loadAd calls do nothing.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);
        // The WebView must be assigned before initWebView, which configures it and loads the page.
        webView = findViewById(R.id.gameView);
        initWebView();

        WindAds windAds = WindAds.sharedAds();
        WindAdOptions options = new WindAdOptions("YOUR_APP_ID","YOUR_APP_KEY", false);
        windAds.startWithOptions(this, options);
        initADS();
        // Without the phone-state permission, the first load waits until the grant arrives in
        // onRequestPermissionsResult, or until the page asks for a video.
        if (isPermissionGranted()) {
            loadAd();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Below API 23 there are no runtime permissions, so this is true; on newer systems it checks
     * READ_PHONE_STATE.
     */
    private boolean isPermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Registers the single listener on the shared rewarded-video instance; its callbacks clear the
     * loading flag, report the outcome to the page and queue the next load.
     */
    private void initADS() {
        // 初始化激励广告
        WindRewardedVideoAd.sharedInstance().setWindRewardedVideoAdListener(new WindRewardedVideoAdListener() {

            @Override
            public void onVideoAdPreLoadSuccess(String placementId) {
                Log.d(TAG, "激励视频广告数据返回成功");

            }

            @Override
            public void onVideoAdPreLoadFail(String placementId) {
                Log.d(TAG, "激励视频广告数据返回失败");
            }

            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                Log.d(TAG, "激励视频广告缓存加载成功");
                // Clearing the flag means a later loadAd call will send a fresh request rather
                // than be skipped.
                loading = false;
            }

            @Override
            public void onVideoAdPlayStart(String placementId) {
                Log.d(TAG, "激励视频广告播放开始");
            }

            @Override
            public void onVideoAdClicked(String placementId) {
                Log.d(TAG, "激励视频广告CTA点击事件监听");
            }

            @Override
            public void onVideoAdClosed(WindRewardInfo info, String placementId) {
                // isComplete decides the reward: a full viewing sends "1" to the page, while an
                // early close sends "0" and shows a toast.
                if (info.isComplete()) {
                    Log.d(TAG, "激励视频广告完整播放，给予奖励");
                    onVideoShowed("1");
                } else {
                    Log.d(TAG, "激励视频广告关闭");
                    onVideoShowed("0");
                    Toast.makeText(FullscreenActivity.this, "中途关闭，视频无效", Toast.LENGTH_LONG).show();
                }
                // showVideoAd already cleared loading when the show began, so this call does send
                // a new request, preparing an ad for the next reward.
                loadAd();
            }

            @Override
            public void onVideoAdPlayEnd(String placementId) {
                Log.d(TAG, "激励视频广告播放结束");

            }

            @Override
            public void onVideoAdLoadError(WindAdError error, String placementId) {
                Log.d(TAG, "激励视频广告加载失败");
                // The flag is cleared but no retry starts here; the next attempt comes only from
                // showVideoAd, a close, a play error or a permission grant.
                loading = false;
            }

            @Override
            public void onVideoAdPlayError(WindAdError error, String placementId) {
                Log.d(TAG, "激励视频广告展示错误");
                loadAd();
                onVideoShowed("0");
                Toast.makeText(FullscreenActivity.this, "视频播放出错，请稍后重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void requestFullScreen() {
        // The sticky immersive flags hide the status and navigation bars. They are view flags, so
        // callers off the UI thread go through requestFullScreen2.
        webView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // On API 28 and above the window may also draw into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("激励视频Permittion", Arrays.toString(permissions));
        Log.d("激励视频Permittion_result", Arrays.toString(grantResults));
        // The request code is ignored and the permission is simply checked again. A grant starts a
        // load and shows a thank-you toast, and a denial does nothing.
        if (isPermissionGranted()) {
            loadAd();
            Toast.makeText(FullscreenActivity.this, "授权成功,感谢对游戏的支持", Toast.LENGTH_LONG).show();
        }
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();

        webView.getSettings().setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Only methods marked @JavascriptInterface can be called from the page as
        // AndroidApp.method().
        webView.addJavascriptInterface(this, "AndroidApp");

        webView.loadUrl("file:///android_asset/www/index.html");
    }

    private void loadAd() {
        // Each call that passes the guard builds a new request, replacing the field that
        // showVideoAd reads.
        if (!loading) {
            loading = true;
            WindRewardedVideoAd windRewardedVideoAd = WindRewardedVideoAd.sharedInstance();
            request = new WindRewardAdRequest("YOUR_PLACEMENT_ID", null, null); // 广告请求 实体
            windRewardedVideoAd.loadAd(this, request);
        }
    }

    /**
     * Called from the page, so the dialog is built inside runOnUiThread. When the permission is
     * already granted, the page is told at once. Otherwise Cancel reapplies fullscreen and
     * Continue asks the SDK to request the permission; onRequestPermissionsResult then starts a
     * load but does not call onPermissionGranted.
     */
    @JavascriptInterface
    public void checkPermission() {
        if (isPermissionGranted()) {
            onPermissionGranted();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(FullscreenActivity.this)
                            .setTitle("温馨提醒")
                            .setMessage("  接下来是手机授权请求。国内播放广告，必须进行手机授权。\n" +
                                    "继续则进入授权页面(取消对游戏也不会有影响，每天依然能开启一局DIY。)")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestFullScreen();
                                }
                            })
                            .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    WindAds.requestPermission(FullscreenActivity.this);
                                }
                            })
                            .show().setCancelable(false);
                }
            });
        }
    }

    @JavascriptInterface
    public void requestFullScreen2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestFullScreen();
            }
        });
    }

    @JavascriptInterface
    public void showInAd() {

    }

    @JavascriptInterface
    public void showVideoAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindRewardedVideoAd rewardedvideoad = WindRewardedVideoAd.sharedInstance();
                try {
                    if (request != null && rewardedvideoad.isReady(request.getPlacementId())) {
                        rewardedvideoad.show(FullscreenActivity.this, request);
                        // Clearing the flag here lets the loadAd in the close and play-error
                        // callbacks go through.
                        loading = false;
                    } else {
                        loadAd();
                        onVideoShowed("0");
                        Toast.makeText(FullscreenActivity.this, "暂无视频，请检查网络或者稍后重试", Toast.LENGTH_LONG).show();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    loadAd();
                    onVideoShowed("0");
                    Toast.makeText(FullscreenActivity.this, "视频出错，请稍后重试", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * result is "1" or "0", giving the script onWatchVideo('1'). Posting to the WebView runs the
     * script on the UI thread whichever thread the caller is on.
     */
    public void onVideoShowed(final String result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("onWatchVideo('" + result + "');", null);
            }
        });
    }

    private void onPermissionGranted() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("onPermissionGranted();", null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming reapplies the immersive flags and restarts the page's audio; onPause pauses
        // that audio in the same way.
        requestFullScreen();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("audioManger.resume();", null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("audioManger.pause();", null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (lastBackPressTime == 0) {
            Toast.makeText(this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < 2000) {
                System.exit(0);
            } else {
                Toast.makeText(this, "再按一次将退出游戏", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }
}
