package com.zenlelor.autovelox_project.util;

import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Small helpers shared by the server calls.
 */
public class Utils {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of s, 32 characters.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %032x puts back the leading zeros BigInteger
			// drops.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The device's ANDROID_ID, read through the running main activity.
	 */
	public static String getAndroidId() {
		// This needs the main activity registered, which Main.onCreate does first.
		return Settings.Secure.getString(MyApplication.getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
