// Stand-in for Google Mobile Ads, which no registry serves: callbacks of an ad.
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
