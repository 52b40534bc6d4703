/*
 * Manages advertising for an activity: it adds AdMob banners to a given layout, keeps one shared
 * AdMob interstitial loaded, starts Presage and AppBrain, and shows "campaigns" described by a
 * JSON array stored in preferences. onCreate must run before lanciaCampagna or
 * showAdMobInterstitial, because it creates the static interstitial, the image manager and the
 * image tag factory they rely on. On first launch onCreate downloads the campaign list into
 * "campagne_adv". lanciaCampagna then picks the campaigns that are due for the requested position
 * and dispatches each by numeric ID to AdMob, AppBrain, Presage or a custom image popup, with
 * CampagnaListener told when the caller may continue.
 */
package com.zenlelor.autovelox_project.adv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.OnImageLoadedListener;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.MyApplication;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import org.json.JSONArray;
import org.json.JSONException;

public class MyAdvManager implements OnImageLoadedListener {

	private String TAG = "MyAdvCustomization";
	
	public static final String ADV_CONSIGLI_GIORNO_CLICK = "consigli_adv_giorno_click";
	
	/**
	 * Position tags matched against each campaign's "Posizione"; banner and home share 0, while 1
	 * is the exit position, the only one for which lanciaCampagna calls onClose outside the custom
	 * popup and error paths.
	 */
	public static int ADV_TAG_BANNER_GENERIC = 0;
	public static int ADV_TAG_INTERSTITIAL_HOME = 0;
	public static int ADV_TAG_INTERSTITIAL_USCITA = 1;

	Activity act;
	SharedPreferences prefs;

	View superLayout;
	private int day;
	
	private int fullScreenBannerWidth = 0;	private int fullScreenBannerHeigth = 0;

	/**
	 * Set when a show is requested before the interstitial has loaded; onAdLoaded then shows it
	 * and clears the flag.
	 */
	boolean displayInterstitialInSospeso = false;
	/**
	 * Static, so every instance shares one interstitial, and each onCreate replaces it.
	 */
	private static InterstitialAd interstitial;

	public ImageManager imageManager;
	ImageTagFactory imageTagFactory;

	// campagna splash
	boolean isAdvSplashadCustomVisible = false;
	PopupWindow pwAdCustom;
	ProgressBar progressBarSplash;		

	public MyAdvManager(SharedPreferences pref, Activity act1) {
		prefs = pref;
		act = act1;
	}

	/**
	 * A new AdView is always created whatever is passed in; it is anchored to the bottom of boxAdv
	 * and starts loading at once, so the listener receives the load results.
	 */
	protected AdView getAdMobBanner(AdView bannerAdMob,RelativeLayout boxAdv,AdSize size,AdListener listener) {
		bannerAdMob = new AdView(act);
		bannerAdMob.setAdSize(size);
        bannerAdMob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		boxAdv.addView(bannerAdMob, rl);

		bannerAdMob.setAdListener(listener);
		bannerAdMob.loadAd(getAdMobRequest());
		return bannerAdMob;
	}
	
	public AdRequest getAdMobRequest() {
		return new AdRequest.Builder().build();
	}
	
	/**
	 * Returns null when the no-ads purchase is active, so callers must check before using the
	 * banner.
	 */
	public AdView initializeAdv(final int tag,RelativeLayout boxAdv, AdSize adSize,AdListener listener) {
		AdView admobBanner = null;
		
		if(!isAdvDisabled()){
			admobBanner = getAdMobBanner(admobBanner, boxAdv, adSize, listener);
		}
		return admobBanner;
	}
	public AdView initializeAdv(final int tag,RelativeLayout boxAdv, AdSize adSize) {
		return initializeAdv(tag, boxAdv, adSize,new AdListener() {});
	}
	
	public boolean isAdvDisabled(){
		return Main.isPurchasedNoAds;
	}
	
	/**
	 * Needs onCreate to have created the interstitial; if it is not loaded yet, the request is
	 * remembered and served from onAdLoaded.
	 */
	protected void showAdMobInterstitial() {
		
		Main.logWrite(TAG, "ADV chiamo show interstitial admob prima");

		if(interstitial.isLoaded()){
			interstitial.show();
			Main.logWrite(TAG, "ADV chiamo show interstitial admob");
		}else{
			displayInterstitialInSospeso = true;
			Main.logWrite(TAG, "ADV interstitial non caricato ancora");
		}

	}
	
	public void onCreate() {
		
		Presage p = Presage.getInstance();
		p.setContext(act.getBaseContext());
		p.start();
		p.launchWithEula();
		
		// The Presage interstitial is requested only while the stored opening count is below 2.
		if (Main.getGeneralState().getInt("numero_aperture_da_v6", 0)<2 )
		Presage.getInstance().adToServe("interstitial", new IADHandler() {
			
			@Override
			public void onAdNotFound() {
				Log.i("PRESAGE","ADV ad not found");

            }
			
			@Override
			public void onAdFound() {
				Log.i("PRESAGE","ADV ad found");
			}
			
			@Override
			public void onAdClosed() {
				
			}
		});
		
		interstitial = new InterstitialAd(act);
		interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
		interstitial.loadAd(getAdMobRequest());

		// The listener is attached after loadAd has already been called for the first request.
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				// Reloading after each close keeps an ad ready for the next show.
				interstitial.loadAd(getAdMobRequest());
			}

			@Override
			public void onAdLoaded() {
				
				if (displayInterstitialInSospeso) {
					try {
						showAdMobInterstitial();
						displayInterstitialInSospeso = false;
					} catch (Exception e) {
						
					}
				}
			}
		});
		
		//-- appbrain
		AppBrain.init(act);
		
		//----- calcola width adv
		final Point size = new Point();

	   	WindowManager wm = act.getWindowManager();
    	Display display=null;
    	
        // API 13 and above fill the Point with getSize; older versions read the deprecated width
        // and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display = wm.getDefaultDisplay();
     	   display.getSize(size);
     	   fullScreenBannerWidth = size.x; fullScreenBannerHeigth = size.y;
        	
        } else { 
          display = wm.getDefaultDisplay(); 
          fullScreenBannerWidth=display.getWidth(); fullScreenBannerHeigth=display.getHeight();
        }
        
		    // image loader
		imageManager = MyApplication.getImageLoader();
		Main.logWrite(TAG, "ADVMANAGER è nullo imagemanager???"+imageManager.toString());
        
        
        //---------CAMPAGNA SPLASH
        imageTagFactory = ImageTagFactory.newInstance(fullScreenBannerWidth-fullScreenBannerWidth/10, fullScreenBannerHeigth-fullScreenBannerHeigth/10, R.drawable.back_facebook_pic);
		imageTagFactory.setErrorImageId(R.drawable.back_facebook_pic);
		imageTagFactory.setSaveThumbnail(true);
		
		//-----aggiorno vettorecampagne?
		Main.logWrite(TAG, "ADV PRIMO AVVIO?"+Main.getGeneralState().getBoolean("primoavvio", true));
		// A missing "primoavvio" key counts as first launch because the default is true; on later
		// launches the stored campaign list is reused.
		if(!Main.getGeneralState().getBoolean("primoavvio", true)){
			Main.logWrite(TAG, "ADV ritorno perchè non primo avvio");
			return;
		}
				
		//-----se primo avvio scarico le nuove campagne
		Main.getMyHttpAdapter().getCampagne(new AsyncHttpRequestListener() {
					
					@Override
					public void onHttpResponse(Object res, int callInProgress) {
						Main.logWrite(TAG, "ADV"+res);
						// Only a non-empty response overwrites the stored list, so the previous
						// campaigns stay in place otherwise.
						if(res.toString().length()>0)
							prefs.edit().putString("campagne_adv", res.toString()).commit();
					}
					
					@Override
					public void onHttpRequestPreExecute(int requestType) {
					}
					
					@Override
					public void onHttpResponseSeparateThread(Object response,
							int requestType) {
						
					}
				});
		
	}
	
	/**
	 * Walks all stored campaigns for position pos, shows the first due one, and updates each
	 * campaign's request counter in preferences.
	 */
	public void lanciaCampagna(final int pos,CampagnaListener listener) {		
		
        
		// With ads disabled, the exit flow still receives onClose so the caller can proceed.
		if(isAdvDisabled()){
			if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
			listener.onClose();
			return;
		}
		
		Main.logWrite(TAG, "ADV AVVIO ADV SPLASH");
		// The default empty string is not valid JSON, so with no stored list the parse throws and
		// the catch calls onClose for any position.
		String vettorePubbliString = prefs.getString("campagne_adv", "");
		Main.logWrite(TAG, "ADV il vettore splas è "+vettorePubbliString);
		try {
			JSONArray vettorePubbli = new JSONArray(vettorePubbliString);
			boolean hoSplash = false;
			//------ciclo delle campagne pubblicistiche 
			for(int i=0;i<vettorePubbli.length();i++){
				
				String idCampagna = vettorePubbli.getJSONObject(i).getString("ID");
				String offsetString = vettorePubbli.getJSONObject(i).getString("DisplayOffset");
				String maxString = vettorePubbli.getJSONObject(i).getString("MaxDisplay");
				int posizione = vettorePubbli.getJSONObject(i).getInt("Posizione");
				
				
				Main.logWrite(TAG, " ADV SPLASH idcampagna "+idCampagna);
				int offset = Integer.parseInt(offsetString);
				int max = Integer.parseInt(maxString);
				int id = Integer.parseInt(idCampagna);
				// Per-campaign counter of calls that reached this campaign at its position, stored
				// under "SPLASHAD_CAMPAGNA_" plus the ID.
				int numeroRichiesteAd = prefs.getInt("SPLASHAD_CAMPAGNA_"+idCampagna, 0);
				// A campaign is due when counter n is a multiple of DisplayOffset o, n/o is below
				// MaxDisplay unless that exceeds 999, nothing was shown yet in this call, and its
				// position matches. With o=3 and max=2: n=0 shows, n=1 and 2 are skipped but
				// counted, n=3 shows, and n=6 fails 6/3<2.
				if( (numeroRichiesteAd%offset == 0) && ((numeroRichiesteAd/offset) < max || max>999) && !hoSplash && (posizione == pos) ){
					//----visualizza adv
					Main.logWrite(TAG, "ADV SPLASH visualizzo campagna "+idCampagna);
					// IDs 0-2, 4, 5 and 11-13 show nothing and leave hoSplash false, so a later
					// campaign can still be shown in this call; ID 3 sets hoSplash without showing
					// anything.
					switch (id) {
					case 0:						
						break;
					case 1:						
						break;
					case 2:
						break;
					case 3:
								hoSplash = true;
						break;
					case 4:
						break;
					case 5:
						break;
					case 6:	hoSplash = true;
							showAdMobInterstitial();
							if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
							listener.onClose();
						break;
					case 7:	hoSplash = true;
							showAdMobInterstitial();
							if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
							listener.onClose();
						break;
					case 8:	showAppbrainAltreApp();
							hoSplash = true;
							if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
							listener.onClose();
						break;	
					// Presage is tried first and AdMob is the fallback when it finds no ad;
					// onClose is called right away rather than when the ad closes.
					case 9:	
							Presage.getInstance().adToServe("interstitial", new IADHandler() {
								
								@Override
								public void onAdNotFound() {
									showAdMobInterstitial();
				                }
								
								@Override
								public void onAdFound() {
									
								}
								
								@Override
								public void onAdClosed() {
									
								}
							});
							hoSplash = true;
							if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
							listener.onClose();
						break;	
					case 10:	Presage.getInstance().adToServe("interstitial", new IADHandler() {
						
										@Override
										public void onAdNotFound() {
											showAdMobInterstitial();
								        }
										
										@Override
										public void onAdFound() {
											
										}
										
										@Override
										public void onAdClosed() {
											
										}
									});
							hoSplash = true;	
							if(listener!=null && pos == ADV_TAG_INTERSTITIAL_USCITA)
							listener.onClose();
						break;	
					case 11:
						break;
					case 12:
						break;
					case 13:
						break;
					default:
						
						//-----campagne custom gestite da api
						if(id > 99){
							hoSplash = true;
							
							String immagine = vettorePubbli.getJSONObject(i).getString("Immagine");
							String data = vettorePubbli.getJSONObject(i).getString("Data");
							int azione = vettorePubbli.getJSONObject(i).getInt("Azione");
							showCustomInterstitial(immagine, azione,data,listener);
						}
						break;
					}					
					
					// The counter advances for every due campaign, including IDs that show
					// nothing.
					prefs.edit()
					.putInt("SPLASHAD_CAMPAGNA_"+idCampagna,(numeroRichiesteAd+1)).commit();
				}else{
					Main.logWrite(TAG, "ADV SPLASH non visualizzo campagna "+idCampagna);
					// A counter that is due but blocked, whether by an earlier shown campaign or
					// by the cap, does not advance; so it is retried next call, and after the cap
					// it stays fixed, as at n=6 above.
					if( (numeroRichiesteAd%offset != 0) && (posizione == pos) )
					prefs.edit()
					.putInt("SPLASHAD_CAMPAGNA_"+idCampagna,(numeroRichiesteAd+1)).commit();
				}
				
				Main.logWrite(TAG, "ADV SPLASH Campagna: "+idCampagna+" : "+prefs.getInt("SPLASHAD_CAMPAGNA_"+idCampagna, 0));
			}
			
			// If nothing was shown at the exit position, the caller still gets onClose so it is
			// not left waiting.
			if(pos == ADV_TAG_INTERSTITIAL_USCITA && !hoSplash){
				if(listener!=null)
				listener.onClose();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(listener!=null)
			listener.onClose();
		}
	}
	
	/**
	 * Builds a full-screen popup with the campaign image; the close button only dismisses it,
	 * while tapping the image runs the action and then calls onGo. Since both paths dismiss,
	 * onClose follows in either case, after onGo on a tap.
	 */
	private void showCustomInterstitial(final String immagine,final int azione,final String data,final CampagnaListener listener) {
		
		Main.logWrite(TAG, "ADV splashZenlelor ADV SPLASH");
		LayoutInflater inflater = LayoutInflater.from(act);
		View infoView = inflater.inflate(R.layout.splashadcustom, null);	
		RelativeLayout newsLayout = (RelativeLayout) infoView
				.findViewById(R.id.splashsadcustom);

		(infoView.findViewById(R.id.splashadcustomClose)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				pwAdCustom.dismiss();
			}
		});
		((RelativeLayout)infoView.findViewById(R.id.splashsadcustom)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				//---azione
				switch (azione) {
				case 3:	String link = data;
						if(!link.startsWith("http://") && !link.startsWith("https://"))
						link = "http://"+link;						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
						act.startActivity(browserIntent);						
						break;
				default:
					break;
				}
				pwAdCustom.dismiss();
				if(listener!=null)
				listener.onGo();
			}
		});
		pwAdCustom = new PopupWindow(newsLayout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		pwAdCustom.setAnimationStyle(R.style.AnimationPopupNews);
		// Setting a background drawable lets the popup react to outside touches, which
		// outside-touchable relies on.
		pwAdCustom.setBackgroundDrawable(new ColorDrawable());
		pwAdCustom.setOutsideTouchable(true);
		pwAdCustom.setFocusable(true);
		pwAdCustom.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(listener!=null)
					listener.onClose();
			}
		});

		Main.logWrite(TAG, "ADV imagemanager è nulllo?"+imageManager.toString());
		Main.logWrite(TAG, "ADV FILEMANGER è NULLO?"+imageManager.getFileManager().toString());
		
		Main.logWrite(TAG, "ADV esiste la cache?"+imageManager.getFileManager().getFile(immagine).exists());
		
		
		// The activity layout must contain superLayout, since the popup is anchored to it.
		superLayout = act.findViewById(R.id.superLayout);
		ImageView imageView = (ImageView) infoView.findViewById(R.id.splashadcustomImage);
		progressBarSplash = (ProgressBar) infoView.findViewById(R.id.splashProgressBar);

		// The tag carries the image URL and the 90%-of-screen size used by the loader.
		imageView.setTag(imageTagFactory.build(immagine,act));

		
		
		// For an image not yet in the file cache, a progress bar is shown and this object is
		// registered as load listener so onImageLoaded can hide it; a cached image loads without a
		// progress bar.
		if(!imageManager.getFileManager().getFile(immagine).exists()){
			//----caricare immagine da rete
			Main.logWrite(TAG, "ADV IMAGE NON ESISTE GIà");
			progressBarSplash.setVisibility(View.VISIBLE);
			imageManager.setOnImageLoadedListener(this);
			imageManager.getLoader().load(imageView);
			pwAdCustom.showAtLocation(superLayout, Gravity.CENTER, 0, 0);
			isAdvSplashadCustomVisible = true;
			
		}else{
			progressBarSplash.setVisibility(View.INVISIBLE);
			imageManager.getLoader().load(imageView);	
			pwAdCustom.showAtLocation(superLayout, Gravity.CENTER, 0, 0);
			isAdvSplashadCustomVisible = true;			
		}
		
	}
	
	public void onStart() {
	}
	public void onStop() {
	}
	public void onDestroy() {	}
	
	/**
	 * Returns false so back-press handling is always left to the caller.
	 */
	public boolean onBackPressed() {
		Main.logWrite(TAG, "ONBACKPRESSED BY MYADVMANAGER");
		
		return false;
	}
	
	/**
	 * mostra l'interstitial AppBrain in base al numero di aperture
	 */
	private void showAppbrainAltreApp(){
		// Range and first index come from AppBrain's remote settings, falling back to Main's
		// defaults, and are trimmed before parsing.
		int appBrainRange = Integer.parseInt(AppBrain
				.getSettings()
				.get(Main.APPBRAIN_SETTING_NAME_RANGE,
						Main.APPBRAIN_SETTING_DEFAULT_RANGE).trim());
		int appBrainFirst = Integer.parseInt(AppBrain
				.getSettings()
				.get(Main.APPBRAIN_SETTING_NAME_FIRST,
						Main.APPBRAIN_SETTING_DEFAULT_FIRST).trim());
	
		Main.logWrite(TAG, "range: " + appBrainRange + "first: "
				+ appBrainFirst);
	
	
		// Shown when the opening count modulo range equals first, e.g. range 3 and first 1 show on
		// openings 1, 4, 7, or always when the debug flag is set, unless ads were purchased away.
		if (((prefs.getInt("numero_aperture_da_v6", 0) % appBrainRange == appBrainFirst) || Main.APPBRAIN_DEBUG)
				&& !Main.isPurchasedNoAds) {
			
			//---- show appbrain
			AppBrain.getAds().showInterstitial(act);
			
		}
	}
	
	
	/**
	 * IMAGE LOADER CAMPAGNA SPLASH
	 */
	@Override
	public void onImageLoaded(ImageView view) {
		
		// Only the splash image reacts; the progress bar update is posted to superLayout so it
		// runs on the UI thread.
		switch (view.getId()) {
		case R.id.splashadcustomImage:
		
			Main.logWrite(TAG, "ADV IMAGE LOADED da THIS");			
			act.findViewById(R.id.superLayout).post(new Runnable() {
				public void run() {
					try {
						Main.logWrite(TAG, "rendo invisibile progress bar");
						if(progressBarSplash!=null)
						progressBarSplash.setVisibility(View.INVISIBLE);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			break;
		default:
			break;
		}
	
	}

}
