/*
 * Shows a confirmation panel whose answer buttons and close button report to
 * Main.confermaPostazione, then ask the parent fragment to close the panel. Each report passes the
 * ints stored under CONFERMA_ID_PDI and CONFERMA_VERSO in Main.getGeneralState(), followed by two
 * values chosen by the button. A background thread fills a progress bar and, when it is full,
 * closes the panel if it is still registered. onAttach takes the close listener from the parent
 * fragment, so that step must run before any close.
 */
package com.zenlelor.autovelox_project.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.MyFragment;

public class ConfermaPostazione extends MyFragment implements View.OnClickListener {

    /**
     * Keys read from Main.getGeneralState() to get the first two arguments of every
     * confermaPostazione call.
     */
    public static String CONFERMA_ID_PDI="confermaIDPDI";
    public static String CONFERMA_VERSO="confermaVerso";
    /**
     * Set by the first answer button so that later taps on any answer button report nothing. The
     * close button ignores it.
     */
    private boolean lookConfermaPostazione=false;
    OnCloseConfermaPostazioneListener mCallback;
    ProgressBar progressBar;
    private int progressBarStatus;

    public interface OnCloseConfermaPostazioneListener {
        public void closeConfermaPostazione();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confermapostazione, container, false);
        view.findViewById(R.id.confermabottonesigiu).setOnClickListener(this);
        view.findViewById(R.id.confermabottonesisu).setOnClickListener(this);
        view.findViewById(R.id.confermabottoneno).setOnClickListener(this);
        view.findViewById(R.id.closeConfermaPostazione).setOnClickListener(this);

        progressBar=(ProgressBar) view.findViewById(R.id.progressBarConferma);
        progressBar.setProgress(0);
        // One step per 10 ms sleep up to a maximum of 1500 gives about 1500 × 10 ms = 15 s before
        // the timeout closes the panel.
        progressBar.setMax(1500);
        lookConfermaPostazione = false;
        progressBarStatus = 0;
        progressBar.setProgress(progressBarStatus);

        // Counts down for about 15 seconds, then closes the dialog if it is still shown
        new Thread(new Runnable() {
            public void run() {
                // The loop runs off the UI thread and sets the progress directly on each step.
                while (progressBarStatus < 1500) {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();


                    }

                    // Update the progress bar
                    progressBarStatus = progressBarStatus + 1;
                    progressBar.setProgress(progressBarStatus);

                }
                // The tag lookup on the parent's child fragment manager keeps the timeout from
                // closing a panel that a button has already removed. The close itself is posted to
                // the UI thread.
                if (getActivity()!=null && getParentFragment().getChildFragmentManager().findFragmentByTag("confermaPostazione")!=null)
                    getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        closeConfermaPostazione();
                    }
                });
            }
        }).start();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case(R.id.closeConfermaPostazione):
            {
                ((Main)getActivity()).confermaPostazione(Main.getGeneralState().getInt(CONFERMA_ID_PDI),Main.getGeneralState().getInt(CONFERMA_VERSO),-1,-1);
                closeConfermaPostazione();
                return;
            }
            case(R.id.confermabottonesigiu):
            {
                if (!lookConfermaPostazione) {
                    lookConfermaPostazione = true;
                    ((Main)getActivity()).confermaPostazione(Main.getGeneralState().getInt(CONFERMA_ID_PDI),Main.getGeneralState().getInt(CONFERMA_VERSO),1,0);
                closeConfermaPostazione();
                }
                return;
            }
            case(R.id.confermabottonesisu):
            {
                if (!lookConfermaPostazione) {
                    lookConfermaPostazione = true;
                    ((Main)getActivity()).confermaPostazione(Main.getGeneralState().getInt(CONFERMA_ID_PDI),Main.getGeneralState().getInt(CONFERMA_VERSO),1,1);
                closeConfermaPostazione();
                }
                return;
            }
            case(R.id.confermabottoneno):
            {
                if (!lookConfermaPostazione)
                {
                    lookConfermaPostazione=true;
                    ((Main) getActivity()).confermaPostazione(Main.getGeneralState().getInt(CONFERMA_ID_PDI), Main.getGeneralState().getInt(CONFERMA_VERSO), 0, -1);
                    closeConfermaPostazione();
                }
                return;
            }
            default:
        }
    }

    private void closeConfermaPostazione()
    {
        // The listener is the parent fragment captured in onAttach.
        mCallback.closeConfermaPostazione();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener comes from the parent fragment, not the activity. A failed cast is
            // rethrown with a message built from the activity.
            mCallback = (OnCloseConfermaPostazioneListener) this.getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCloseConfermaPostazioneListenerListener");
        }
    }

}
