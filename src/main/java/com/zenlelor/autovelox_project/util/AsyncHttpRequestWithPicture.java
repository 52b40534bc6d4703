/*
 * Sends a multipart POST of text fields plus an optional JPEG picture off the UI thread and hands
 * the server's reply to a listener. onPreExecute notifies the listener on the UI thread.
 * doInBackground optionally waits, builds and sends the request, reads the body only on a 200
 * reply, and then calls the listener from the worker thread. The same string then reaches
 * onPostExecute, which calls the listener on the UI thread. The type given at construction is
 * passed unchanged to all three callbacks.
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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequestWithPicture extends AsyncTask<String, String, String> {

	/**
	 * Each entry becomes one text part; if the map is null, iterating it throws, the catch below
	 * takes over and no request is sent.
	 */
	private HashMap<String, String> mData = null;// post data
	private final AsyncHttpRequestListener mainClass;
	private final int type;
	/**
	 * Path of an image file to decode; null means no picture part is added.
	 */
	private String mImage;
	/**
	 * Delay in milliseconds applied at the start of doInBackground; 0 or less means no wait.
	 */
	private int timeToSleep = 0; //imposta un tempo di attesa-ritardo per l'asyncronous

	public AsyncHttpRequestWithPicture(int exType, HashMap<String, String> data, String image,
									   AsyncHttpRequestListener exMainClass) {
		/**
		 * constructor
		 */
		this.mData = data;
		this.mainClass = exMainClass;
		this.type = exType;
		this.mImage = image;
	}

	/**
	 * Only affects a run if called before doInBackground starts, because the value is read once at
	 * its top.
	 */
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
			    // If the sleep is interrupted, the stack trace is printed and the request still
			    // goes ahead.
			    Thread.sleep(timeToSleep);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
		}

		// Stays empty unless a 200 body is read, so listeners get "" both for error statuses and
		// for caught exceptions.
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		// params[0] is the target URL, so execute must be given at least one argument.
		HttpPost httpPostRequest = new HttpPost(params[0]);

		MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
		multiPartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {

			Iterator<String> iterator = mData.keySet().iterator();
			while (iterator.hasNext()) {
				String key =iterator.next();
				multiPartEntityBuilder.addTextBody(key, mData.get(key));
			}

			// This inner try means a failure while decoding or compressing the image only drops
			// the picture part; the text fields are still sent.
			try {
				if (mImage!=null) {
					bm = BitmapFactory.decodeFile(mImage);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Re-encodes the file as JPEG at quality 75 of 100, whatever its original
					// format, and sends it as part "picture" with MIME type image/jpeg.
					bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					byte[] data = bos.toByteArray();

					ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", "forest.jpg");
					Main.logWrite(TAG, "SINCRO INVIO I DATI: IMMAGINE " + mImage);
					multiPartEntityBuilder.addPart("picture", bab);
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}

			httpPostRequest.setEntity(multiPartEntityBuilder.build());

			// execute request; using DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPostRequest);
			HttpEntity entity = null;
			// get response
			StatusLine statusLine = response.getStatusLine();
			// Any other status, e.g. 201 or 500, leaves result empty.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				entity = response.getEntity();
				byte[] data = EntityUtils.toByteArray(entity);
				// The body is decoded as UTF-8 regardless of any charset the response declares.
				result = new String(data, "UTF-8");

			}

			if (mImage!=null) {
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both success and caught failures; each task uses its own client, which is
		// shut down here.
		httpClient.getConnectionManager().shutdown();

		//chiamata al metodo della classe principale
		if (mainClass != null) {
			// Called on the background thread before onPostExecute, so this callback must not
			// touch views.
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
			// Runs on the UI thread before doInBackground starts.
			mainClass.onHttpRequestPreExecute(type);
		}
	}

	@Override
	protected void onPostExecute(final String result) {

		/**
		 * server's response
		 */

		if (mainClass != null) {
			// UI thread; receives the same string that doInBackground returned.
			mainClass.onHttpResponse(result, type);
		}
	}

}
