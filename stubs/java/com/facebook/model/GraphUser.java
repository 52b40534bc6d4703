/* Stand-in for the Facebook SDK 3 GraphUser (not served by any registry): the signed-in user as the me-request returns it. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

	String getId();

	String getName();

	JSONObject getInnerJSONObject();
}
