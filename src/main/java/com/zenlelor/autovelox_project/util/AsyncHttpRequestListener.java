package com.zenlelor.autovelox_project.util;

//Riceve gli eventi di una richiesta HTTP asincrona.
//"type" identifica la richiesta presso la classe chiamante.

public interface AsyncHttpRequestListener {

	/**
	 * Called on the background thread, before onHttpResponse, with the same result and type; it
	 * must not touch views.
	 */
	public void onHttpResponseSeparateThread(Object stringa, int type);
	public void onHttpRequestPreExecute(int type);
	/**
	 * Called on the UI thread with the response body, or an empty string when the request failed
	 * or the status was not 200.
	 */
	public void onHttpResponse(Object stringa, int type);
		
	
}
