/* Stand-in for the Facebook SDK 3 SessionDefaultAudience (not served by any registry): who sees what the app posts. */
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
