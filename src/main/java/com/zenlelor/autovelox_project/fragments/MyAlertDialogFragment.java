/*
 * Builds one of a fixed set of alert dialogs, chosen by an integer type, inside a support-library
 * DialogFragment. Callers chain init(...) after construction to store the type under "TYPE",
 * together with any extra bundle and an optional external click listener. onCreateDialog later
 * reads that bundle and configures an AlertDialog.Builder for the matching case. The bundle is
 * copied into the saved state so the same dialog can be rebuilt after the fragment is recreated.
 * Several buttons cast the host to Main to navigate, close its service or finish it.
 */
package com.zenlelor.autovelox_project.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.adv.CampagnaListener;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import java.util.Locale;

public class MyAlertDialogFragment extends DialogFragment {
	
	public static String TAG = "MyAlertDialogFragment";
	AlertDialog.Builder alertBuilder;
	SharedPreferences prefs;
	FragmentManager fragmentManager;	
	/**
	 * Rebuilt by each case in onCreateDialog that needs a handler, so it only refers to the dialog
	 * built most recently.
	 */
	DialogInterface.OnClickListener onClickListener;
	/**
	 * Passed in through init and wired only to the positive button of type 21; every other type
	 * ignores it.
	 */
	DialogInterface.OnClickListener externalListener = null;
	/**
	 * Holds "TYPE" plus any caller extras; it is null after the framework recreates the fragment
	 * until onCreateDialog refills it from the saved state.
	 */
	Bundle inputBundle;

	/**
	 * An empty public constructor lets the framework re-instantiate the fragment, so configuration
	 * goes through init instead of constructor arguments.
	 */
	public MyAlertDialogFragment(){
		
	}
	
	/**
	 * Shortcut for a dialog with no extras and no external listener.
	 */
	public MyAlertDialogFragment init(int type){
		return init(type, null, null);
	}
	
	public MyAlertDialogFragment init(int type, Bundle bundle){
		return init(type, bundle, null);
	}
	
	/**
	 * Returns this so the calls chain, e.g. new MyAlertDialogFragment().init(21, null, listener).
	 * A non-null bundle is stored as the same object and gains a "TYPE" entry, so the caller's
	 * bundle changes too.
	 */
	public MyAlertDialogFragment init(int type, Bundle bundle, DialogInterface.OnClickListener listener){
		externalListener = listener;
		inputBundle = bundle == null ? new Bundle() : bundle;
		inputBundle.putInt("TYPE", type);
		return this;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Writes every entry of the input bundle, "TYPE" included, into the saved state, where
    	// onCreateDialog finds it when inputBundle starts out null.
    	outState.putAll(inputBundle);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DialogFragment applies this flag to the dialog it shows, so back presses and outside
		// touches do not dismiss any type, even one whose builder calls setCancelable(true).
		setCancelable(false);

		// after a restore the dialog type comes from the saved state
		if (inputBundle == null){
			inputBundle = savedInstanceState == null ? new Bundle() : savedInstanceState;
		}
		
        fragmentManager = getActivity().getSupportFragmentManager();		
		prefs = getActivity().getSharedPreferences("AutoveloxPref", Activity.MODE_PRIVATE);

		alertBuilder = new AlertDialog.Builder(getActivity());
		// A missing type reads as -1, which matches no label and lands in default; its place at
		// the top of the switch does not change which case is chosen.
		switch (inputBundle.getInt("TYPE", -1)) {

		default:
			alertBuilder
				.setMessage("error no data")
				.setPositiveButton(getString(R.string.yes), null);
			break;
		// The value comes from MyFragmentActivity, and Java requires it to differ from every
		// literal label below.
		case MyFragmentActivity.DIALOG_CANNOT_CONNECT_ID:
			alertBuilder
					.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(R.string.dialog_cannot_connect_title)
					.setMessage(R.string.dialog_cannot_connect_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		case 1:
			alertBuilder
					.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(R.string.dialog_market_cannot_connect_title)
					.setMessage(R.string.dialog_market_cannot_connect_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		case 2:
			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String uriHelp = getString(R.string.billing_help_url);
					// Fills the placeholders from the default locale in lower case; for example, a
					// device set to Italian in Italy turns %lang% and %region% into it and it.
					if (uriHelp.contains("%lang%") || uriHelp.contains("%region%")) {
						Locale locale;
						locale = Locale.getDefault();
						uriHelp = uriHelp.replace("%lang%", locale.getLanguage().toLowerCase());
						uriHelp = uriHelp.replace("%region%", locale.getCountry().toLowerCase());
					}
					
		        	Uri uri = Uri.parse(uriHelp);
		        	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
		        	
		        	startActivity(myIntent);
					
				}
			};
			alertBuilder
				.setIcon(android.R.drawable.stat_sys_warning)
				.setTitle(R.string.dialog_billing_not_supported_title)
				.setMessage(R.string.dialog_billing_not_supported_message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.billing_info, onClickListener);
			
			break;

		case 3:

			alertBuilder
					.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(R.string.dialog_subscriptions_not_supported_title)
					.setMessage(R.string.dialog_subscriptions_not_supported_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		case 4:
			alertBuilder
					.setTitle(R.string.dialog_subscriptions_facebook_failure_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_subscriptions_facebook_failure_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		
		case 5:

			// Here OK also calls goTo on the Main host as it dismisses; type 6 does the same,
			// while type 7 shows type 6's text with a plain OK.
			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((Main)getActivity()).goTo(8);
				}
			};
			alertBuilder
					.setTitle(R.string.dialog_not_purchased_item_plus_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_not_purchased_item_plus_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, onClickListener);
			break;

		case 6:
			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((Main)getActivity()).goTo(8);
				}
			};
			alertBuilder
					.setTitle(R.string.dialog_not_purchased_item_premium_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_not_purchased_item_premium_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, onClickListener);
			break;

		case 7:
			alertBuilder
					.setTitle(R.string.dialog_not_purchased_item_premium_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_not_purchased_item_premium_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		case 8:
			alertBuilder
					.setTitle(
							R.string.dialog_subscriptions_facebook_not_available_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_subscriptions_facebook_not_available_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			break;

		case 9:
			alertBuilder
					.setTitle(R.string.dialog_subscriptions_facebook_expire_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(
							R.string.dialog_subscriptions_facebook_expire_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);


			break;
		case 10:
			alertBuilder
				.setTitle(R.string.only_one_nation_dialog_title)
				.setMessage(R.string.only_one_nation_dialog_message)
				.setPositiveButton(getString(R.string.ok), null);
			break;

		case 11:
			alertBuilder
				.setMessage(R.string.dialog_server_error)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
			break;

		// The only case that uses externalListener, so the caller's handler runs on OK, while the
		// cancel button just dismisses.
		case 21:
			alertBuilder
				.setMessage(R.string.modifica_post_conferma_elimina)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, externalListener)
				.setNegativeButton (R.string.annulla, null);
			break;


		case 100:
			// Captured as a final local so the campaign callbacks below reach this activity
			// without calling getActivity again.
			final Main act = (Main) getActivity();

			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Exit is handed to the campaign: onGo and onClose both close the service
						// and finish the activity, so the app closes whichever of the two runs.
						Main.getAdvManager().lanciaCampagna(
								MyAdvManager.ADV_TAG_INTERSTITIAL_USCITA,
								new CampagnaListener() {

									@Override
									public void onGo() {
										act.closeService(); 
										act.finish();
									}

									@Override
									public void onClose() {
										Main.logWrite(MyAlertDialogFragment.TAG, "DOVREBBE CHIUDERE... ");
										act.closeService();
										act.finish();
									}

								});

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			
			alertBuilder.setMessage(R.string.dialog_exit)
						 .setPositiveButton(getString(R.string.yes), onClickListener)
						 .setNegativeButton(getString(R.string.no),	onClickListener);
			break;
		case 101:
			// The dialog has a single OK and cannot be cancelled, so the only way out is closing
			// the service and finishing the activity.
			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						((Main)getActivity()).closeService();
						getActivity().finish();
						break;
					}
				}
			};

			alertBuilder
					.setTitle(R.string.dialog_exit_for_error_title)
					.setMessage(R.string.dialog_exit_for_error_message)
					.setPositiveButton(getString(R.string.ok), onClickListener)
					.setCancelable(false);
			break;
		}
	
		// Any unknown type still yields a dialog, from the default branch.
		return alertBuilder.create();
		 
	}

	@Override
	public void onPause(){
		Main.logWrite(TAG, "ONPAUSE");
		// Restores free rotation when the dialog leaves the foreground, undoing the lock set in
		// onResume.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		super.onPause();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// Locks the current orientation while the dialog shows so a rotation does not recreate
		// the activity under it.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	
	@Override
	public void onDestroyView() {
		// When retain-instance is on, clearing the dismiss message keeps the dialog from being
		// dismissed as its view is torn down during recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	
}
