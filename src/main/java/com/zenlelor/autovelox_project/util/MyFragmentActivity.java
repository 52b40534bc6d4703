package com.zenlelor.autovelox_project.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.fragments.MyAlertDialogFragment;

import java.util.ArrayList;

/**
 * Keeps its own back stack of fragment ids and their states in static fields, saved through
 * generalState across recreation.
 */
public abstract class MyFragmentActivity extends FragmentActivity {

	//variabile che definisce il prefisso di DIALOG tag
	public static final String DIALOG_TAG_PREFIX="dialog_";
	public static final String FRAGMENT_TAG_PREFIX="fragment_";
	public static final int DIALOG_CANNOT_CONNECT_ID = 0;
	
	public abstract MyFragment fragmentInit(MyFragment attuale,int id,int daanim);
	public abstract MyFragment goTo(int newfragment);//stabilisce che fragment deve essere visualizzato
	public abstract void deletePusNotificationOnStart();//elimina le info per le notifiche in sospeso
	public abstract boolean checkPushNotificationOnStart();//verifica la presenza di notifiche in sospeso
	public abstract void onPushNotificationOnStart();//cosa viene eseguita se viene rilevato qualche notifica pendente
	public abstract void onPushNotificationOnExec();//cosa viene eseguita se l'app è in esecuzione e arriva una push
	
	public class MyException extends Exception {
		public MyException(String message) {
			super(message);
		}
	}
 
	/**
	 * All static: only one instance of this activity is expected, and the last one created wins.
	 */
	static ConnectivityManager cm;//solo qui viene riassegnata e cambiata
	static LinearLayout popCaricamentoLayout;
	static PopupWindow pw;
	
	static String VETTORESTACK_STATE="VETTORESTACK";
	static String VETTORESTACKSTATE_STATE="VETTORESTACKSTATO";

	//contiene la cronologia di caricamento dei fragment da parte di questa activity
	private static ArrayList<Integer> backStackFragment; 
	
	//stato di ciascun fragment, coerente per posizione con backStackFragment
	private static ArrayList<Integer> backStackFragmentState;
	private static int STATE_HIDDEN=1; //stato di passaggio del fragment VISIBILE ->HIDE->VISIBILE
	private static int STATE_REMOVED=0; //stato di passaggio del fragment VISIBILE->REMOVE->ADD
	private static int STATE_VISIBLE=2; //fragment visibile
	

	static Bundle generalState; //bundle gestito in hierarchy
	
	private static FragmentManager fm; //istanza a disposizione dei vari dialog
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both lists are written into generalState before it is copied into outState, so a
		// recreated activity rebuilds the stack in onCreate.
		generalState.putIntegerArrayList(VETTORESTACK_STATE, backStackFragment);
		generalState.putIntegerArrayList(VETTORESTACKSTATE_STATE, backStackFragmentState);
    	outState.putAll(generalState);		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		//ottengo le informazioni da me salvate e contenute nel bundle che l'activity manager fornisce e governa
		generalState=(bundle==null) ? new Bundle() : bundle;
		
		backStackFragment = (generalState.containsKey(VETTORESTACK_STATE)) ? generalState.getIntegerArrayList(VETTORESTACK_STATE) : new ArrayList<Integer>();
		backStackFragmentState = (generalState.containsKey(VETTORESTACKSTATE_STATE)) ? generalState.getIntegerArrayList(VETTORESTACKSTATE_STATE) : new ArrayList<Integer>();
		
		fm=getSupportFragmentManager();
		
		cm=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		Main.logWrite(Main.TAG,"CICLO ONCREATE");	
		
		
		//dichiarazioni globali utili in qualsiasi activity abbia al centro un caricamento
		LayoutInflater inflater = LayoutInflater.from(this);
		View popupView = inflater.inflate(R.layout.caricamento, null);
		popCaricamentoLayout = (LinearLayout) popupView.findViewById(R.id.caricamentoLayout);
		// Full screen focusable popup; the background drawable lets outside touches and back
		// dismiss it.
		pw = new PopupWindow(popCaricamentoLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
		pw.setAnimationStyle(R.style.AnimationPopupLoading);
		pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pw.setOutsideTouchable(true);


	}
	
	public static boolean isRunning=false;
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	
		isRunning=true;
		
		// Pending push notifications are handled once and then deleted so they do not run again on
		// the next resume.
		if (checkPushNotificationOnStart()) {
			onPushNotificationOnStart();
			deletePusNotificationOnStart();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
    	isRunning=false;
		
		// The loading popup is closed so it does not stay attached to a window that is no longer
		// shown.
		if (pw!=null) {
			pw.dismiss();
		}
	}
	
	
	public static Bundle getGeneralState() {
		return generalState;
	}
	
	/**
	 * Needs onCreate to have set cm first; when offline and showerrorpage is true, the cannot
	 * connect dialog is shown.
	 */
	public static boolean isOnline(boolean showerrorpage) {
      boolean isOn =   cm.getActiveNetworkInfo() != null &&
    		  cm.getActiveNetworkInfo().isConnectedOrConnecting();
      if (!isOn && showerrorpage)
    	  showFragmentDialog(DIALOG_CANNOT_CONNECT_ID, null);
      return isOn ;
	}
	
	
	
	/**Questa funzione ritorna il vettore corrente dei fragment in uso, mantenendo l'ordine di chiamata
	 * da ZERO a N
	 **/
	public static ArrayList<Integer> getFragmentStack() {
			return backStackFragment;
	}
	
	
	/**Questa funzione instaura un dialogo che visualizza un dialog frag, relativo a dialogTAG
	 * **/
	public static void showFragmentDialog(int dialogTAG) {
		// Any failure in showing the dialog, e.g. fm not yet set, is ignored silently.
		try {
				new MyAlertDialogFragment().init(dialogTAG)
					.show(fm,DIALOG_TAG_PREFIX+dialogTAG);
		} catch (Exception e) { 
			}
	}
	
	
	/**Questa funzione instaura un dialogo che visualizza un dialog frag, relativo a dialogTAG
	 * **/
	public static void showFragmentDialog(int dialogTAG,Bundle bundle) {
		try {
			new MyAlertDialogFragment().init(dialogTAG,bundle)
				.show(fm,DIALOG_TAG_PREFIX+dialogTAG);
	} catch (Exception e) { 
		}
	}
	
	
	/**Questa funzione instaura un dialogo che visualizza un dialog frag, relativo a dialogTAG,
	 * con un listener per i clic
	 * **/
	public static void showFragmentDialog(int dialogTAG,Bundle bundle,DialogInterface.OnClickListener ocl) {
		try {
			new MyAlertDialogFragment().init(dialogTAG,bundle,ocl)
				.show(fm,DIALOG_TAG_PREFIX+dialogTAG);
	} catch (Exception e) { 
		}
	}
	

	/**
	 *Questa funzione dato un intero (id del fragment) ritorna l'istanza dello stesso, se già presente in memoria. Altrimenti null.  
	 * **/
	
	public MyFragment getFragmentByID(int id) {
		 return (MyFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+id);
	}
	
	public static int getLastFragmentID() {
		// -1 stands for an empty stack, e.g. just after the activity is created.
		return (backStackFragment.size()>0) ? backStackFragment.get(backStackFragment.size()-1) : -1;
	}
	

	
	private static final int ANI_HIDE=1;
	private static final int ANI_RETURNBACK=2;
	private static final int ANI_TOTALHIDE=3;
	private static final int ANI_TOTALREMOVE=4;

	
	/**
	 * Questa funzione è utilizzata per tornare al frag precedente nel backstack
	 */
	
	public MyFragment returnBack() {
 		// Needs at least two entries; with one, index -1 throws.
 		return go(backStackFragment.get(backStackFragment.size()-2),ANI_RETURNBACK);
	}
	
	
	/**
	 * Questa funzione è utilizzata per tornare al frag precedente, residente in backstack
	 */
	
	public MyFragment returnBack(int exbackId) {
 		return go(exbackId,ANI_RETURNBACK);
	}
	
	/**
	 * Questa funzione è utilizzata per avanzare, nascondendo il frag corrente
	 */
	
	public MyFragment goToHideCurrent(int nextFragmentID) {
		return go(nextFragmentID,ANI_HIDE); //VISIBLE->HIDE
	}
	
	
	
	/**
	 * Questa funzione è utilizzata per avanzare, rimuovendo il frag corrente
	 */
	
	public MyFragment goToRemoveCurrent(int nextFragmentID) {
		return go(nextFragmentID,ANI_TOTALREMOVE); //VISIBLE->REMOVE
	}
	
	
	/**
	 * Questa funzione è utilizzata per caricare un frag dopo uno già in esecuzione, lasciando invariato quello corrente
	 */
	
	public MyFragment goToRetainCurrent(int nextFragmentID) {
		return go(nextFragmentID,ANI_TOTALHIDE); //VISIBLE->NOCHANGE sui DUE
	}
	
	
	public void setGoToAnimation(FragmentTransaction ft) {
	}
	
	public void setReturnBackAnimation(FragmentTransaction ft) {	
	}
	
	
	//simile al goto classico, su nextFragmentID sia in avanti che in indietro (return back), tenendo conto del precedente
	
	public MyFragment go(int nextFragmentID ,int aniState) {

		Main.logWrite("A","CICLOIDE: GOTO "+String.valueOf(nextFragmentID));

		MyFragment actualFragment;
		int _mypreviousfragmentID=getLastFragmentID();
		//se il fragment destinazione è quello che appare a video al momento, me ne creo uno nuovo
		//senza chiamare in causa i metodi del fragment manager
		if (_mypreviousfragmentID==nextFragmentID) {
			// Going to the fragment already on top gives a new unattached fragment and leaves the
			// transaction and stack unchanged.
			actualFragment=new MyFragment();
		} else {

			FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
			if (aniState==ANI_RETURNBACK)
				setReturnBackAnimation(ft);
			else
				setGoToAnimation(ft);


			// Going to an id already in the stack pops and removes every fragment above it, then
			// marks it visible again.
			if(backStackFragment.contains(nextFragmentID)) {
				//rimuove tutti i fragment in cima fino alla destinazione
				while (backStackFragment.get(backStackFragment.size()-1)!=nextFragmentID) {
					// Fragments already removed are not in the fragment manager and must not be
					// removed again.
					if (backStackFragmentState.get(backStackFragment.size()-1)!=STATE_REMOVED) { //solo se NON è già rimosso
						ft.remove(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+String.valueOf(backStackFragment.get(backStackFragment.size()-1))));
					}
					backStackFragmentState.remove(backStackFragment.size()-1);
					backStackFragment.remove(backStackFragment.size()-1);
					Main.logWrite("A","CICLOIDE: eliminazione fragment corrente");
				}
				//la destinazione torna visibile
				backStackFragmentState.set(backStackFragment.size()-1,STATE_VISIBLE);

			} else
			//NOTA: se l'activity è appena stata creata non esiste ancora nessun fragment precedente
			if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+_mypreviousfragmentID) != null && aniState!=ANI_TOTALHIDE) {
				if (!backStackFragment.contains(nextFragmentID)&&aniState!=ANI_TOTALREMOVE)
				{
					ft.hide(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+_mypreviousfragmentID)); //lo nascondo, ma lo tengo attaccato in background
					((MyFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+_mypreviousfragmentID)).onHide();
					((MyFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+_mypreviousfragmentID)).isHidden=true;
					backStackFragmentState.set(backStackFragment.size()-1, STATE_HIDDEN);
					Main.logWrite("A","CICLOIDE: hide fragment recente "+_mypreviousfragmentID);
				} else {
					ft.remove(getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+_mypreviousfragmentID)); //lo rimuovo
					backStackFragmentState.set(backStackFragment.size()-1, STATE_REMOVED);
					Main.logWrite("A","CICLOIDE: remove fragment corrente "+_mypreviousfragmentID);
				}
			}

			actualFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PREFIX+String.valueOf(nextFragmentID));

			//se è nullo va inizializzato da fragmentInit
			actualFragment=fragmentInit(actualFragment,nextFragmentID,_mypreviousfragmentID);

			//procedura di visualizzazione
			if (!actualFragment.isAdded()) {
				Main.logWrite("A","CICLOIDE: added nuovo fragment "+nextFragmentID);
				// The tag prefix plus id is how every later lookup finds this fragment again.
				ft.add(R.id.superLayout, actualFragment, FRAGMENT_TAG_PREFIX+String.valueOf(nextFragmentID));

			}

			if (actualFragment.isDetached()) {
				Main.logWrite("A","CICLOIDE: attach nuovo fragment "+nextFragmentID);
				ft.attach(actualFragment);
			}

			if (actualFragment.isHidden()) {
				
				Main.logWrite("A","CICLOIDE: show nuovo fragment "+nextFragmentID);
				ft.show(actualFragment);
				// Cleared before onShow so the fragment's resume and pause callbacks apply again.
				actualFragment.isHidden=false;
				actualFragment.onShow();
			}

			// Only new ids are pushed; an id already present was moved to the top by the pop loop
			// above.
			if (!backStackFragment.contains(nextFragmentID)) {
				backStackFragment.add(nextFragmentID);
				backStackFragmentState.add(STATE_VISIBLE);
			} 

			try {
				// Allows state loss so navigation after onSaveInstanceState does not throw; the
				// fragment manager may then lose this step on recreation.
				ft.commitAllowingStateLoss();
				int c=0;
				for (Integer integer : backStackFragment) {
					Main.logWrite("MyFragmentActivity","CICLOIDE Elemento in backstack "+integer+" stato: "+String.valueOf(backStackFragmentState.get(c)));
					c++;
				}
			} catch (Exception e) {}

		}

		return actualFragment;
	}
	
	
	/***
	 * Questa è la procedura relativa al tasto back del telefono
	 */

	@Override
	public void onBackPressed() {
		// Goes back one step; with a single fragment on the stack there is none, and the
		// activity's own back applies.
		if (backStackFragment.size() > 1)
			returnBack();
		else
			super.onBackPressed();
	}
	
	public static void logWrite(String tag, String info) {
	}
	
	public static void logWriteD(String tag, String info) {
	}
	
	public static void logWriteE(String tag, String info) {
	}
	

	
	public static void loadingScreenOn() {
		
		// Shown only while the activity is resumed, since the popup needs a live window.
		if (pw!=null && popCaricamentoLayout!=null && isRunning()) {
			pw.showAtLocation(popCaricamentoLayout, Gravity.BOTTOM, 0, 0);
		}
		
	}
	
	public static void loadingScreenOff() {
			// pw is set in onCreate; calling this earlier throws.
			pw.dismiss();
	}
	
	
	public static void releaseDrawable(View v) {
		unbindDrawables(v);
        // The garbage collector is asked to run twice after unbinding; the runtime may ignore both
        // requests.
        System.gc();
        Runtime.getRuntime().gc();
    }
	
	
	private static void unbindDrawables(View view)
    {
        // Detaches drawable callbacks and empties every ViewGroup depth first, so the views cannot
        // be reused afterwards.
        if (view != null) {
        	if (view.getBackground()!=null) {
	        	if (view.getBackground()!=null)
	                view.getBackground().setCallback(null);
        	}
        	if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i ));
                }
                
                ((ViewGroup) view).removeAllViews();
            }
        } 
    }

}
