/* Stand-in for the Facebook SDK 3 FacebookOperationCanceledException (not served by any registry): the error for a dialog the user cancelled. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
