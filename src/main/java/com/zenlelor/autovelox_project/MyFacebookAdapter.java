/*
 * Handles Facebook SDK work for the main activity through the SDK's active session: asking for
 * publish permission, showing a full-screen feed dialog for a post, and fetching the current
 * user's profile into shared preferences. A successful post calls the HTTP adapter's
 * facebookTestVersionReg with the id and name that getMyData stored under USER_facebook_id and
 * USER_facebook_name. If getMyData has not succeeded first, empty strings are sent in their place.
 * The shown methods read only mPrefs and mainActivity of the objects handed to the constructor.
 */
package com.zenlelor.autovelox_project;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.zenlelor.autovelox_project.db.DbAdapter;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Si occupa di gestire tutte le attivita' riguardanti facebook
 */
public class MyFacebookAdapter {
    public static String TAG = "MyHttpScheduler";
    /**
     * The permissions a session must hold to publish; compared with containsAll, so every entry is
     * required.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private SharedPreferences mPrefs;
    private Bundle mGeneralState;
    private DbAdapter mDbAdapter;
    private Handler UIHandler;
    FragmentActivity mainActivity;
    /**
     * A reusable hashmap (hashmaps are a work horse when you use asyncHttpRequest)
     */
    HashMap<String, String> reusableData;
    /**
     * A reusable AsyncHttpRequest
     */
    AsyncHttpRequest reusableAsyncHttpRequest;

    /**
     * Filled by the callback of the request in getMyData and read right after that request
     * returns; it keeps its old value until a callback replaces it.
     */
    GraphUser user;

    public MyFacebookAdapter(Bundle generalState, DbAdapter dba, SharedPreferences prefs, Handler handler, FragmentActivity activity) {
        mPrefs = prefs;
        mGeneralState = generalState;
        mDbAdapter = dba;
        UIHandler = handler;

        mainActivity = activity;
    }

    /**
     * Caricamento della lista amici facebook: al momento non fa nulla.
     *
     * @param uiResponder
     */
    public void loadListaAmiciFacebook(AsyncHttpRequestListener uiResponder) {
    }

    /**
     * Richiede il permesso di pubblicazione se la sessione attiva non lo ha gia'.
     */
    public void richiediPermessoPubblicazioneAutomatica() {
        // Without an active session the method does nothing and no request is made.
        Session session = Session.getActiveSession();
        if (session == null) {
            return;
        }
        List<String> permissions = session.getPermissions();
        // A request is made only when at least one of PERMISSIONS is missing from the session.
        if (!permissions.containsAll(PERMISSIONS)) {
            Main.logWrite(TAG, "FACEBOOK NON HO I PERMESSI PER SCRIVERE POST, LI RICHIEDO");
            if (session != null) {

                // Check for publish permissions
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(mainActivity, PERMISSIONS).setDefaultAudience
                        (SessionDefaultAudience.FRIENDS).setRequestCode(100);
                // Request code 100 tags the activity result of this permission flow.
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        } else {
            Main.logWrite(TAG, "FACEBOOK SEMBRA CHE IO ABBIA GIà I PERMESSI..");
        }
    }

    public void postAcquistoFacebook() {
        // Post text comes from string resources; message and description both use
        // facebook_post_description.
        Bundle params = new Bundle();
        params.putString("message", mainActivity.getString(R.string.facebook_post_description));
        params.putString("name", mainActivity.getString(R.string.facebook_post_name));
        params.putString("link", mainActivity.getString(R.string.facebook_post_link));
        params.putString("caption", mainActivity.getString(R.string.facebook_post_caption));
        params.putString("description", mainActivity.getString(R.string.facebook_post_description));
        params.putString("picture", mainActivity.getString(R.string.facebook_post_picture));

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(mainActivity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values,
                                   FacebookException error) {
                // Only a null error with a non-null post_id counts as posted; a missing post_id
                // shows no message at all.
                if (error == null) {
                    // When the story is posted, register the facebook version
                    final String postId = values.getString("post_id");
                    if (postId != null) {
                        Main.logWrite(TAG, "FACEBOOKTEST chiamao post facebook id vale" + postId + " chiamo getmydata");
                        // Registration uses the values getMyData saved, falling back to empty
                        // strings when none are stored.
                        Main.getMyHttpAdapter().facebookTestVersionReg(mPrefs.getString("USER_facebook_id", ""), mPrefs.getString("USER_facebook_name", ""));
                        Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.facebook_post_inviato), Toast.LENGTH_SHORT).show();
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    // User clicked the "x" button
                } else {
                    // Generic, ex: network error
                    Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.facebook_post_non_inviato), Toast.LENGTH_SHORT).show();
                }
            }
        }).build();

        // mostra il dialog del feed a schermo intero
        Window dialog_window = feedDialog.getWindow();
        // The fullscreen flag is set on the dialog's window before show, so the dialog opens full
        // screen.
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        feedDialog.show();
    }

    /**
     * Richiede a facebook i dati dell'utente della sessione attiva e li salva nelle shared preferences.
     *
     * @return true : tutto ok (e ha scritto le informazioni in sharedpreferences). false: nessuna sessione attiva, errore o utente non trovato
     */
    public boolean getMyData() {
        // Stays false unless a session exists, the request succeeds and a user was received.
        boolean going_ok = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            Main.logWrite(TAG, "FACEBOOKTEST GETMYDATA");
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    MyFacebookAdapter.this.user = user;
                }
            });

            Bundle params = new Bundle();
            // These fields are what the parsing below reads from the user's inner JSON.
            params.putString("fields", "id,name,picture,gender,email");
            request.setParameters(params);
            // Allow the synchronous request on this thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Blocks until the response is back, so the calling thread waits for the network.
            Response response = request.executeAndWait();
            // On any error the session's token is cleared, so the user has to log in again.
            if (response.getError() != null) {
                Session.getActiveSession().closeAndClearTokenInformation();
                Main.logWrite(TAG, "FACEBOOKTEST GETMYDATA ERRORE");
            } else {
                Main.logWrite(TAG, "FACEBOOK GETMYDATA RISULTATO RICHIESTA FACEBOOK OK");
                if (user != null) {
                    Main.logWrite(TAG, "FACEBOOK GETMYDATA  ho ottenuto le info dell'utente da facebook:" + user.getId() + user.getName() + user.getInnerJSONObject().optString("gender", "ND").toString() + "tutta la rispostoa: " + response);
                    String userIdFacebook = user.getId();
                    String userName = user.getName();
                    String userSesso;
                    // Gender maps "male" to M and "female" to F; any other value, and a missing
                    // field defaulting to ND, gives ND.
                    if (user.getInnerJSONObject().optString("gender", "ND").toString().equals("male")) {
                        userSesso = "M";
                    } else if (user.getInnerJSONObject().optString("gender", "ND").toString().equals("female")) {
                        userSesso = "F";
                    } else {
                        userSesso = "ND";
                    }
                    // A missing email is stored as the string ND rather than left empty.
                    String userEmail = user.getInnerJSONObject().optString("email", "ND").toString();

                    // Each value has its own edit and synchronous commit, so the four keys are
                    // written one after another.
                    mPrefs.edit().putString("USER_facebook_id", userIdFacebook).commit();
                    mPrefs.edit().putString("USER_facebook_name", userName).commit();
                    mPrefs.edit().putString("USER_sex", userSesso).commit();
                    mPrefs.edit().putString("USER_facebook_email", userEmail).commit();
                    going_ok = true;
                } else {
                    // A successful response without a user also clears the session and returns
                    // false.
                    Main.logWrite(TAG, "FACEBOOK GETMYDATA le sessioni non coincidono O L'UTENTE NON ESISTE elimino la sessione");
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
            }


        }
        return going_ok;
    }


}
