/* Stand-in for the Facebook SDK 3 internal Validate (not served by any registry): argument checks. */
package com.facebook.internal;

public final class Validate {

	private Validate() {
	}

	public static void notNullOrEmpty(String arg, String name) {
		if (arg == null || arg.length() == 0) {
			throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
		}
	}
}
