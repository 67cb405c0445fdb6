// Stand-in for the ad SDK's banner sizes: only the full-width banner the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Always 50 dp here; the SDK's smart banner is 32, 50 or 90 dp depending on screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
