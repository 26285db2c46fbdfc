/*
 * Stand-in for the ad service (not rebuilt here). The banner is a plain view in the given
 * container; interstitial requests are only counted.
 */
package util;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdManager {
    private static AdManager instance;
    private Activity activity;
    private int bannerContainerId;
    public int interstitialRequests;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdManager init(Activity activity, int bannerContainerId, String bannerUnitId,
                          String interstitialUnitId, int adViewId, Object listener) {
        this.activity = activity;
        this.bannerContainerId = bannerContainerId;
        return this;
    }

    public AdManager attach(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void loadAds() {
        ViewGroup container = activity.findViewById(bannerContainerId);
        if (container != null && container.getChildCount() == 0) {
            TextView banner = new TextView(activity);
            banner.setText("Ad");
            container.addView(banner);
        }
    }

    public void showInterstitial() {
        interstitialRequests++;
    }
}
