package com.zenlelor.autovelox_project.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the device's push registration in shared preferences under "AutoveloxPref" and sends it to
 * the app server. It exists as a single shared instance reached through getIstance.
 */
public class GcmAdapter {
  /**
   * Interface per notificare all'app che la registrazione a Google e al mio server è stata eseguita
   */
  public interface OnPushRegistrationFinishedListener {
    void OnPushRegistrationFinished();
  }

  protected OnPushRegistrationFinishedListener regListener;

  static final String TAG = "GCMAdapter";
  public static final String EXTRA_MESSAGE = "message";
  public static final String PREFS_REG_ID = "GCM_registration_id";
  public static final String PREFS_REG_TO_MYSERVER = "GCM_reg_to_myserver";
  protected static final String PREFS_APP_VERSION = "GCM_appVersion";
  protected static final int MAX_ATTEMPTS = 5;
  protected static final int BACKOFF_MILLI_SECONDS = 2000;
  protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  String regid;
  SharedPreferences prefs;
  Context context;
  GoogleCloudMessaging gcm;
  AtomicInteger msgId = new AtomicInteger();
  /**
   * This is the shared instance. It keeps only the application context of the first Activity
   * passed to getIstance, not the Activity itself.
   */
  static GcmAdapter istanza;

  GcmAdapter(Activity currentAct) {
    // inzializzo  prefs
    prefs = currentAct.getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
    context = currentAct.getApplicationContext();
  }

  /**
   * Only the first call creates the instance; the Activity passed in later calls is ignored.
   */
  public static GcmAdapter getIstance(Activity currentAct)
  {
    Main.logWrite(TAG, "GCM  creo istanza di gcmadapter se null");
    if(istanza == null)
      istanza = new GcmAdapter(currentAct);
    return istanza;
  }

  /**
   * La registrazione ai server di google avviene in background, i dati poi vengono salvati nelle prefs e la registrazione
   * ai miei server viene fatta in un thread asincrono
   * @param visualizzaWarningPlayServices se true, visualizza un messaggio se Google Play Services non sono installati
   * @param listener notificato all'app al termine della registrazione
   */
  public void pushRegistration(boolean visualizzaWarningPlayServices,final OnPushRegistrationFinishedListener listener)
  {
    // The listener is kept in a field so that sendRegistrationIdToBackend can call it once and
    // then clear it on the main thread.
    regListener = listener;
    if (checkPlayServices(visualizzaWarningPlayServices)) {
      gcm = GoogleCloudMessaging.getInstance(context);
      regid = getRegistrationId(context);

      // An empty id means either no registration or an app update that discarded the old one. In
      // both cases a new registration with Google is needed.
      if(regid.length()== 0) {
        Main.logWrite(TAG, "GCM  NON SONO REGISTRATO MI REG A SERVER GOOGLE");
        registerInBackground();
      } else if(!prefs.getBoolean(PREFS_REG_TO_MYSERVER, false))
      {
        Main.logWrite(TAG, "GCM NON SONO REG A MIO SERVER, MI REG");
        // Registration with Google already exists but the server never confirmed it. Only the
        // server step is repeated, on its own thread, because it blocks on network calls and
        // sleeps.
        Thread thread = new Thread() {
          @Override
          public void run() {
            // registro a mio server
            sendRegistrationIdToBackend();
            if(listener!=null)
            {
            }
          }
        };
        thread.start();
      }
    }
  }

  /**
   * Recupero la registrazione da shared, controllando se ho cambiato la versione dell'app
   * @param context app/activty context
   * @return registration ID, or empty string if there is no existing
   */
  private String getRegistrationId(Context context) {
    // The id is tied to the app version code it was obtained under. A mismatch clears both the id
    // and the server flag, so the next pushRegistration starts over.
    String registrationId = prefs.getString(PREFS_REG_ID, "");
    if (registrationId.length() == 0) {
      Main.logWrite(TAG, "GCM Registration not found.");
      return "";
    }
    // Integer.MIN_VALUE is the default so a missing stored version never equals a real version
    // code.
    int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      Main.logWrite(TAG, "App version changed. cancello i vecchi dati");
      prefs.edit().remove(PREFS_REG_TO_MYSERVER).commit();
      prefs.edit().remove(PREFS_REG_ID).commit();
      return "";
    }
    return registrationId;
  }

  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0);
      // The version code is compared with the one saved in storeRegistrationId to detect an app
      // update.
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * The id and the version code are written in one commit, so getRegistrationId never sees one
   * without the other.
   */
  private void storeRegistrationId(Context context, String regId) {
    final int appVersion = getAppVersion(context);
    Main.logWrite(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PREFS_REG_ID, regId);
    editor.putInt(PREFS_APP_VERSION, appVersion);
    editor.commit();
  }

  /**
   * Registro asincroniccamente
   */
  private void registerInBackground() {
    // register blocks on the network, so it runs off the main thread. An IOException skips both
    // storing the id and notifying the server.
    new AsyncTask<Object, Object, Object>() {
      @Override
      protected String doInBackground(Object... params) {
        String msg;
        try {
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          // The id is stored before the server call. If that call then fails, the next
          // pushRegistration only retries the server step.
          regid = gcm.register("YOUR_GCM_SENDER_ID");

          msg = "GCM Device registered, registration ID=" + regid;
          Main.logWrite(TAG, msg);

          storeRegistrationId(context, regid);
          sendRegistrationIdToBackend();
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
          Main.logWrite(TAG, msg);
        }
        return msg;
      }
    }.execute(null, null, null);
  }

  /**
   * @return false se il rinvio al MIO server non è ancora stato eseguito
   */
  public boolean isRegisteredToMyServer()
  {
    return prefs.getBoolean(PREFS_REG_TO_MYSERVER, false);
  }

  /**
   * Invia il registration ID al mio server, riprovando con back-off esponenziale in caso di errore di rete.
   */
  private void sendRegistrationIdToBackend() {
    Main.logWrite(TAG, "GCM INVIO DATI MIO SERVER");
    // Random jitter of 0 to 999 ms is added to the first wait. For example, 2000 plus 437 gives
    // 2437 ms, then 4874, 9748 and 19496 over the five attempts.
    Random r = new Random();
    Map<String, String> params = new HashMap<String, String>();
    params.put("command", GcmCustomization.COMMAND_REG);
    params.put("device_command","1");
    // The value under PREFS_REG_ID is sent as PRI, with an md5 of it plus a fixed suffix sent as
    // PRIC.
    String pri = prefs.getString(PREFS_REG_ID, "error");
    params.put("PRI", pri);
    String nPassConMD5 = Utils.md5(pri + "PRIC_SALT_PLACEHOLDER");
    params.put("PRIC", nPassConMD5);
    // inviare anche OS
    params.put("OS", "2");
    params.put("idApp","11");
    GcmCustomization.putUserIdForRegistration(params,context);

    // Once GCM returns a registration id, we need to register on our server
    // As the server might be down, we will retry it a couple
    // times.
    long backoff = BACKOFF_MILLI_SECONDS + r.nextInt(1000);
    // The loop only repeats when an IOException is thrown from execute or from reading the body.
    // Any response, even one that is not HTTP 200, ends the loop through the return below.
    for (int i = 1; i <= MAX_ATTEMPTS; i++) {
      // invio al server
      try {

        String url = "https://speedcam.example/device";
        String responseBody = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {
          // Add your data
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          for (String key : params.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
          }
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

          // Execute HTTP Post Request
          HttpResponse response = httpclient.execute(httppost);
          StatusLine statusLine = response.getStatusLine();
          Main.logWrite(TAG, "GCM risposta ... 1");
          // A status other than 200 leaves responseBody empty, and it is then handed to
          // elaboratePushUserData.
          if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            // read response
            responseBody = new String(data, HTTP.UTF_8);
          }

        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();

        } finally {
          httpclient.getConnectionManager().shutdown();
        }

        Main.logWrite(TAG, "GCM RISPOSTA SERVER: " + responseBody.toString());
        // A body starting with "0" is treated as refusal, and the server flag stays unset.
        // Anything else is parsed as JSON, and only a successful parse sets the flag.
        if(responseBody.toString().length() > 0 && responseBody.toString().substring(0, 1).equals("0"))
          Main.logWrite(TAG, "GCM errore reg non faccio nulla");
        else
            GcmCustomization.elaboratePushUserData(responseBody.toString(), prefs);
        // The listener is called on the main looper even when the server refused the registration.
        // It is cleared afterwards so it runs at most once per pushRegistration.
        if(regListener!=null) {
          final Handler mainHandler = new Handler(context.getMainLooper());
          final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
              if(regListener!=null) {
                regListener.OnPushRegistrationFinished();
                regListener = null;
              }
            }
          } ;
          mainHandler.post(myRunnable);
        }
        return;
      } catch (IOException e) {
        Main.logWrite(TAG, "GCM Failed to register on attempt " + i + ":" + e);
        // After the last attempt, no further wait happens, and the listener is never called.
        if (i == MAX_ATTEMPTS) {
          break;
        }
        try {
          Main.logWrite(TAG, "GCM Sleeping for " + backoff + " ms before retry");
          Thread.sleep(backoff);
        } catch (InterruptedException e1) {
          // Activity finished before we complete - exit.
          Main.logWrite(TAG, "Thread interrupted: abort remaining retries!");
          // The interrupt flag is set again so the caller can still see that the thread was
          // interrupted.
          Thread.currentThread().interrupt();
          return;
        }
        // increase backoff exponentially
        backoff *= 2;
      }
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. Esclude API 8 e controlla la versione di google play
   */
  public boolean checkPlayServices(boolean visualizzaWarning) {
    // API level 8 is excluded outright, before Play Services is queried.
    if(Build.VERSION.SDK_INT  == 8)
      return false;// disabilito su API 8
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) {
      if(visualizzaWarning)
        Toast.makeText(context, context.getString(R.string.not_google_play_services), Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }

  /**
   * Invio al server i dati di push che l'utente ha
   * @param state nuovo state
   * @param type tipo di config
   */
  public void pushActivateDeactivate(int type, boolean state, AsyncHttpRequestListener responder) {
    Main.logWrite(TAG, "GCM SCRIVO STATO " + state);
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("command", GcmCustomization.COMMAND_ACTIVATE_DEACTIVATE_PUSH);
    data.put("device_command","1");
    data.put("PushType",String.valueOf(type));
    data.put("State",(state)?"1":"0");
    String pri = prefs.getString(PREFS_REG_ID, "error");
    data.put("PRI", pri);
    String nPassConMD5 = Utils.md5(pri + "PRIC_SALT_PLACEHOLDER");
    data.put("PRIC", nPassConMD5);
    // The same fields as registration are sent, including PRI and PRIC from the stored id. If no
    // id is stored, the literal "error" is used.
    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(0, data, responder);
    asyncHttpRequest.execute(new String[]{"https://speedcam.example/device"});
  }
}
