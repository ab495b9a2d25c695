/*
 * Stand-in for the Greystripe SDK's banner callbacks (the ad network is not rebuilt here).
 */
package com.greystripe.android.sdk;

public interface BannerListener {

	void onFailedToReceiveAd(BannerView bannerView);

	void onReceivedAd(BannerView bannerView);
}
