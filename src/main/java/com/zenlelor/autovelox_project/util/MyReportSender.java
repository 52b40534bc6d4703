/*
 * Turns an ACRA crash report into a URL-encoded UTF-8 form POST. send builds a fixed list of
 * name/value fields: device identifiers, OS and app version, a fixed level and tag, the stack
 * trace and a block of extra report fields. It then executes the POST synchronously with a fresh
 * DefaultHttpClient. sendCustomLog builds a similar set of fields in a map from the caller's
 * level, tag, log line and extra text, and passes it with the same URL to AsyncHttpRequest. The
 * context, held by an instance or passed to the static method, supplies ANDROID_ID and the package
 * version code.
 */
package com.zenlelor.autovelox_project.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyReportSender implements ReportSender {

	/**
	 * Needed inside send for getContentResolver (ANDROID_ID) and getPackageManager (versionCode).
	 */
	Context mCtx;

	public MyReportSender(Context ctx) {
		// permette di accedere al content resolver
		mCtx = ctx;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {

		// Any failure (network, package lookup, encoding) is printed and handed back to ACRA as a
		// ReportSenderException, so the report is kept for a later attempt.
		try {

			// create the client
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost( "http://reports.example/device");

			// add the parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command",
					"user-sendReport"));
			nameValuePairs.add(new BasicNameValuePair("device_command", "1"));
			nameValuePairs.add(new BasicNameValuePair("OS", "2"));
			nameValuePairs.add(new BasicNameValuePair("idApp", "11"));
			nameValuePairs.add(new BasicNameValuePair("UDID", Settings.Secure
					.getString(mCtx.getContentResolver(),
							Settings.Secure.ANDROID_ID)));
			nameValuePairs.add(new BasicNameValuePair("OSVersion", String
					.valueOf(android.os.Build.VERSION.SDK_INT)));
			nameValuePairs.add(new BasicNameValuePair("DeviceModel", Build.MANUFACTURER
					+ " - " + Build.MODEL));
			// getPackageInfo can throw NameNotFoundException; like every other failure here it
			// reaches the catch below and becomes a ReportSenderException.
			nameValuePairs.add(new BasicNameValuePair("AppVersion", String
					.valueOf(mCtx.getPackageManager()
							.getPackageInfo(mCtx.getPackageName(), 0).versionCode)));
			nameValuePairs.add(new BasicNameValuePair("Level", "1"));
			nameValuePairs.add(new BasicNameValuePair("TAG", "ACRA"));

			nameValuePairs.add(new BasicNameValuePair("Log", report
					.get(ReportField.STACK_TRACE)));

			// Five report fields are joined as "NAME: value" and separated by blank lines; a field
			// absent from the report is concatenated as the text "null".
			nameValuePairs.add(new BasicNameValuePair("Extra", "AVAILABLE_MEM_SIZE: "
					+ report.get(ReportField.AVAILABLE_MEM_SIZE) + "\n"+"\n"
					+ "TOTAL_MEM_SIZE: "
					+ report.get(ReportField.TOTAL_MEM_SIZE) + "\n"+"\n"
					+ "DEVICE_FEATURES: "
					+ report.get(ReportField.DEVICE_FEATURES) + "\n"+"\n"
					+ "ENVIRONMENT: "
					+ report.get(ReportField.ENVIRONMENT) + "\n"+"\n"
					+ "CRASH_CONFIGURATION: "
					+ report.get(ReportField.CRASH_CONFIGURATION)));

			// Url Encoding the POST parameters
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));

			// The response is not read; the POST counts as sent unless execute throws, for example
			// on a network error.
			httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
			throw new ReportSenderException("Crash report not sent", e);
		}

	}
	
	public static void sendCustomLog(final Context ctx, int LogLevel, String tag, String LogLine,
			String ExtraMessage) {

		try {
			
			HashMap<String, String> loghm = new HashMap<String, String>();
			loghm.put("command", "user-sendReport");
			loghm.put("device_command", "1");
			loghm.put("OS", "2");
			loghm.put("UDID", Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID));
			loghm.put("OSVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
			loghm.put("DeviceModel", Build.MANUFACTURER
					+ " - " + Build.MODEL);
			loghm.put("AppVersion", String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode));
			// send fixes Level to "1" and TAG to "ACRA", but here the level and tag come from the
			// caller.
			loghm.put("Level", String.valueOf(LogLevel));
			loghm.put("TAG", tag);
			loghm.put("Log", LogLine);

			loghm.put("Extra", ExtraMessage);
			
	    	AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(0, loghm, null);
			
	    	asyncHttpRequest.execute("http://reports.example/device");
			
		} catch (Exception e) {
			// Errors raised while building the map, such as a failed package lookup, are only
			// printed. sendCustomLog never throws to its caller, and in that case the log is
			// simply not sent.
			e.printStackTrace();
		}
		
	}
	
}
