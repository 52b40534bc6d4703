/*
 * Same task as the picture uploader: it posts form fields and an optional JPEG image in the
 * background and reports the reply to a listener. The callback order is the same: pre-execute on
 * the UI thread, the separate-thread callback from the worker, then the response on the UI thread.
 * Differences: the builder keeps its default multipart mode, fields are added as StringBody parts,
 * and the image part carries no explicit MIME type. The image is also prepared inside the main try
 * block.
 */
package com.zenlelor.autovelox_project.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zenlelor.autovelox_project.Main;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequestWithPictureApache extends AsyncTask<String, String, String> {

	private HashMap<String, String> mData = null;// post data
	private final AsyncHttpRequestListener mainClass;
	private final int type;
	private String mImage;
	/**
	 * Milliseconds to wait before sending; only values above 0 cause a sleep.
	 */
	private int timeToSleep = 0; //imposta un tempo di attesa-ritardo per l'asyncronous

	public AsyncHttpRequestWithPictureApache(int exType, HashMap<String, String> data, String image,
											 AsyncHttpRequestListener exMainClass) {
		/**
		 * constructor
		 */
		this.mData = data;
		this.mainClass = exMainClass;
		this.type = exType;
		this.mImage = image;
	}

	public void setTimeToSleep(int tts) {
		timeToSleep = tts;
	}

	private String TAG = "AsyncHttpRequestWithFile";
	Bitmap bm;

	/**
	 * background
	 */
	protected String doInBackground(String... params) {

		if (timeToSleep>0) {
			try {
			    // An interrupted sleep is only printed; the upload continues.
			    Thread.sleep(timeToSleep);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
		}

		// Left empty unless a 200 response body is read.
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPostRequest = new HttpPost(params[0]);

		MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
		try {

			Iterator<String> iterator = mData.keySet().iterator();
			while (iterator.hasNext()) {
				String key =iterator.next();
				// StringBody uses its own default content type and charset, unlike addTextBody.
				multiPartEntityBuilder.addPart(key, new StringBody(mData.get(key)));
			}

		// The image work shares the outer try, so any exception while preparing it skips the
		// request entirely and listeners receive "".
		if (mImage!=null) {
			bm = BitmapFactory.decodeFile(mImage);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			byte[] data = bos.toByteArray();

			// With no MIME type given, ByteArrayBody sends the part as application/octet-stream.
			ByteArrayBody bab = new ByteArrayBody(data, "forest.jpg");
			Main.logWrite(TAG, "INVIO?");
			multiPartEntityBuilder.addPart("picture",bab);
		}

			httpPostRequest.setEntity(multiPartEntityBuilder.build());
			HttpResponse response = httpClient.execute(httpPostRequest);
			HttpEntity entity = null;
			StatusLine statusLine = response.getStatusLine();
			// Only status 200 fills result; any other code returns "".
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				entity = response.getEntity();
				byte[] data = EntityUtils.toByteArray(entity);
				// Body bytes are decoded as UTF-8 whatever the server declares.
				result = new String(data, "UTF-8");

			}

			if (mImage!=null) {
			}

		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success or any caught exception, releasing the client's connections.
		httpClient.getConnectionManager().shutdown();

		if (mainClass != null) {
			// Invoked on the worker thread, before onPostExecute delivers the same value on the UI
			// thread.
			mainClass.onHttpResponseSeparateThread(result,type);
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		/**
		 * pre execution
		 */

		if (mainClass != null) {
			// Called on the UI thread before the background work begins.
			mainClass.onHttpRequestPreExecute(type);//semplicemente prima della risposta fai qualcosa
		}
	}

	@Override
	protected void onPostExecute(final String result) {

		/**
		 * server's response
		 */

		if (mainClass != null) {
			// Runs on the UI thread with the string returned by doInBackground.
			mainClass.onHttpResponse(result, type);
		}
	}

}
