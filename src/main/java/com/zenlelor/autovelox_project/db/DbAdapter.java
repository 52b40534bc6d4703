package com.zenlelor.autovelox_project.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.billing.IabHelper.PurchaseState;

import java.math.BigInteger;

/**
 * Local record of purchases: pkd holds one row per known product with its current state and a
 * check value; hky holds one row per order. All times are stored in seconds. The validity
 * constants are 1 day of tolerance (86,400 s), 30 days for facebook (2,592,000), 375 days annual
 * (32,400,000), 33 days monthly (2,851,200), and warnings at 5 and 9 days.
 */
public class DbAdapter {
	//dichiaro variabili per il numero di tollerenza per la validita dell'abbonamento, 
	//rispetto alla data segnalata da android
	public static int NUMERO_SECONDI_TOLLERANZA=60*60*24;
	
	
	//NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK è un mese in secondi
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK=60*60*24*30;
	//NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO è circa 375 giorni in secondi
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_ANNUO=60*60*1000*9;
	//NUMERO_SECONDI_VALIDITA_ABBONAMENTO_MENSILE è 33 giorni in secondi
	public static int NUMERO_SECONDI_VALIDITA_ABBONAMENTO_MENSILE=60*60*24*33;
	//NUMERO_SECONDI_ALLA_FINE_PER_WARNING è il numero di secondi alla fine
	//dopo i quali il programma mostra un avviso dicendo 
	//ti stai per abbonare mancano x
	
	//arrivano a 5 giorni
	public static int NUMERO_SECONDI_ALLA_FINE_PER_WARNING_FACEBOOK=60*60*24*5;
	//arriva a 9 giorni
	public static int NUMERO_SECONDI_ALLA_FINE_PER_WARNING_ABBONAMENTO=60*60*24*9;
	
	
	public static final String KEY_PURCHASED_ID = "_id";
	public static final String KEY_PURCHASED_ITEM_ID = "kpid";
	public static final String KEY_PURCHASED_IS = "kpis";
	public static final String KEY_PURCHASED_ITEM_TYPE = "kpit";
	public static final String KEY_PURCHASED_ITEM_NAME = "kpin";
	public static final String KEY_PURCHASED_QUANTITY = "kpq";
	static final String KEY_PURCHASED_STATE = "kps";
	static final String KEY_PURCHASED_PURCHASE_TIME = "kppt";

	static final String KEY_HISTORY_ID = "_id";
	static final String KEY_HISTORY_ITEM_ID = "khi";
	static final String KEY_HISTORY_STATE = "khs";
	static final String KEY_HISTORY_PURCHASE_TIME = "khpt";
	static final String KEY_HISTORY_TIME = "kht";
	static final String KEY_HISTORY_DEVELOPER_PAYLOAD = "khdp";
	
	private static final String DATABASE_NAME = "kpautovelox.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASED_ITEMS_TABLE_NAME = "pkd";
	private static final String PURCHASE_HISTORY_TABLE_NAME = "hky";
	private static final String TAG = "PurchaseDatabase";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;
	
	/**********Codici di ritorno di isPseudoSubscriptionPurchased**********/
	/**
	 * Il prodotto e' stato acquistato e non e' scaduto
	 */
	public static int PRODOTTO_ACQUISTATO=1;
	/**
	 * Il prodotto non è mai stato acquistato, oppure e' stato acquistato
	 * e rimborsato
	 */
	public static int PRODOTTO_NON_ACQUISTATO=-1;
	/**
	 * Se il prodotto e' un abbonamento, si utilizza questo codice
	 * per indicare che l'abbonamento e' scaduto
	 */
	public static int ABBONAMENTO_SCADUTO=-2;
	
	
	
	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_HISTORY = "CREATE TABLE "
			+ PURCHASE_HISTORY_TABLE_NAME + "(" 
			+ KEY_HISTORY_ID + " TEXT PRIMARY KEY, "	// order id
			
			// state of the transaction
			+ KEY_HISTORY_STATE + " INTEGER, " 
			+ KEY_HISTORY_ITEM_ID + " TEXT, " 
			+ KEY_HISTORY_DEVELOPER_PAYLOAD + " TEXT, " // developer defined payload
			+ KEY_HISTORY_PURCHASE_TIME
			+ " INTEGER, " 					// time the purchase was made
			+ KEY_HISTORY_TIME
			+ " INTEGER " 					// time the order was recorded by us
			+ " )";

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE_ITEMS = "CREATE TABLE "
			+ PURCHASED_ITEMS_TABLE_NAME + "(" 
			+ KEY_PURCHASED_ID	// Id of the purchased item
			+ " INTEGER PRIMARY KEY autoincrement, "
			+ KEY_PURCHASED_ITEM_ID+ " TEXT, "
			+ KEY_PURCHASED_ITEM_NAME + " TEXT, " 
			+ KEY_PURCHASED_ITEM_TYPE + " TEXT, " // managed, subscription, etc.
			+ KEY_PURCHASED_QUANTITY + " INTEGER, " 
			+ KEY_PURCHASED_STATE + " INTEGER, "
			+ KEY_PURCHASED_PURCHASE_TIME+ " INTEGER, "
			+ KEY_PURCHASED_IS+ " TEXT)";

	  static DbAdapter dbadapter=null;
	/*ATTENZIONE IL CONTESTO DEVE SEMPRE ESSERE QUELLO
	 * DELL'APPLICAZIONE*/
	  static  final Object mLock = new Object();
	private DbAdapter(Context ctx,boolean isFirstTimeDB) {
		this.mCtx = ctx;
		
		
		mDbHelper = new DatabaseHelper(mCtx);
	}
	
	 public static DbAdapter getInstance(Context ctx,boolean isFirstTimeDB) {
	        // synchronize on mLock so that only one instance is ever created
	        synchronized (mLock) {
	            // Only the first call's context is kept; later contexts and flags are ignored.
	            if (dbadapter == null) {
	            	dbadapter = new DbAdapter(ctx, isFirstTimeDB);
	            }

	            return dbadapter;
	        }
	    }

	/**
	 * Open the database. If it cannot be opened, try to create a new instance of the database. If it
	 * cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public DbAdapter open() throws SQLException {
		Main.logWrite(TAG,"open");
		// Repeated open calls reuse the existing handle.
		if(!isOpen()){
		// On first use this runs onCreate, creating both tables.
		mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	public boolean isOpen(){
		if(mDb!=null&&mDb.isOpen()){
			return true;
		}else{
			return false;
		}
	}
	
	public void close() {

		mDbHelper.close();
		Main.logWrite(TAG,"close");
		mDb.close();
	}

	/**
	 * Return a Cursor over all items in the purchased items table
	 * 
	 * @return Cursor over all items
	 */
	public Cursor queryAllItems() {
		  // State, purchase time and check value are not returned.
		  return  mDb.query(PURCHASED_ITEMS_TABLE_NAME, 
			new String[] 
			{KEY_PURCHASED_ID, 
			KEY_PURCHASED_ITEM_ID, 
			KEY_PURCHASED_ITEM_NAME, 
			KEY_PURCHASED_ITEM_TYPE, 
			KEY_PURCHASED_QUANTITY, 
			KEY_PURCHASED_IS}, null, null, null, null, null);
	}

	/**
	 * Pre-load the database with known items for which purchase status is managed.
	 */
	public void initialize() {
		//in ogni caso elimno tutti i dati dalla tabella degli oggetti acquistati
		long facebookSecRimasti=0;
		try {
			// Must be read before the DELETE below, which wipes this row. Any exception leaves 0,
			// and then no facebook row is restored.
			facebookSecRimasti=isPseudoSubscriptionPurchased("radar_facebook_subscription", NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK);
		} catch (Exception e) {}
		// Every known item row is recreated, which resets any earlier purchase state. Only a
		// still-valid facebook period is carried over.
		String sql = "DELETE FROM " + PURCHASED_ITEMS_TABLE_NAME ;
		  mDb.execSQL(sql);
		  //riaggiungo i pack
		  addItem("radar_plus_pack", "--", "inapp");
		  addItem("radar_premium_pack", "--", "inapp");
		  addItem("radar_facebook_subscription", "--", "facebook");
		  addItem("android.test.purchased", "--", "inapp");
		  addItem("radar_test_subscription", "--", "subs");
		  //se dal facebook c'era un membro valido aggiorno la riga del facebook
			  //AGGIORNO ANCHE LA RIGA
			  if(facebookSecRimasti>0){
				  long data=System.currentTimeMillis()/1000;
					// Back-dates the start so the reader returns the same remaining time: reader
					// gives period - (now - data - tolerance) = facebookSecRimasti. Example: 1,000
					// s left gives data = now - 2,592,000 - 86,400 + 1,000.
					data=data+facebookSecRimasti - NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK - NUMERO_SECONDI_TOLLERANZA;
				   insertFacebookVersion(data);
			  }
		  
	}

	public void addItem(String id, String name, String type){
	
		ContentValues vals = new ContentValues();
		vals.put(KEY_PURCHASED_ITEM_ID, id);
		vals.put(KEY_PURCHASED_ITEM_NAME, name);
		vals.put(KEY_PURCHASED_ITEM_TYPE, type);
		vals.put(KEY_PURCHASED_QUANTITY, 0);
		// State -1 and an empty check value keep a fresh row out of the state='0' queries until a
		// purchase updates it.
		vals.put(KEY_PURCHASED_STATE, -1);
		vals.put(KEY_PURCHASED_PURCHASE_TIME,0 );
		vals.put(KEY_PURCHASED_IS,"");
		mDb.insert(PURCHASED_ITEMS_TABLE_NAME, null, vals);
	}
	
	private void insertOrder(String orderId, String itemId, 
			PurchaseState state, long purchaseTime, String developerPayload) {

		// the time that we record the order
		long now = System.currentTimeMillis()/1000;

		ContentValues vals = new ContentValues();
		vals.put(KEY_HISTORY_ID, orderId);
		vals.put(KEY_HISTORY_ITEM_ID, itemId);

		vals.put(KEY_HISTORY_STATE, state.ordinal());
		vals.put(KEY_HISTORY_PURCHASE_TIME, purchaseTime);
		vals.put(KEY_HISTORY_TIME, now);

		vals.put(KEY_HISTORY_DEVELOPER_PAYLOAD, developerPayload);

			mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, vals);

	}
	
	/**
	 * dataInizioServer is in seconds. The row is written as quantity 1, state 0.
	 */
	public void insertFacebookVersion(long dataInizioServer){
		Main.logWrite(TAG,"inserisco facebook in db timestamp "+dataInizioServer);
		
		String dataInizioServerString = String.valueOf(dataInizioServer);
		
		  // The check value is (a * idHash - 7837) * constHash. Here a is the int sum of the
		  // hashes of item id, time string and state string, so it wraps on int overflow before
		  // becoming a BigInteger. The same formula is in updatePurchasedItem and both readers;
		  // changing any copy makes existing rows fail the check. State "0" is hashed here to
		  // match the state 0 written below.
		  BigInteger a=new BigInteger(String.valueOf("radar_facebook_subscription".hashCode()+ dataInizioServerString.hashCode() + String.valueOf(0).hashCode()));
		  // ANDROID_ID ties the value to this device. A null or empty id becomes "UDIDNULL" here
		  // and in every reader, so writer and reader hash the same string.
		  String UDIDString = Settings.System.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		  if((UDIDString==null)||(UDIDString.equals(""))){
			  UDIDString="UDIDNULL";
		  }
		  BigInteger UDID=new BigInteger(String.valueOf(UDIDString.hashCode()));
		  BigInteger encryptionData=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
		  BigInteger diff=new BigInteger("7837");
		  BigInteger isInt=(a.multiply(UDID).subtract(diff)).multiply(encryptionData);
		  String is=String.valueOf(isInt);
		  Main.logWrite(TAG,"il valore di is vale"+is);
		  
		ContentValues vals = new ContentValues();
	
			
			vals.put(KEY_PURCHASED_ITEM_ID, "radar_facebook_subscription");
		
		vals.put(KEY_PURCHASED_QUANTITY, 1);
		vals.put(KEY_PURCHASED_PURCHASE_TIME,dataInizioServer);
		vals.put(KEY_PURCHASED_STATE, 0);
		vals.put(KEY_PURCHASED_IS, is);
		// Returns 0 rows when initialize has not created the facebook row.
		int rigaUpdato=	mDb.update(PURCHASED_ITEMS_TABLE_NAME, 
				vals,KEY_PURCHASED_ITEM_ID+"='radar_facebook_subscription'", null);
		Main.logWrite(TAG,"riga uploadata è "+rigaUpdato);
		
		
	}
	
	private void updatePurchasedItem(String itemId, int quantity, 
			PurchaseState state, long purchaseTime) {

		/*numero da hashare:
		 * id+purchaseTime+state*/
		
		String dataInizioServerString = String.valueOf(purchaseTime);
		
		  BigInteger a=new BigInteger(String.valueOf(itemId.hashCode()+ dataInizioServerString.hashCode() + String.valueOf(state.ordinal()).hashCode()));
		  String UDIDString = Settings.System.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		  if((UDIDString==null)||(UDIDString.equals(""))){
			  UDIDString="UDIDNULL";
		  }
		  BigInteger UDID=new BigInteger(String.valueOf(UDIDString.hashCode()));
		  BigInteger encryptionData=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
		 BigInteger diff=new BigInteger("7837");
		  BigInteger isInt=(a.multiply(UDID).subtract(diff)).multiply(encryptionData);
		  String is=String.valueOf(isInt);
		  Main.logWrite(TAG,"a vale "+a+" \n UDID vale"+UDID +" \n isInt vale "+ isInt+" \n is vale:"+is);
		  Main.logWrite(TAG,"inserisco productId"+itemId+"is"+is);

		ContentValues vals = new ContentValues();
	
			
			vals.put(KEY_PURCHASED_ITEM_ID, itemId);

		vals.put(KEY_PURCHASED_QUANTITY, quantity);
		vals.put(KEY_PURCHASED_STATE, state.ordinal());
		vals.put(KEY_PURCHASED_PURCHASE_TIME, purchaseTime);
		vals.put(KEY_PURCHASED_IS, is);
		// Only updates a row already created by addItem in initialize. An item id never added
		// changes nothing.
		mDb.update(PURCHASED_ITEMS_TABLE_NAME, vals,KEY_PURCHASED_ITEM_ID+"=?", new String[] { itemId });

	}

public synchronized int updatePurchaseOrder(String orderId, String itemId,
		PurchaseState state, long purchaseTime, String developerPayload) {

	//converto in secondi
	purchaseTime=purchaseTime/1000;
	// purchaseTime arrives in milliseconds. It is now in seconds, which the expiry math and the
	// check value both expect.
	Main.logWrite(TAG,"il purchasetime senza millesimi vale"+purchaseTime);
	Main.logWrite(TAG,"inserisco ordine:"+" id"+orderId+" productId"+itemId+" state"+state+" purchasetime"+purchaseTime);
	// Inserted before the count so this order is included. replace is keyed on order id, so a
	// repeated callback for the same order overwrites instead of counting twice.
	insertOrder(orderId, itemId, state, purchaseTime, developerPayload);

	Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME,
			new String[] {
					KEY_HISTORY_ID,
					KEY_HISTORY_ITEM_ID,
					KEY_HISTORY_STATE,
					KEY_HISTORY_PURCHASE_TIME,
					KEY_HISTORY_DEVELOPER_PAYLOAD
			}, 
			KEY_HISTORY_ITEM_ID + "=?",
            new String[] { itemId },
            null, // don't group the rows
            null, // don't filter by row groups
            null, // order
            null // limit
            );

	int quantity = 0;
	// With a null cursor the items table is not touched and 0 is returned.
	if (cursor == null) {
		// nothing found
	} else {
		try {
			while( cursor.moveToNext() ) {
				// both PURCHASED and REFUNDED orders are counted
				int itemState = cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_STATE));
				PurchaseState historyState = PurchaseState.valueOf(itemState);
				switch( historyState ) {
				default:
					break;
				case PURCHASED:
				case REFUNDED:
					// Counts every PURCHASED or REFUNDED order for the item, whatever state was
					// passed in.
					quantity++;
					break;
				}
			}




			//ORA AGGIORNO IL DATABASE DEGLI OBJETTI
			updatePurchasedItem(itemId, quantity, state, purchaseTime);
			Main.logWrite(TAG,"dal database"+itemId+" "+quantity);
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	return quantity;
}
	/**
	 * Stampo la situazione attuale degli ordini per riga
	 * è una funzione di debug**/
public void stampaSituazioneOrdini(){
	Main.logWrite(TAG,"stampo situazione ordini...");
	Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME,
			new String[] {
					KEY_HISTORY_ID,
					KEY_HISTORY_ITEM_ID,
					KEY_HISTORY_STATE,
					KEY_HISTORY_PURCHASE_TIME,
					KEY_HISTORY_TIME,
					KEY_HISTORY_DEVELOPER_PAYLOAD
			},null,
            null,
            null, // don't group the rows
            null, // don't filter by row groups
            null, // order
            null // limit
            );

	if (cursor == null) {
		Main.logWrite(TAG,"stampaSituazioneOrdini: problema il cursore è nullo");
	} else {
		
		try {
			while( cursor.moveToNext() ) {
				Main.logWrite(TAG,"riga: "+cursor.getString(cursor.getColumnIndex(KEY_HISTORY_ID))+  "item_id: "+cursor.getString(cursor.getColumnIndex(KEY_HISTORY_ITEM_ID))+"purchase state: "+cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_STATE))+"purchase time:  "+cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_PURCHASE_TIME))+"order time:  "+cursor.getInt(cursor.getColumnIndex(KEY_HISTORY_TIME)));
				
				}
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	
}
	/**
	 * Will return true ONLY if the item is marked as purchased
	 * and its stored signature is valid
	 * @param itemId String representing the item in question
	 * @return true if item was purchased otherwise false
	 */
public boolean isItemOrSubscriptionPurchased(String itemId) {
	
	Cursor mCursor =
		
			mDb.query(true, PURCHASED_ITEMS_TABLE_NAME, 
					new String[] {
					KEY_PURCHASED_ITEM_ID,
					KEY_PURCHASED_ITEM_NAME, 
					KEY_PURCHASED_PURCHASE_TIME, 
					KEY_PURCHASED_ITEM_TYPE, 
					KEY_PURCHASED_IS,
					KEY_PURCHASED_STATE}, 
					KEY_PURCHASED_ITEM_ID + "=? "
					+ " AND " +KEY_PURCHASED_STATE + "='0'", new String[] { String.valueOf(itemId) },
                    null, null, null, null);
	
	Main.logWrite(TAG,"il where vale"+KEY_PURCHASED_ITEM_ID+"='"+itemId+"'  AND "+KEY_PURCHASED_STATE + "='0'");
	if (mCursor != null) {
        mCursor.moveToFirst();
    }
	// Only the first row with state 0 is checked, and no expiry is applied here.
	if(mCursor.getCount()>0){
		
		Main.logWrite(TAG,itemId+" acquistata: "+"id: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_ID))+" tempo: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_PURCHASE_TIME))+" tipo: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_TYPE))+" nome: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_NAME))+" is: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_IS))+" stato: "+mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_STATE)));
		//verifico firma
		
		  String is1=mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_IS));
		  long tempoLong=mCursor.getLong(mCursor.getColumnIndex(KEY_PURCHASED_PURCHASE_TIME));
		  String tempo=String.valueOf(tempoLong);
		  String stato=String.valueOf(mCursor.getInt(mCursor.getColumnIndex(KEY_PURCHASED_STATE)));
		  // tempo is the stored long turned back into a string. It matches the written hash only
		  // if the same seconds value was stored, so purchaseTime must stay in seconds.
		  BigInteger a=new BigInteger(String.valueOf(mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_ID)).hashCode()+ tempo.hashCode() +stato.hashCode()));
		  String UDIDString = Settings.System.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		  if((UDIDString==null)||(UDIDString.equals(""))){
			  UDIDString="UDIDNULL";
		  }
		  BigInteger UDID=new BigInteger(String.valueOf(UDIDString.hashCode()));
		  BigInteger encryptionData=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
		  BigInteger diff=new BigInteger("7837");
		  BigInteger isInt=(a.multiply(UDID).subtract(diff)).multiply(encryptionData);
		  String is=String.valueOf(isInt);
		  Main.logWrite(TAG,itemId+" sicurezza:: is: "+is+" is1: "+is1);

		  // A missing or different check value counts as not purchased, even with state 0.
		  if(is1==null || !is1.equals(is)){
			  return false;
		  }else{
			  return true;
		  }
		 
		  
		//fine verifica firma
	}else{
		return false;
	}
	}


/**
 * Ritorna quanti secondi ancora mancano alla scadenza dell'abbonamento, se l'abbonamento è già scaduto ritorna ABBONAMENTO_SCADUTO, 
 * se l'abbonamento non è mai stato acquistato o comunque non vi è stato un acquisto attivo ritorna PRODOTTO_NON_ACQUISTATO
 * @param itemId String representing the item in question
 * @param periodoValidita durata dell'abbonamento in secondi
 * @return i secondi rimanenti oppure un codice di ritorno negativo
 */
public long isPseudoSubscriptionPurchased(String itemId,long periodoValidita) {
	
	Cursor mCursor =
			
			mDb.query(true, PURCHASED_ITEMS_TABLE_NAME, 
					new String[] {
					KEY_PURCHASED_ITEM_ID,
					KEY_PURCHASED_ITEM_NAME, 
					KEY_PURCHASED_PURCHASE_TIME, 
					KEY_PURCHASED_ITEM_TYPE, 
					KEY_PURCHASED_IS,
					KEY_PURCHASED_STATE}, 
					KEY_PURCHASED_ITEM_ID + "=? "
					+ " AND " +KEY_PURCHASED_STATE + "='0'", new String[] { String.valueOf(itemId) },
                    null, null, null, null);
	
	
	Main.logWrite(TAG,"il where vale"+KEY_PURCHASED_ITEM_ID+"='"+itemId+"'  AND "+KEY_PURCHASED_STATE + "='0'");
	if (mCursor != null) {
        mCursor.moveToFirst();
    }
	long res=PRODOTTO_NON_ACQUISTATO;
	// No matching row leaves PRODOTTO_NON_ACQUISTATO.
	if(mCursor.getCount()>0){
		
		//verifico firma
		
		  String is1=mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_IS));
		  long tempoLong=mCursor.getLong(mCursor.getColumnIndex(KEY_PURCHASED_PURCHASE_TIME));
		  String tempo=String.valueOf(tempoLong);
		  String stato=String.valueOf(mCursor.getInt(mCursor.getColumnIndex(KEY_PURCHASED_STATE)));
		  BigInteger a=new BigInteger(String.valueOf(mCursor.getString(mCursor.getColumnIndex(KEY_PURCHASED_ITEM_ID)).hashCode()+ tempo.hashCode() +stato.hashCode()));
		  String UDIDString = Settings.System.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		  if((UDIDString==null)||(UDIDString.equals(""))){
			  UDIDString="UDIDNULL";
		  }
		  BigInteger UDID=new BigInteger(String.valueOf(UDIDString.hashCode()));
		  BigInteger encryptionData=new BigInteger(String.valueOf("98234bwe9fy2b3ewfh2rbhdf".hashCode()));
		  BigInteger diff=new BigInteger("7837");
		  BigInteger isInt=(a.multiply(UDID).subtract(diff)).multiply(encryptionData);
		  String is=String.valueOf(isInt);

		  if(is1!=null && is1.equals(is)){

	/* x=tempo di abbonamento - (now - tempoacquisto - tolleranza)
	 * */
	 long now=System.currentTimeMillis()/1000;
		  		// A purchase time more than one tolerance in the future is treated as not
		  		// purchased.
		  		if(tempoLong>=now+NUMERO_SECONDI_TOLLERANZA){
		  			res=PRODOTTO_NON_ACQUISTATO;
		  			
		  			Main.logWrite(TAG,"ACQUISTI: isSubscriptionPurchased: SITUAZIONE STRANA LA DATA DI ACCQUISTO è MAGGIORE ALLA DATA ATTUALE");
		  			
		  		}else{
		  			// Expired once elapsed time exceeds period plus tolerance, so the result is
		  			// never negative except for the codes.
		  			if(now-tempoLong>NUMERO_SECONDI_TOLLERANZA+periodoValidita){
		  				res=ABBONAMENTO_SCADUTO;
		  				Main.logWrite(TAG,"ACQUISTI: isSubscriptionPurchased: ABBONAMENTO SCADUTO!!!");
		  			}else{
		  				// Example: monthly, 100,000 s elapsed gives 2,851,200 - (100,000 - 86,400)
		  				// = 2,837,600. Just after purchase the result can exceed the period by up
		  				// to two tolerances.
		  				res=periodoValidita-(now-tempoLong-NUMERO_SECONDI_TOLLERANZA);
		  			}
		  		}

		  }else{
			  //è vero pero' la firma non è corretta, quindi devo comportarmi come se non sia mai stato acquistato
			  res=PRODOTTO_NON_ACQUISTATO;
		  }
		 
		  
		//fine verifica firma
	}else{
		return res;
	}
	return res;
	}

	/**
	 * The helper class for the database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context dbmctx;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			 dbmctx=context;
				Main.logWrite(TAG,"creazione database helper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_HISTORY);
			db.execSQL(DATABASE_CREATE_ITEMS);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Main.logWrite(TAG,"Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Raising DATABASE_VERSION drops both tables, losing all purchases and history.
			// initialize must then run again to recreate the item rows.
			db.execSQL("DROP TABLE IF EXISTS "+PURCHASE_HISTORY_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+PURCHASED_ITEMS_TABLE_NAME);
			onCreate(db);
		
		}
	}

	
}
