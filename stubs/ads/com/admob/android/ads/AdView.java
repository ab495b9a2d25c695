/*
 * Stand-in for the AdMob SDK's banner view (the ad network is not rebuilt here): a plain bar that
 * shows where the banner stands, keeping the listener it is given.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener listener = null;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A fixed label; the real banner fetches ads and calls the listener.
		setText("AdMob banner");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.parseColor("#ffca28"));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public AdListener getAdListener() {
		return listener;
	}
}
