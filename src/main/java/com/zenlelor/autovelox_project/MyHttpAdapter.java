package com.zenlelor.autovelox_project;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zenlelor.autovelox_project.db.DbAdapter;
import com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestWithPicture;
import com.zenlelor.autovelox_project.util.MyApplication;
import com.zenlelor.autovelox_project.util.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * Contiene tutte le funzioni relative alla comunicazione http server-client, quindi tipo quelle di registrazione al servizio, quelle di rrequest etc..
 */
public class MyHttpAdapter {

    public static String RESPONCE_REGISTRATION = "responce_registration";
    /**
     * These are the values used for TIPOLOGIA_RICERCA.
     */
    public static final int TIPOLOGIA_RICERCA_VICINANZA = 0;
    public static final int TIPOLOGIA_RICERCA_DISTANZA = 1;
    public static final int TIPOLOGIA_RICERCA_KEYWORD = 2;
    public static final int TIPOLOGIA_RICERCA_CATEGORIA = 3;
    public static String TAG = "MyHttpScheduler";
    public static int TIPOLOGIA_RICERCA;
    /**
     * A reusable hashmap.
     * (hashmaps are a work horse when you use asyncHttpRequest)
     */
    HashMap<String, String> reusableData;
    /**
     * A reusable AsyncHttpRequest
     */
    AsyncHttpRequest reusableAsyncHttpRequest;
    private SharedPreferences mPrefs;
    private Bundle mGeneralState;
    private DbAdapter mDbAdapter;
    private Handler UIHandler;
    private Context mCtx;
    private Timer clockTimer;
    private boolean isStarted;
    /**
     * A boolean to flag errors in a response.
     */
    boolean errorInResponse;

    static MyResultsListener mResultsListener;

    /**
     * Metodo per settaggio listener dei risultati
     *
     * @param resultsListener
     */
    public static void setMyResultsListener(MyResultsListener resultsListener) {
        mResultsListener = resultsListener;
    }

    /**
     * Listener notificato sui risultati delle ricerche
     */
    public interface MyResultsListener {
        public void onMyResultsChanged();

        public void onSearchStarted();

        public void onSearchFinished();
    }

    /**
     * Creates a myhttp adapter, the unit that sends http requests to the server.
     *
     * @param dba
     */
    public MyHttpAdapter(Bundle generalState, DbAdapter dba, SharedPreferences prefs, Handler handler, Context ctx) {
        mPrefs = prefs;
        mGeneralState = generalState;
        mDbAdapter = dba;
        UIHandler = handler;
        this.mCtx = ctx;

    }



    /**
     * Stop the clock if the clock is running
     */
    public void stop() {
        // A cancelled Timer cannot schedule again, so start always builds a new one.
        if (isStarted) {
            clockTimer.cancel();
            isStarted = false;
        }
        Main.logWrite(TAG, "task stop timer");
    }

    /**
     * Returns if the scheduler is started or not.
     *
     * @return
     */
    public boolean isStarted() {
        return isStarted;
    }

    private class Task extends TimerTask {

        public void run() {

        }
    }

    /**
     * Start the clock, if it is not already running.
     *
     * @param delayInMiliS
     * @param timeIntervalInMilis
     */
    public void start(int delayInMiliS, int timeIntervalInMilis) {
        Main.logWrite(TAG, "start: avvio timer se non avviato");
        // A second start without stop keeps the first timer along with its delay and interval.
        if (!isStarted) {
            isStarted = true;
            clockTimer = new Timer();
            // Delay and interval are in milliseconds, and the task repeats until stop.
            clockTimer.schedule(new Task(), delayInMiliS,
                    timeIntervalInMilis);
        }
    }

    /**
     * Esegue il task una volta sola su un nuovo timer, senza interrompere il timer periodico
     */
    public void requestNow() {
        Main.logWrite(TAG, "request now");
        final Timer clockTimerOneShoot = new Timer();
        clockTimerOneShoot.schedule(new Task() {
            public void run() {
                super.run();
                // Cancelling after the single run lets this one-shot timer's thread end.
                clockTimerOneShoot.cancel();
            }
        }, 0);

    }


    /**
     * Request the running campaigns from the server.
     *
     * @param responder
     */
    public void getCampagne(
            AsyncHttpRequestListener responder) {

        /** Setting command code */
        reusableData = new HashMap<String, String>();
        reusableData.put("command", "general-getCampagne");
        reusableData.put("device_command", "1");

        // UDID is an empty string if it was never stored.
        reusableData.put("UDID", mPrefs.getString("UDID", ""));

        /** Adding my application code */
        reusableData.put("idApp", "11");
        try {
            // If the package lookup fails, AppVersion is left out and the request is still sent.
            reusableData.put("AppVersion", String.valueOf(mCtx.getPackageManager().getPackageInfo(
                    mCtx.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        Main.logWrite(TAG, "ADV richiesta invio:" + reusableData.toString());

        reusableAsyncHttpRequest = new AsyncHttpRequest(
                0, reusableData,
                responder);
        /** Perform the request */
        reusableAsyncHttpRequest.execute(
                "http://api.example/device");
    }


    /**
     * Passa al server i dati facebook dell'utente per la registrazione della versione facebook
     * e attende la risposta.
     *
     * @param idFacebook
     * @param userName
     * @return true se la risposta del server e' valida
     */
    public boolean facebookTestVersionReg(
            String idFacebook,
            String userName) {
        Main.logWrite(TAG, "FACEBOOK TEST VERSION REG ");
        boolean going_ok = true;
        reusableData = new HashMap<String, String>();
        reusableData.put("command", "user-facebookTestVersionReg");
        reusableData.put("device_command", "1");

        reusableData.put("UDID", mPrefs.getString("UDID", ""));
        reusableData.put("os", "2");
        reusableData.put("osVersion", Build.VERSION.RELEASE);

        reusableData.put("facebookId", idFacebook);
        reusableData.put("username", userName);

        reusableData.put("idApp", Integer.toString(11));


        // This is reset before each request because the listener only ever sets it to true.
        errorInResponse = false;

        reusableAsyncHttpRequest = new AsyncHttpRequest(
                0, reusableData,
                new AsyncHttpRequestListener() {

                    @Override
                    public void onHttpResponseSeparateThread(Object response, int id) {

                    }

                    @Override
                    public void onHttpResponse(Object response, int id) {
                        Main.logWrite(TAG, "FACEBOOK risposta del server" + response);
                        // la risposta e' la data di inizio registrata dal server (in secondi)
                        long idPuntoAsdaPass = 0;

                        try {
                            idPuntoAsdaPass = Long.parseLong(response.toString().trim());
                        } catch (NumberFormatException e) {
                            errorInResponse = true;
                        }
                        Main.logWrite(TAG, "FACEBOOK vi è errore?" + errorInResponse);
                        // An empty or non-numeric body, or a value below 10, counts as an error
                        // and shows dialog 8.
                        if (errorInResponse || response.toString().length() == 0 || idPuntoAsdaPass < 10) {
                            errorInResponse = true;
                            Main.showFragmentDialog(8);
                            Main.logWrite(TAG, "FACEBOOK visualizzo il dialog");
                        } else {
                            Main.logWrite(TAG, "FACEBOOK Per la registrazione facebook non sono in errore");
                            // The server value is in seconds, so the milliseconds are divided by
                            // 1000.
                            long dataAttuale = System.currentTimeMillis() / 1000;
                            Main.logWrite(TAG, "FACEBOOK data attuale: " + dataAttuale + "data server: " + idPuntoAsdaPass);
                            // validita' dell'abbonamento con tolleranza sull'orologio del server
                            if (dataAttuale - idPuntoAsdaPass < DbAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK + DbAdapter.NUMERO_SECONDI_TOLLERANZA && idPuntoAsdaPass < dataAttuale + DbAdapter.NUMERO_SECONDI_TOLLERANZA) {
                                mDbAdapter.insertFacebookVersion(idPuntoAsdaPass);
                                ((Main) MyApplication.getMainActivity()).richiediAggiornamentoSituazioneAcquisti(null, "httpadapter", true);
                                Main.logWrite(TAG, "FACEBOOK inserisco i dati di facebook nel db");
                            } else {
                                // A start time outside the window shows dialog 4 and leaves the
                                // database unchanged.
                                Main.showFragmentDialog(4);
                                Main.logWrite(TAG, "FACEBOOK non puoi bello mi!!");
                            }
                        }
                    }

                    @Override
                    public void onHttpRequestPreExecute(int id) {
                    }
                });

        try {
            String result = "";
            Main.loadingScreenOn();
            result = (String) reusableAsyncHttpRequest
                    .execute("http://ads.example/device").get();
            Main.loadingScreenOff();
            // The method returns true only if no error was flagged once get returns. Errors and
            // the caught exceptions give false.
            if (!errorInResponse) {
                return going_ok;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;


    }

    /**
     * Request for editing, cancelling or inserting a new PDI
     *
     * @param insertInDb  true se si deve scrivere la modifica nel DB locale (quello di modifica PDI)
     * @param idDB        id interno al DB locale (quello di modifica PDI)
     * @param id          id del PDI nel DB centrale
     * @param latitude
     * @param longitude
     * @param limite
     * @param tipo
     * @param verso
     * @param SM
     * @param descrizione
     * @param picturePath
     * @param vlat
     * @param vlng
     * @param vvelocity
     * @param vaccuracy
     * @param vang
     * @param eliminata
     * @param responder
     * @return id della postazione nel DB locale
     */
    public int editPDI(
            boolean insertInDb,
            int idDB,
            int id,
            double latitude,
            double longitude,
            int limite,
            int tipo,
            int verso,
            int SM,
            String descrizione,
            final String picturePath,
            String vlat,
            String vlng,
            String vvelocity,
            String vaccuracy,
            String vang,
            boolean eliminata,
            final AsyncHttpRequestListener responder) {

        //dbamp è un oggetto che permette l'accesso al database di postazioni da modificare
        DbAdapterModificaPostazioni dbamp = DbAdapterModificaPostazioni.getInstance(mCtx);
        // The shared instance may have been closed, so it is reopened before use, here and in the
        // callback.
        if (!dbamp.isOpen()) {
            dbamp.open();
        }

        if (insertInDb) {
            // With insertInDb the local row is written first and idDB becomes the id editItem
            // returns. Otherwise the given idDB is sent as it is.
            idDB = (int) dbamp.editItem(idDB, id, tipo, latitude, longitude, verso, SM, limite, descrizione, picturePath, vlat, vlng, vvelocity, vaccuracy, vang, eliminata);
        }

        reusableData = new HashMap<String, String>();
        reusableData.put("command", "pdi-editPDI");
        reusableData.put("device_command", "1");
        reusableData.put("UDID", mPrefs.getString("UDID", ""));
        // ID_PDI is empty when id is 0, O plus the magnitude for a negative id (-42 gives O42),
        // and F plus the id for a positive one (17 gives F17).
        if (id == 0) {
            reusableData.put("ID_PDI", "");
        } else if (id < 0) {
            reusableData.put("ID_PDI", "O" + String.valueOf(-id));
        } else {
            reusableData.put("ID_PDI", "F" + String.valueOf(id));
        }
        reusableData.put("lat", String.valueOf(latitude));
        reusableData.put("lng", String.valueOf(longitude));
        reusableData.put("verso", String.valueOf(verso));
        reusableData.put("limit", String.valueOf(limite));
        reusableData.put("type", String.valueOf(tipo));
        reusableData.put("SM", String.valueOf(SM));
        reusableData.put("descrizione", descrizione);
        reusableData.put("vlat", vlat);
        reusableData.put("vlng", vlng);
        reusableData.put("vvelocity", vvelocity);
        reusableData.put("vaccuracy", vaccuracy);
        reusableData.put("vverso", vang);
        reusableData.put("eliminato", eliminata ? "1" : "0");
        String SecretKeyPushApproved = "SECRET_KEY_PLACEHOLDER";
        // RTK is the md5 of the key, the latitude as Java formats a double, and vlat joined as
        // text. The server has to build the same string, so changing the latitude format changes
        // the hash.
        reusableData.put("RTK", Utils.md5(SecretKeyPushApproved + latitude + vlat));
        reusableData.put("idApp", Integer.toString(11));
        reusableData.put("DBVersion", String.valueOf(2));

        Main.logWrite(TAG, "SINCRO invio al server :" + reusableData);

        // The local id is the request id, so the id in the callback names the local row.
        final int idPdiInDB2 = idDB;

        /**
         * Request for edit PDI to the server.
         */

        AsyncHttpRequestWithPicture ahrwp = new AsyncHttpRequestWithPicture(idPdiInDB2, reusableData, picturePath,
                new AsyncHttpRequestListener() {

                    @Override
                    public void onHttpResponseSeparateThread(Object response, int id) {
                        if (responder != null) {
                            responder.onHttpResponseSeparateThread(response, id);
                        }
                    }

                    @Override
                    public void onHttpResponse(Object response, int id) {
                        // A reply starting with 1 is a success. Index 2 holds O or F and the
                        // digits start at index 3, so 1xO42 gives -42 and 1xF17 gives 17.
                        if (response.toString().length() > 0 && response.toString().substring(0, 1).equals("1")) {
                            int idPdi = Integer.parseInt(response.toString().substring(3, response.toString().length()));
                            if (response.toString().substring(2, 3).equals("O")) {
                                idPdi = -idPdi;
                            }
                            Main.logWrite(TAG, "SINCRO ARRIVA RISPOSTA SERVER: " + response.toString() + " inserisco " + idPdi);
                            if (!dbamp.isOpen()) {
                                dbamp.open();
                            }
                            // This stores the server id returned for the local row.
                            dbamp.setPostazioneSincro(id, idPdi);
                            if (responder != null) {
                                responder.onHttpResponse(idPdi, id);
                            }
                        } else {
                            Main.logWrite(TAG, "SINCRO ARRIVA RISPOSTA SERVER: HO ERRORE");
                            if (responder != null) {
                                // On failure the responder gets 0 for both the value and the id.
                                responder.onHttpResponse(0, 0);
                            }
                        }
                    }

                    @Override
                    public void onHttpRequestPreExecute(int id) {
                        if (responder != null) {
                            responder.onHttpRequestPreExecute(id);
                        }
                    }
                }

        );

        ahrwp.execute("http://api.example/device");

        // Returns the local id at once. The server answer arrives later through responder.
        return idPdiInDB2;
    }

}
