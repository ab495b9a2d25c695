/*
 * Stand-in for the Greystripe SDK's entry point (the ad network is not rebuilt here): it keeps the
 * app id. With no ad network to ask, displayAd shows no interstitial unless a test has made one
 * ready.
 */
package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;

public class GSSDK {

	private static GSSDK instance = null;

	private String appId = null;
	private boolean adReady = false;

	private GSSDK(String appId) {
		this.appId = appId;
	}

	public static GSSDK initialize(Context context, String appId) {
		instance = new GSSDK(appId);
		return instance;
	}

	public static GSSDK getSharedInstance() {
		return instance;
	}

	public void setAdReady(boolean ready) {
		adReady = ready;
	}

	/**
	 * Opens nothing even when ready, unlike the SDK; each setAdReady(true) serves one call.
	 */
	public boolean displayAd(Activity activity) {
		boolean shown = adReady;
		adReady = false;
		return shown;
	}
}
