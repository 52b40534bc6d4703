/*
 * Plays asset files named by path, in order, on its own thread, optionally routing them to a
 * Bluetooth headset through a voice-recognition audio link. playSounds sets the audio mode and
 * starts the thread. run first coordinates with an optional previous sequence through the mode
 * constants. With Bluetooth on, it then requests the headset profile proxy and polls for up to
 * five seconds until the profile listener or broadcast receiver sets bluetoothAttivo. It plays
 * every sound and finally tears the link down. A sequence stopped by an interrupt leaves its link
 * up, and the successor that interrupted it inherits the adapter, proxy, device and receiver.
 */
package com.zenlelor.autovelox_project.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class SequenzaSuoniBT extends Thread{
	public static int MOD_BLOCCA_PRECEDENTE=1;
	public static int MOD_ATTENDI_PRECEDENTE=2;
	public static int MOD_NON_AVVIARE=3;
	
	String TAG ="SequenzaSuoni";
	
		Context soundContext;
	SequenzaSuoniBT sequenzaPrecedente;
	
	int blockPrecedente;
	
	/**
	 * Written from the profile listener and broadcast receiver callbacks rather than from this
	 * thread, and polled by run; volatile makes those writes visible to the polling loop.
	 */
	volatile boolean bluetoothAttivo = false;
	boolean isBluetoothOn;
	String[] suoni;
	
	/**
	 * Set by playSound when it stops on an interrupt. The successor reads it after this thread has
	 * ended to decide whether to inherit the Bluetooth link.
	 */
	boolean interrotto;
protected AudioManager mAudioManager;
protected BluetoothAdapter mBluetoothAdapter;
protected BluetoothHeadset mBluetoothHeadset;
protected BluetoothDevice mConnectedHeadset;

// PROFILE LISTENER
protected	BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

	public void onServiceDisconnected(int profile) {
      Log.i(TAG,"mHeadsetProfileListener onServiceDisconnected");
      
      mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
      soundContext.unregisterReceiver(mReceiver);
    
      
        mBluetoothHeadset = null;
    }
    // Only the first connected headset is used. With none connected, mConnectedHeadset stays as it
    // was and bluetoothAttivo stays false, so run waits the full five seconds. If audio is not yet
    // connected, startVoiceRecognition is asked to open it, and the receiver registered below
    // later sees the audio state change.
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
    	
    	Log.d(TAG, "mHeadsetProfileListener onServiceConnected");
      mBluetoothHeadset = (BluetoothHeadset) proxy;
      
      List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
      if (devices.size() > 0) {
          	mConnectedHeadset = devices.get(0);
      	
        if(mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
      		Log.i(TAG, "mHeadsetProfileListener audio è già connesso");
      		
      		bluetoothAttivo=true;
      		
      			
      	} else {
      	  Log.i(TAG, "Profile listener onconnected audio is not connected");

  	    
          if (mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset)) {
          	Log.i(TAG, "mHeadsetProfileListener startVoiceRecognition returns true");
          	
          } else {
          	Log.i(TAG, "mHeadsetProfileListener startVoiceRecognition returns false");
          } 
    	} 
     }
           
         
      Log.i(TAG, "mHeadsetProfileListener registro i broadcast receiver");
      soundContext.registerReceiver(mReceiver, new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
      soundContext.registerReceiver(mReceiver, new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED"));
    }
  };
  
   
  // BROADCAST RECEIVER
  protected BroadcastReceiver mReceiver = new BroadcastReceiver(){
     
	  public void onReceive(Context context, Intent intent) {
      Log.i(TAG,"mBroadcastReceiver onReceive");
      String action = intent.getAction();
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_DISCONNECTED);
      
      
      if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothAdapter.STATE_DISCONNECTED);
          if (state == BluetoothHeadset.STATE_CONNECTED) {
        	  Log.i(TAG,"mBroadcastReceiver onReceive azione è ACTION_CONNECTION_STATE_CHANGED, stato connesso");
            mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	
            // A newly connected headset either already has audio, which ends run's wait, or voice
            // recognition is started; a false return is retried once after stopping it.
            if(mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
        		Log.i(TAG, "mBroadcastReceiver onReceive audio è già connesso, non faccio nulla");

        		bluetoothAttivo=true;
        		
        			
        	} else {
                if (mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset)== false){
            		Log.i(TAG, "mBroadcastReceiver onReceive maybe you do not call stopVoiceRecognition previously");
                	mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            		mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            		
                
                } else {
             		Log.i(TAG, "devo chiamare il timer????");
                } 

        	} 
        }
          else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
        	  Log.i(TAG,"mBroadcastReceiver onReceive azione è ACTION_CONNECTION_STATE_CHANGED, stato disconnesso");
        	  mConnectedHeadset = null;
          }
      }
      else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
    	  Log.i(TAG,"mBroadcastReceiver onReceive azione è ACTION_AUDIO_STATE_CHANGED");
        state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        
        
        
        if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
        	
    	Log.i(TAG,"mBroadcastReceiver onReceive azione è ACTION_AUDIO_STATE_CHANGED, stato connesso");
        	
        	// The audio-connected broadcast is what normally ends the wait in run.
        	bluetoothAttivo=true;

           }
        
        else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
      	  Log.i(TAG,"mBroadcastReceiver onReceive azione è ACTION_AUDIO_STATE_CHANGED, stato disconnesso");
      	  
      	mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
    	
        }
        
        
          }
      }
  };

	public SequenzaSuoniBT(Context cont) {
		soundContext = cont;
		sequenzaPrecedente = null;
		blockPrecedente = MOD_ATTENDI_PRECEDENTE;
		isBluetoothOn=false;
	}
	
	public SequenzaSuoniBT(Context cont, SequenzaSuoniBT seqPrec, int blockPrec, boolean _isBluetoothOn) {
		soundContext = cont;
		sequenzaPrecedente = seqPrec;
		blockPrecedente = blockPrec;		
		isBluetoothOn=_isBluetoothOn;
	}
	
	/**
	 * mAudioManager is set here, before the thread starts, because run and connectBT use it; like
	 * any Thread, the instance can be started only once.
	 */
	public void playSounds(String... param) {
	  
	  
	  Log.i(TAG, "numero campioni:"+param.length);
	 
	  
	  suoni = param;
	  
	  
      mAudioManager = (AudioManager) soundContext.getSystemService(Context.AUDIO_SERVICE);

	  if (isBluetoothOn) {
		  mAudioManager.setMode(AudioManager.MODE_NORMAL);
	  } else {
	  	      mAudioManager.setMode(5);

	  }
	  
	  this.start();
	  
  }
	
	public void run() {
	Log.i(TAG, "run");
		
      //devo avere un sequenzaprecedente?
	boolean interrompoPrecedente=false;
		if (sequenzaPrecedente != null) {
			
			//è ancora in esecuzione?
			if (sequenzaPrecedente.isAlive()) {
				//la sequenza precedente sta ancora suonando
				
				
				if (blockPrecedente == MOD_BLOCCA_PRECEDENTE) {
				
				sequenzaPrecedente.interrupt();
				// The interrupted sequence skips disconnectBT, so this one skips connectBT and the
				// wait, leaving the existing link in place, and takes it over to release it at its end.
				interrompoPrecedente=true;

				}
				
				// With MOD_NON_AVVIARE and the previous sequence still alive, this thread ends
				// without playing and without touching Bluetooth.
				if (blockPrecedente == MOD_NON_AVVIARE) {
										
					suoni = new String[0];

					return;

				}
				
			}
			
			// Busy-wait. An interrupted sequence ends only after its current sound finishes and it
			// reaches its next interrupted() check.
			while (sequenzaPrecedente.isAlive()) {
				//il precedente non è ancora terminato, aspettiamo
			}
			// only a sequence stopped by the interrupt left its link (the one ending on its own released it)
			if (interrompoPrecedente && sequenzaPrecedente.interrotto) {
				mBluetoothAdapter = sequenzaPrecedente.mBluetoothAdapter;
				mBluetoothHeadset = sequenzaPrecedente.mBluetoothHeadset;
				mConnectedHeadset = sequenzaPrecedente.mConnectedHeadset;
				mReceiver = sequenzaPrecedente.mReceiver;
			}
			
		}
			
		//blocco dell'esecuzione per 5 secondi in attesa di connessione bluetooth
		
	    if (isBluetoothOn==true && interrompoPrecedente==false) {
			// connectBT only asks for the profile proxy; the result arrives asynchronously through
			// mHeadsetProfileListener.
			connectBT();		
			
			// blocco run fino a bluetooth attivo
			long inizioAttesa = SystemClock.elapsedRealtime();
			// Polls elapsedRealtime without sleeping. If started at 10000 ms, it gives up at 15000
			// ms when bluetoothAttivo is still false, and playback then goes ahead anyway.
			while (bluetoothAttivo==false && SystemClock.elapsedRealtime()<(5000+inizioAttesa)) {
				
			}
			
			if (bluetoothAttivo) {
				
				int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	           
				Log.i(TAG, "CAMBIO VOLUME ..MAX IS"+max);
           	    
			    // Only once the link is up, the voice-call stream that playSound uses under
			    // Bluetooth is raised to its maximum. No flags are passed, so no volume UI is
			    // shown.
			    mAudioManager.setStreamVolume(
		                   AudioManager.STREAM_VOICE_CALL, 
		                   max, 
		                   0);
				
			}
	    }
			    
	    playSound();
	    
	    // Also reached when playSound stopped on an exception, since interrotto is then still
	    // false.
	    if (isBluetoothOn && interrotto==false)	{
			disconnectBT();
	    }
			
				
	}
	

private void playSound() {
	MediaPlayer mPlayer = new MediaPlayer();
	
		
			// tento portare audio del media player su bluetooth

if (isBluetoothOn) {
        // The stream type has to be set before the data source is prepared; the voice-call stream
        // is the one carried over the headset audio link.
        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
	
}

try {
	
	
	for (String suono : suoni) {				

		Log.i(TAG,  "suono "+ suono);
		
		// Tested before each sound. interrupted() clears the thread's flag, so interrotto keeps
		// the record for the successor.
		if(interrupted()) {
			interrotto=true;
		    Log.i(TAG,  "INTERRUPTED !!!");
			break;
		}
		
		// Null entries are logged and skipped; an empty array plays nothing.
		if (suono!=null) {
	
			 Log.i(TAG, "riproduco suono "+suono);
		
			AssetManager assetManager = soundContext.getAssets();
			// openFd works only on assets stored uncompressed in the package; otherwise it throws,
			// and the catch below ends the whole sequence.
			AssetFileDescriptor fd = assetManager.openFd(suono);
			try {
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),fd.getLength());
			} finally {
			    fd.close();
			}
		     mPlayer.prepare();
		     mPlayer.start();
			  
				while (mPlayer.isPlaying()) {
				}
			// reset returns the same player to the idle state so that the next setDataSource is
			// accepted.
			mPlayer.reset();
		
			
			} else {
				 Log.i(TAG, "suono sembra nullo.. ");
			}

		}



        mPlayer.reset();
		mPlayer.release();
		
	} catch (Exception e) {		
		// Any failure stops the remaining sounds; the player is released here instead of below.
		e.printStackTrace();
		mPlayer.release();
	}
	
}


private void disconnectBT() {

if (android.os.Build.VERSION.SDK_INT >= 11) {
	
	
// A null proxy means onServiceConnected never ran. The receiver was then never registered, and
// unregistering it would throw IllegalArgumentException.
if(mBluetoothHeadset != null) { 
 mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
  soundContext.unregisterReceiver(mReceiver);
} 
if(mBluetoothAdapter!=null) {
  mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
}

}
}

private void connectBT() 
{
  Log.d(TAG, "isBluetoothOn true");

  // getDefaultAdapter returns null on devices without Bluetooth; nothing is then requested, and
  // run just waits out its five seconds.
  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  if (mBluetoothAdapter != null) 
  {
    Log.d(TAG, "mBluetoothAdapter !=null true");
    
    // The headset proxy is requested only when the platform reports SCO audio usable outside a
    // call.
    if( mAudioManager.isBluetoothScoAvailableOffCall() ) 
    {
      Log.d(TAG, "isBluetoothScoAvailableOffCall true");

      if (android.os.Build.VERSION.SDK_INT >= 11) {
        mBluetoothAdapter.getProfileProxy(soundContext,mHeadsetProfileListener, BluetoothProfile.HEADSET);
        
        Log.d(TAG, "onCreate registro mHeadsetProfileListener ");
      } 
    } 
  } 
}

}
