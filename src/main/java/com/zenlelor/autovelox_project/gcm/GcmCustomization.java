package com.zenlelor.autovelox_project.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.SplashScreen;
import com.zenlelor.autovelox_project.util.MyApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app-specific parts of push handling: preference keys, server commands, building the
 * notification, and reading the server's registration reply.
 */
public class GcmCustomization {
    public static final int NO_PLAY_SERVICES_NUMERO_APERTURE_REMINDER = 10;
    public static String TAG = "GcmCustomization";
    public static String PREFS_RICEVI_NOTIFICHE_GENERALI = "riceviNotificheType1"; // 1 generale
    public static String PUSH_INCOMING = "push_notification_incoming";
    public static String PUSH_TYPE = "push_notification_type";
    public static String PUSH_MESSAGE = "push_notification_message";
    public static String PUSH_MITTENTE = "push_notification_mittente";
    public static String PREFS_NUMERO_APERTURE = "numero_aperture";
    public static int NOTIFICATION_ID = 1;
    public static String COMMAND_REG = "user-pushReg";
    public static String COMMAND_ACTIVATE_DEACTIVATE_PUSH = "user-pushActivateDeactivate";

    /**
     * Ottengo i dati necessari al server per la registrazione alle push
     * In questo caso è l'"UDID" salvato nelle prefs
     * @param data Mappa in cui inserirli
     * @param ctx contesto
     */
    public static void putUserIdForRegistration(Map<String,String> data, Context ctx)
    {
      // If no UDID is stored, an empty string is sent.
      String UDID = ctx.getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE).getString("UDID", "");
      data.put("UDID",UDID);
    }

    /**
     * Rediriggo il messaggio ricevuto dal server di google
     * @param extras Bundle con i dati della push
     * @param ctx contesto
     */
      public static void  sendNotification(Bundle extras, Context ctx) {
          // Integer.parseInt throws if "type" is missing or not a number, and that happens before
          // anything is saved.
          int type = Integer.parseInt(extras.getString("type"));
          String msg = extras.getString("message");
          SharedPreferences prefs = ctx.getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          // The push is always saved in preferences with PUSH_INCOMING set, so the app can pick it
          // up on its next start even if no notification is shown.
          editor.putInt(PUSH_TYPE, type);
          editor.putString(PUSH_MESSAGE, msg);
          if(extras.containsKey("mittente")) {
              editor.putString(PUSH_MITTENTE, extras.getString("mittente"));
              Main.logWrite(TAG, "il mittente è " +extras.getString("mittente"));
          }
          editor.putBoolean(PUSH_INCOMING, true);
          editor.commit();

          // A system notification is shown only while Main is not running. Otherwise the running
          // Main is told directly.
          if (!Main.isRunning()) {
              switch (type) {
                  case 1:
                      NotificationManager mNotificationManager = (NotificationManager) ctx
                              .getSystemService(Context.NOTIFICATION_SERVICE);
                      PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                              new Intent(ctx, SplashScreen.class), 0);
                      String title = ctx.getString(R.string.app_name);
                      // Inside case 1, type is always 1, so this branch never runs and the title
                      // is always the app name.
                      if (type == 3 && extras.containsKey("mittente")) {
                          title = extras.getString("mittente"); // se manda il tipo mostra il nome di chi ha inviato
                      }
                      NotificationCompat.Builder mBuilder =
                              new NotificationCompat.Builder(ctx)
                                      .setSmallIcon(R.drawable.ic_launcher)
                                      .setContentTitle(title)
                                      .setStyle(new NotificationCompat.BigTextStyle()
                                              .bigText(msg))
                                      .setContentText(msg).setTicker(msg).setLights(0xffffff00, 500, 5000)
                                      .setAutoCancel(true)
                                      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                      mBuilder.setContentIntent(contentIntent);


                      // A fixed NOTIFICATION_ID means each new push replaces the one still
                      // showing.
                      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                      break;

                  default:
                      Main.logWrite(TAG, "arriva la notifica di tipo " + type + ":" + msg);
                      break;
              }
          } else {
              switch (type) {
                  case 1:
                      try {
                          Main.logWrite(TAG, "GCM PROVO AD INVIARE ALL'APP IN ESECUZIONE");
                          ((Main) MyApplication.getMainActivity()).onPushNotificationOnExec(); // invio msg
                          // PUSH_INCOMING is cleared only after Main has handled the push, so the
                          // push is not delivered a second time.
                          editor.remove(PUSH_INCOMING).commit();
                      } catch (Exception e) {
                          Main.logWrite(TAG, "ACTIVITY IS RUNNING MA NON RIESCO AD INVIARE ONPUSHNOTIFICATION");
                      }
                      break;

                  default:
                      Main.logWrite(TAG, "arriva la notifica di tipo " + type + ":" + msg);
                      break;
              }
          }


      }

    /**
     * Elaboro la risposta del server alla registrazione alle push e setto il valore di "ricevi notifiche"
     * @param resp risposta JSON del server
     * @param prefs prefs in cui salvare i valori
     */
    public static void elaboratePushUserData(String resp, SharedPreferences prefs)
      {
          try {
              Main.logWrite(TAG, "GCM ELABORO RISP REG");
              // A non-JSON reply or a missing "ActiveType1" key skips every write, so
              // PREFS_REG_TO_MYSERVER stays unset and registration is retried later.
              JSONObject JSONresp = new JSONObject(resp);
              int activeTypeGenerica = JSONresp.getInt("ActiveType1");
              SharedPreferences.Editor editor = prefs.edit();
              // Only the value 1 enables general notifications; any other number disables them.
              editor.putBoolean(PREFS_RICEVI_NOTIFICHE_GENERALI, (activeTypeGenerica == 1));
              // setto flag che dice che le notifiche sono state salvate correttamente al mio server
              editor.putBoolean(GcmAdapter.PREFS_REG_TO_MYSERVER, true);
              editor.commit(); // commit sincrono: il metodo è invocato da un thread in background
              Main.logWrite(TAG, "GCM HO SALVATO NELLE PREFS: NOTIFICHE GENERALI " + prefs.getBoolean(PREFS_RICEVI_NOTIFICHE_GENERALI, false));
          }
          catch(JSONException e){e.printStackTrace();}
      }

}
