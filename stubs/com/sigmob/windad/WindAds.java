// Stand-in for the Sigmob ad SDK, which no registry here serves: only the members that the app calls.
package com.sigmob.windad;

import android.Manifest;
import android.app.Activity;

public class WindAds {
    private static final WindAds sharedAds = new WindAds();

    public static WindAds sharedAds() {
        return sharedAds;
    }

    public void startWithOptions(Activity activity, WindAdOptions options) {
    }

    public static void requestPermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
}
