/* Stand-in for the Facebook SDK 3 SessionState (not served by any registry): the states a stand-in Session goes through. */
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED
}
