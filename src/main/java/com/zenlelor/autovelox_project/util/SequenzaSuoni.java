/*
 * Plays a list of raw resource ids one after another on its own thread, creating a MediaPlayer per
 * sound and spinning until each finishes. A previous sequence may be passed in and still be
 * running. In that case the mode decides whether it is interrupted and then awaited, only awaited,
 * or whether this sequence is dropped without playing.
 */
package com.zenlelor.autovelox_project.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zenlelor.autovelox_project.Main;

public class SequenzaSuoni extends Thread {
	public static int MOD_BLOCCA_PRECEDENTE=1;
	public static int MOD_ATTENDI_PRECEDENTE=2;
	public static int MOD_NON_AVVIARE=3;
	private AudioManager m_amAudioManager;
	String TAG ="SequenzaSuoni";
		Context soundContext;
	SequenzaSuoni sequenzaPrecedente;
	int blockPrecedente;
	int[] suoni;
	
	public SequenzaSuoni(Context cont) {
		soundContext = cont;
		sequenzaPrecedente = null;
		blockPrecedente = MOD_ATTENDI_PRECEDENTE;
	}
	
	public SequenzaSuoni(Context cont, SequenzaSuoni seqPrec, int blockPrec) {
		soundContext = cont;
		sequenzaPrecedente = seqPrec;
		blockPrecedente = blockPrec;
	}
	
  /**
   * Starts the thread, so it can be called only once per instance; a second call makes
   * Thread.start throw IllegalThreadStateException.
   */
  public void playSounds(int... param) {
	  
	  
	  Main.logWrite(TAG, "numero campioni:"+param.length);
	 
	  
	  suoni = param;
	
	  this.start();
  }

  public void run() {
	     
		MediaPlayer mPlayer = new MediaPlayer();
		
		
		
      //devo avere un sequenzaprecedente?
		if (sequenzaPrecedente != null) {
			
			//è ancora in esecuzione?
			if (sequenzaPrecedente.isAlive()) {
				//la sequenza precedente sta ancora suonando
				
				
				if (blockPrecedente == MOD_BLOCCA_PRECEDENTE) {
				
				sequenzaPrecedente.interrupt();

				}
				
				if (blockPrecedente == MOD_NON_AVVIARE) {
										
					suoni = new int[0];
					mPlayer.reset();
					mPlayer.release();
					return;

				}
				
			}
			
			while (sequenzaPrecedente.isAlive()) {
				//il precedente non è ancora terminato, aspettiamo
			}
			
		}
		
		
		
	
		try {
			
			
			for (int suono : suoni) {				

				Main.logWrite(TAG, "suono"+suono);
				
				// interrupted() clears the flag and is tested only between sounds, so an interrupt
				// stops the sequence after the current sound ends.
				if(interrupted()) {
					Main.logWrite(TAG,"sequenza interrotta");
					break;
				}
				
				// A 0 entry is a silent slot and is skipped.
				if (suono!=0) {
				// the previous player (the initial one, or the last sound's) is released before it is replaced
				mPlayer.release();
				mPlayer=MediaPlayer.create(soundContext, suono);
				mPlayer.start();
				
		
				while (mPlayer.isPlaying()) {
				}
	                       }

			}

            mPlayer.reset();
			mPlayer.release();
			
		} catch (Exception e) {
			// errori di riproduzione ignorati
		}
		
		
		
	}
	
}
