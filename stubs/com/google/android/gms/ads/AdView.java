// Stand-in for the ad SDK's banner view: no registry here serves the ad library, and no ad
// service is reached. It takes a banner's size and shows a plain solid bar once a request loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The id is dropped. The SDK keeps it, and its loadAd throws when no id or size was set, which
     * this stub never does.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        // This paints at once and fires no AdListener callbacks, unlike the SDK's asynchronous
        // network load.
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    public void destroy() {
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mAdSize == null ? 0
                : Math.round(mAdSize.heightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
