/*
 * Puts a smart banner ad into the activity's banner container, but only after a probe shows a
 * WebView can be created. startBannerAds probes, then builds and loads the AdView; destroyAds
 * frees it.
 */
package net.torvono.soundbox;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner ad holder. setActivity must be called before startBannerAds.
 */
public class admob {
    private Activity mActivity;
    private Context mContext;
    private LinearLayout mLayout;
    private AdView adView;

    protected void setActivity(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    public void startBannerAds() {
        // Ads are only shown when the WebView is usable
        boolean webViewUnavailable = true;
        try {
            // If either call throws, the flag stays true; otherwise it is true only when no
            // database instance is returned.
            boolean noDatabase = WebViewDatabase.getInstance(mContext) == null;
            new WebView(mContext).clearCache(true);
            webViewUnavailable = noDatabase;
        } catch (Throwable ignored) {

        }
        if (!webViewUnavailable) {
            // Failures while building or loading the banner are swallowed, so the activity runs on
            // without an ad.
            try {
                // Layout
                mLayout = mActivity.findViewById(R.id.admob_banner_layout);
                adView = new AdView(mContext);
                adView.setAdUnitId(mContext.getResources().getString(R.string.admob_banner));
                adView.setAdSize(AdSize.SMART_BANNER);
                mLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Throwable ignored) {

            }
        }
    }

    public void destroyAds() {
        // adView is null when no banner was created.
        if (adView != null) {
            adView.destroy();
        }
    }
}
