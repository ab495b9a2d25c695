/*
 * Stand-in for the Greystripe SDK's entry point (the ad network is not rebuilt here): it keeps the
 * app id, and with no ad network to ask, displayAd shows no interstitial.
 */
package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;

public class GSSDK {

	private static GSSDK instance = null;

	private String appId = null;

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

	public boolean displayAd(Activity activity) {
		return false;
	}
}
