/*
 * Stand-in for the Greystripe SDK's banner view (the ad network is not rebuilt here): a plain bar
 * that shows where the banner stands, keeping the listeners it is given.
 */
package com.greystripe.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends TextView {

	private List<BannerListener> listeners = new ArrayList<BannerListener>();
	private int refreshes = 0;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.parseColor("#6a1b9a"));
	}

	public void addListener(BannerListener listener) {
		listeners.add(listener);
	}

	public List<BannerListener> getListeners() {
		return listeners;
	}

	/**
	 * Never calls the listeners here; the Greystripe banner loads an ad and reports to them.
	 */
	public void refresh() {
		refreshes++;
		post(new Runnable() {
			public void run() {
				setText("Greystripe banner " + refreshes);
			}
		});
	}
}
