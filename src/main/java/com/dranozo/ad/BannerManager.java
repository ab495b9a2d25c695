/*
 * Rotates between two ad banners that already exist in the activity's layout, showing one at a
 * time and moving to the next whenever the visible one reports a failed load. The constructor must
 * run on the main thread. It looks up both views, attaches the listeners, passes the stored gender
 * and birthday to AdMob targeting, and shows the AdMob banner first. The failure callbacks call
 * switchBanner, which hides the current view, advances currentBanner with wraparound and calls
 * showBanner. While the Greystripe banner is visible, a Timer refreshes it, and destroy cancels
 * that timer.
 */
package com.dranozo.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.dranozo.brainvita.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the ad banners for you
 * 
 */
public class BannerManager {

	private static final String TAG = "BannerManager";

	/**
	 * switchBanner moves through these ids by incrementing and wraps after GS_AD, so the rotation
	 * follows their numeric order.
	 */
	private static final int ADMOB_AD = 1;
	private static final int GS_AD = 2;
	private static final int QW_AD = 3;

	/**
	 * Read by both listeners to ignore failures from a hidden banner; it is changed only inside
	 * switchBanner's UI-thread runnable.
	 */
	private int currentBanner = ADMOB_AD;
	private Activity activity = null;
	private Looper looper = null;

	private AdView admobAd = null;
	private BannerView gsAd = null;
	/**
	 * A new Timer is made each time the Greystripe banner is shown, and it is cancelled when
	 * switching away or in destroy.
	 */
	private Timer gsTimer = null;

	private ViewGroup container = null;

	/**
	 * These are the various ad listeners so that we can automatically switch to
	 * next provider in case the current one fails.
	 */
	private AdListener admobListener = new AdListener() {

		// A failure switches only when AdMob is the current provider, so a late callback from the
		// hidden view does not rotate the banners a second time.
		public void onFailedToReceiveAd(AdView adView) {
			if (currentBanner == ADMOB_AD) {
				switchBanner();
			}
		}

		public void onFailedToReceiveRefreshedAd(AdView adView) {
			if (currentBanner == ADMOB_AD) {
				switchBanner();
			}

		}

		public void onReceiveAd(AdView adView) {
		}

		public void onReceiveRefreshedAd(AdView adView) {
		}
	};

	private BannerListener gsListener = new BannerListener() {

		public void onFailedToReceiveAd(BannerView bannerView) {
			if (currentBanner == GS_AD) {
				switchBanner();
			}

		}

		public void onReceivedAd(BannerView bannerView) {
		}
	};

	/**
	 * Constructor
	 * 
	 * @param currentActivity
	 *            the activity to which this class is attached
	 */
	public BannerManager(Activity currentActivity) {
		activity = currentActivity;
		looper = currentActivity.getMainLooper();
		// init and showBanner touch views directly, which Android allows only on the thread that
		// created them.
		if (looper.getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException(
					"This should be called from main thread");
		}
		init();
		showBanner();
	}

	/**
	 * Gets the various views associated with the activity and initializes the
	 * parameters
	 */
	private void init() {
		SharedPreferences pref = activity.getSharedPreferences(
				"com.dranozo.brainvita.pref", Context.MODE_PRIVATE);

		GSSDK.initialize(activity, "YOUR_GREYSTRIPE_APP_ID");
		admobAd = (AdView) activity.findViewById(R.id.ad);
		admobAd.setAdListener(admobListener);
		container = (ViewGroup) activity.findViewById(R.id.RelativeLayout01);

		gsAd = (BannerView) activity.findViewById(R.id.gsAd);
		gsAd.addListener(gsListener);
		AdManager.setAllowUseOfLocation(true);
		AdManager.setTestDevices(new String[] {
			"emulator"
		});
		String sex = pref.getString("sex", null);
		// Calling equalsIgnoreCase on the literal copes with a missing (null) preference, and any
		// other value leaves the gender unset.
		if ("male".equalsIgnoreCase(sex)) {
			AdManager.setGender(AdManager.Gender.MALE);
		} else if ("female".equalsIgnoreCase(sex)) {
			AdManager.setGender(AdManager.Gender.FEMALE);
		}
		String birthday = pref.getString("birthday", null);
		// The stored birthday must match MM/dd/yyyy; a value that does not parse is dropped
		// silently and the birthday stays unset.
		if (birthday != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			try {
				Date date = dateFormat.parse(birthday);
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				AdManager.setBirthday(calendar);
			} catch (ParseException e) {

			}
		}
	}

	/**
	 * Switches banner from current provider to next provider
	 */
	private void switchBanner() {
		// runOnUiThread keeps the view changes on the main thread, whatever thread delivers the
		// listener callback.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (currentBanner) {
				case ADMOB_AD:
					admobAd.setVisibility(View.GONE);
					break;

				case GS_AD:
					gsAd.setVisibility(View.GONE);
					// gsTimer is non-null here because showBanner created it when GS_AD became
					// current.
					gsTimer.cancel();
					break;
				}
				// Example: from GS_AD (2) the increment gives 3, which is greater than GS_AD, so
				// the rotation returns to ADMOB_AD (1).
				currentBanner++;
				if (currentBanner > GS_AD) {
					currentBanner = ADMOB_AD;
				}
				showBanner();
			}
		});

	}

	/**
	 * Stops the Greystripe refresh, for the activity's onDestroy
	 */
	public void destroy() {
		// gsTimer stays null if the Greystripe banner was never shown.
		if (gsTimer != null) {
			gsTimer.cancel();
		}
	}

	/**
	 * Shows the banner from current provider
	 */
	private void showBanner() {
		switch (currentBanner) {
		case ADMOB_AD:
			admobAd.setVisibility(View.VISIBLE);
			break;

		case GS_AD:
			gsAd.setVisibility(View.VISIBLE);
			// The banner refreshes once right away; the timer then refreshes it every 120 * 1000
			// ms = 2 minutes, first after a 2-minute delay.
			gsAd.refresh();
			gsTimer = new Timer();
			gsTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// This runs on the Timer's own background thread, not the UI thread.
					gsAd.refresh();

				}
			}, 120 * 1000, 120 * 1000);
			break;

		}
	}
}
