/*
 * Stand-in for the AdMob SDK's targeting settings (the ad network is not rebuilt here): it keeps
 * what it is given.
 */
package com.admob.android.ads;

import java.util.GregorianCalendar;

public class AdManager {

	public enum Gender {
		MALE, FEMALE
	}

	private static boolean allowUseOfLocation = false;
	private static String[] testDevices = null;
	private static Gender gender = null;
	private static GregorianCalendar birthday = null;

	public static void setAllowUseOfLocation(boolean allow) {
		allowUseOfLocation = allow;
	}

	/**
	 * Only stored here; the AdMob SDK serves test ads to the listed devices.
	 */
	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}

	public static void setGender(Gender g) {
		gender = g;
	}

	public static Gender getGender() {
		return gender;
	}

	public static void setBirthday(GregorianCalendar calendar) {
		birthday = calendar;
	}

	public static GregorianCalendar getBirthday() {
		return birthday;
	}
}
