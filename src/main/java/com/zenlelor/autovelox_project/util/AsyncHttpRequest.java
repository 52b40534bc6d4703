/*
 * Runs a form POST as an AsyncTask and delivers the body to the optional listener under its type,
 * first from the worker thread and then on the UI thread. A failure or any non-200 status delivers
 * an empty string rather than an error.
 */
package com.zenlelor.autovelox_project.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the fields of mData as a URL-encoded form POST to params[0], and reports the body to the
 * listener under type; the sibling of AsyncHttpRequestWithPicture without the picture.
 */
public class AsyncHttpRequest extends AsyncTask<String, String, String> {

	private HashMap<String, String> mData = null;// post data
	private final AsyncHttpRequestListener mainClass;
	private final int type;

	public AsyncHttpRequest(int exType, HashMap<String, String> data, AsyncHttpRequestListener exMainClass) {
		this.mData = data;
		this.mainClass = exMainClass;
		this.type = exType;
	}

	protected String doInBackground(String... params) {
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPostRequest = new HttpPost(params[0]);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field, encoded in UTF-8.
			for (String key : mData.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, mData.get(key)));
			}
			httpPostRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPostRequest);
			// Any status other than 200 leaves result empty; the exception handler below leaves it
			// empty as well.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mainClass != null) {
			// Called on the worker thread before onPostExecute, so a listener can do slow work
			// with the body there and update views later in onHttpResponse.
			mainClass.onHttpResponseSeparateThread(result, type);
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		if (mainClass != null) {
			mainClass.onHttpRequestPreExecute(type);
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		// Runs on the UI thread with the same body already passed to onHttpResponseSeparateThread.
		if (mainClass != null) {
			mainClass.onHttpResponse(result, type);
		}
	}

}
