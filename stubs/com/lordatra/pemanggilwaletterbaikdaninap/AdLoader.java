// Stands in for the ad network's loader, which is not rebuilt here: no ads are served.
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /**
     * With no ad to show, the ad layout is left empty and hidden.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /**
     * No ad is loaded, so there is nothing to refresh.
     */
    public static void refresh() {
    }

    /**
     * No interstitial is shown, so there is nothing to follow up.
     */
    public static void onInterstitialFinished() {
    }
}
