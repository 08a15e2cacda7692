// Stand-in for the Sigmob ad SDK, which no registry here serves: no video and no network. A load makes a
// ready ad for its placement, which lasts as long as the activity that loaded it; a show uses it up and plays
// it through. Callbacks come on the main thread.
package com.sigmob.windad.rewardedVideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.windad.WindAdError;

import java.util.HashMap;
import java.util.Map;

public class WindRewardedVideoAd {
    private static final WindRewardedVideoAd sharedInstance = new WindRewardedVideoAd();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Activity> readyAds = new HashMap<>();
    private WindRewardedVideoAdListener listener;

    public static WindRewardedVideoAd sharedInstance() {
        return sharedInstance;
    }

    public void setWindRewardedVideoAdListener(WindRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final Activity activity, final WindRewardAdRequest request) {
        final String placementId = request.getPlacementId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placementId == null || placementId.isEmpty()) {
                    listener.onVideoAdLoadError(WindAdError.NO_PLACEMENT, placementId);
                    return;
                }
                readyAds.put(placementId, activity);
                listener.onVideoAdPreLoadSuccess(placementId);
                listener.onVideoAdLoadSuccess(placementId);
            }
        });
    }

    public boolean isReady(String placementId) {
        if (placementId == null || placementId.isEmpty()) {
            throw new IllegalArgumentException("placementId is empty");
        }
        Activity activity = readyAds.get(placementId);
        return activity != null && !activity.isDestroyed();
    }

    public void show(Activity activity, WindRewardAdRequest request) {
        final String placementId = request.getPlacementId();
        final boolean ready = isReady(placementId);
        readyAds.remove(placementId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onVideoAdPlayError(WindAdError.NOT_READY, placementId);
                    return;
                }
                listener.onVideoAdPlayStart(placementId);
                listener.onVideoAdPlayEnd(placementId);
                listener.onVideoAdClosed(new WindRewardInfo(true), placementId);
            }
        });
    }
}
