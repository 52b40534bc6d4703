/*
 * Stores the user's own speed-camera stations and a log of stations met on the road in a local
 * SQLite file with two tables, all through one shared adapter instance. Callers get the instance
 * from getInstance and must call open before any other method, because every read and write goes
 * through mDb, which only open assigns. editItem inserts or updates a user station and resets its
 * Sincro flag to 0, and setPostazioneSincro later sets it to 1 and stores the station's ID_PDI.
 * addPostazioneIncontrata logs encounters and deleteOldPostazioniIncontrate trims that log.
 * loadStringPostazioniIncontrate builds a comma-separated ID list from the log, leaving out the
 * IDs that loadStringPostazioniMie returns.
 */
package com.zenlelor.autovelox_project.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlelor.autovelox_project.Main;

public class DbAdapterModificaPostazioni {

	/**
	 * Caps both the rows deleteOldPostazioniIncontrate keeps in the encounter table and the IDs
	 * loadStringPostazioniIncontrate returns.
	 */
	public static final int NUMERO_ULTIME_POSTAZIONI = 20;
	
	private static final String TAG = "DbAdapterModificaPostazioni";

	private static final String DATABASE_NAME = "post_utente.db";

	public static final String KEY_POSTAZIONE_ID 		= "_id";
	
	public static final String KEY_POSTAZIONE_ID_PDI 	= "ID_PDI";
	public static final String KEY_POSTAZIONE_LAT 		= "Lat";
	public static final String KEY_POSTAZIONE_LNG 		= "Lng";
	public static final String KEY_POSTAZIONE_VERSO 	= "Verso";
	public static final String KEY_POSTAZIONE_SENSO_MARCIA 	= "SensoMarcia";
	public static final String KEY_POSTAZIONE_TIPO 		= "Type";
	public static final String KEY_POSTAZIONE_LIMITE 	= "Limite";
	public static final String KEY_POSTAZIONE_DESCRIZIONE 	= "Descrizione";
	public static final String KEY_POSTAZIONE_VLAT 		= "VLat";
	public static final String KEY_POSTAZIONE_VLNG 		= "VLng";
	public static final String KEY_POSTAZIONE_VVERSO 	= "VVerso";
	public static final String KEY_POSTAZIONE_VVELOCITY = "VVelocity";
	public static final String KEY_POSTAZIONE_VACCURACY = "VAccuracy";
	public static final String KEY_POSTAZIONE_PICTURE 	= "Picture";
	public static final String KEY_POSTAZIONE_ELIMINATA = "Eliminata";
	public static final String KEY_POSTAZIONE_SINCRO 	= "Sincro";
	public static final String KEY_POSTAZIONE_DATA 		= "Date";

    /**
     * These three names repeat the column names of the user table, so both tables expose _id,
     * ID_PDI and Date.
     */
    public static final String KEY_POSTAZIONE_INCONTRATA_ID = "_id";
    public static final String KEY_POSTAZIONE_INCONTRATA_ID_PDI = "ID_PDI";
    public static final String KEY_POSTAZIONE_INCONTRATA_DATA = "Date";

    private static final String POSTAZIONI_UTENTE_TABLE = "postazioni_utente";
    private static final String POSTAZIONI_INCONTRATE_TABLE = "postazioni_incontrate";

	/**
	 * Raising this value makes onUpgrade drop and recreate both tables, which deletes every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	/**
	 * Guards the lazy creation in getInstance so that concurrent first calls build only one
	 * adapter.
	 */
	static final Object mLock = new Object();

	static DbAdapterModificaPostazioni dbadapter;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context dbmctx;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			dbmctx=context; 
			Main.logWrite(TAG,"creazione database helper");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Lat and Lng are stored as DOUBLE so loadPostazioniMie can do arithmetic on them in
			// SQL, while the V* columns are stored as TEXT exactly as the caller passes them.
			db.execSQL("CREATE TABLE "+POSTAZIONI_UTENTE_TABLE+"("+
			KEY_POSTAZIONE_ID+	  " INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "+
			KEY_POSTAZIONE_ID_PDI+" INTEGER, "+
			KEY_POSTAZIONE_LAT+	  " DOUBLE, "+
			KEY_POSTAZIONE_LNG+	  " DOUBLE, "+
			KEY_POSTAZIONE_TIPO+" INTEGER, "+
			KEY_POSTAZIONE_LIMITE+" INTEGER, "+
			KEY_POSTAZIONE_VERSO+" INTEGER, "+
			KEY_POSTAZIONE_SENSO_MARCIA+" INTEGER, "+
			KEY_POSTAZIONE_DESCRIZIONE+" TEXT, "+
			KEY_POSTAZIONE_VLAT+	" TEXT, "+
			KEY_POSTAZIONE_VLNG+	" TEXT, "+
			KEY_POSTAZIONE_VVERSO+	" TEXT, "+
			KEY_POSTAZIONE_VVELOCITY+	" TEXT, "+
			KEY_POSTAZIONE_VACCURACY+	" TEXT, "+
			KEY_POSTAZIONE_PICTURE+" TEXT, "+
			KEY_POSTAZIONE_DATA+	" INTEGER , "+
			KEY_POSTAZIONE_ELIMINATA+	" INTEGER  , "+
			KEY_POSTAZIONE_SINCRO+	" INTEGER  "+
			")"		);
            db.execSQL("CREATE TABLE "+POSTAZIONI_INCONTRATE_TABLE+"("+
                    KEY_POSTAZIONE_INCONTRATA_ID+	  " INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "+
                    KEY_POSTAZIONE_INCONTRATA_ID_PDI+" INTEGER, "+
                    KEY_POSTAZIONE_INCONTRATA_DATA+	" INTEGER  "+
                    ")"		);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Main.logWrite(TAG,"Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Both tables are dropped before onCreate runs, so the CREATE TABLE statements never
			// hit an existing table.
			db.execSQL("DROP TABLE IF EXISTS "+POSTAZIONI_UTENTE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+POSTAZIONI_INCONTRATE_TABLE);
			onCreate(db);
		}
	}

	private DbAdapterModificaPostazioni(Context ctx) {
		this.mCtx = ctx;
		mDbHelper = new DatabaseHelper(mCtx);
	}
	
	/**
	 * Only the context from the first call is kept, and later calls return the same adapter
	 * whatever context they pass.
	 */
	public static DbAdapterModificaPostazioni getInstance( Context cx) {
		synchronized (mLock) {
			if (dbadapter == null) {
				dbadapter = new DbAdapterModificaPostazioni(cx);
			} 
			return dbadapter;
		}
	}

	public DbAdapterModificaPostazioni open() throws SQLException {
		Main.logWrite(TAG,"open");
		// Skips getWritableDatabase when the handle is already open, so repeated open calls reuse
		// one connection.
		if(!isOpen())
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public boolean isOpen() {
		boolean response=false;
		if (mDb!=null && mDb.isOpen())
			response=true;
		return response;
	}

	public void close() {
		mDbHelper.close();
		Main.logWrite(TAG,"close");
		mDb.close();
	}
	
	//Crea una postazione nuova (idPostazione==0) o modifica quella esistente
	public long editItem(long idPostazione,int ID_PDI,int tipo, double lat,double lng,int verso,int versoSensoMarcia, int limite,String descrizione,
			String picture,String VLat,String VLng,String VVelocity,String VAccuracy,String VVerso,boolean eliminata) {
		long rowId=0;
		// Integer division drops the milliseconds, for example 12345 ms gives 12 seconds.
		long currentTimeInSecond = (System.currentTimeMillis() / 1000L);
		// An id of 0 means a new station, and insert returns the new _id, or -1 if the insert
		// fails.
		if(idPostazione==0){
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_POSTAZIONE_ID_PDI, ID_PDI);
			initialValues.put(KEY_POSTAZIONE_TIPO, tipo);
			initialValues.put(KEY_POSTAZIONE_LAT, lat);
			initialValues.put(KEY_POSTAZIONE_LNG, lng);
			initialValues.put(KEY_POSTAZIONE_VERSO, verso);
			initialValues.put(KEY_POSTAZIONE_SENSO_MARCIA, versoSensoMarcia);
			initialValues.put(KEY_POSTAZIONE_LIMITE, limite);
			initialValues.put(KEY_POSTAZIONE_DESCRIZIONE, descrizione);
			initialValues.put(KEY_POSTAZIONE_PICTURE, picture);
			initialValues.put(KEY_POSTAZIONE_VLAT, VLat);
			initialValues.put(KEY_POSTAZIONE_VLNG, VLng);
			initialValues.put(KEY_POSTAZIONE_VVELOCITY, VVelocity);
			initialValues.put(KEY_POSTAZIONE_VVERSO, VVerso);
			initialValues.put(KEY_POSTAZIONE_VACCURACY, VAccuracy);
			initialValues.put(KEY_POSTAZIONE_DATA, currentTimeInSecond);
			initialValues.put(KEY_POSTAZIONE_ELIMINATA, eliminata?1:0);
			// Resetting Sincro to 0 after every insert or edit puts the row back into
			// loadPostazioniMieNonSincronizzate.
			initialValues.put(KEY_POSTAZIONE_SINCRO, 0);
			rowId=mDb.insert(POSTAZIONI_UTENTE_TABLE, null, initialValues);
		}else{
			ContentValues args = new ContentValues();
			args.put(KEY_POSTAZIONE_ID_PDI, ID_PDI);
			args.put(KEY_POSTAZIONE_TIPO, tipo);
			args.put(KEY_POSTAZIONE_LAT, lat);
			args.put(KEY_POSTAZIONE_LNG, lng);
			args.put(KEY_POSTAZIONE_VERSO, verso);
			args.put(KEY_POSTAZIONE_SENSO_MARCIA, versoSensoMarcia);
			args.put(KEY_POSTAZIONE_LIMITE, limite);
			args.put(KEY_POSTAZIONE_DESCRIZIONE, descrizione);
			args.put(KEY_POSTAZIONE_PICTURE, picture);
			args.put(KEY_POSTAZIONE_DATA, currentTimeInSecond);
			args.put(KEY_POSTAZIONE_ELIMINATA, eliminata?1:0);
			args.put(KEY_POSTAZIONE_SINCRO, 0);
			mDb.update(POSTAZIONI_UTENTE_TABLE, args, KEY_POSTAZIONE_ID + " = '" + idPostazione+"'", null);
			rowId=idPostazione;
		}

		return rowId;
	} 
	
	/**
	 * Sets the ID_PDI reported for the station and flags the row with Sincro = 1, which removes it
	 * from loadPostazioniMieNonSincronizzate.
	 */
	public void setPostazioneSincro(long idPostazione,int ID_PDI){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_POSTAZIONE_ID_PDI, ID_PDI);
		initialValues.put(KEY_POSTAZIONE_SINCRO, 1);
		mDb.update(POSTAZIONI_UTENTE_TABLE, initialValues, KEY_POSTAZIONE_ID+"='"+idPostazione+ "'", null);
	}

    /**
     * Each call adds a new row, even for an ID_PDI that is already logged; the duplicates are
     * merged later by the GROUP BY in loadStringPostazioniIncontrate.
     */
    public void addPostazioneIncontrata(int ID_PDI){
        long currentTimeInSecond = (System.currentTimeMillis() / 1000L);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_POSTAZIONE_INCONTRATA_ID_PDI, ID_PDI);
        initialValues.put(KEY_POSTAZIONE_INCONTRATA_DATA, currentTimeInSecond);
        mDb.insert(POSTAZIONI_INCONTRATE_TABLE, null, initialValues);
    }

    /**
     * With AUTOINCREMENT the highest ids are the newest rows, so the subquery keeps the latest 20;
     * with ids 1 to 25, rows 1 to 5 are deleted.
     */
    public void deleteOldPostazioniIncontrate() {
        String sqlDelete="DELETE FROM "+POSTAZIONI_INCONTRATE_TABLE+" WHERE "+KEY_POSTAZIONE_INCONTRATA_ID+
                " NOT IN (SELECT "+KEY_POSTAZIONE_INCONTRATA_ID+" FROM "+POSTAZIONI_INCONTRATE_TABLE+
                " ORDER BY "+KEY_POSTAZIONE_INCONTRATA_ID+" DESC LIMIT "+NUMERO_ULTIME_POSTAZIONI+")";
        mDb.execSQL(sqlDelete);
    }

    public String loadStringPostazioniIncontrate(){
        // Embeds the user's own ID list in NOT IN, groups repeats of one ID_PDI into a single row
        // and returns at most 20 IDs, newest first.
        String sql="SELECT * FROM "+POSTAZIONI_INCONTRATE_TABLE+" WHERE "+KEY_POSTAZIONE_INCONTRATA_ID_PDI+" NOT IN ("+loadStringPostazioniMie()+")"+
        " GROUP BY "+KEY_POSTAZIONE_INCONTRATA_ID_PDI+" ORDER BY "+KEY_POSTAZIONE_INCONTRATA_ID+" DESC LIMIT "+NUMERO_ULTIME_POSTAZIONI;
        // Starting with "0" keeps the list non-empty, so an empty table gives "0" and IDs 3 and 5
        // give "0,3,5".
        String v="0";
        Cursor c=mDb.rawQuery(sql,null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            v=v+","+ c.getInt(c.getColumnIndex(KEY_POSTAZIONE_INCONTRATA_ID_PDI));
            c.moveToNext();
        }
        c.close();
        Main.logWrite(TAG,"MODIFICA_POST STRINGA POSTAZIONI: "+v);
        return v;
    }

    public String loadStringPostazioniMie(){
        // Only rows that already have an ID_PDI above 0 are listed, deleted rows included, and the
        // leading "0" lets the result go straight into an IN clause.
        String sql="SELECT * FROM "+POSTAZIONI_UTENTE_TABLE+" WHERE "+KEY_POSTAZIONE_ID_PDI+">0";
        String v="0";
        Cursor c=mDb.rawQuery(sql,null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            v=v+","+ c.getInt(c.getColumnIndex(KEY_POSTAZIONE_ID_PDI));
            c.moveToNext();
        }
        c.close();
        return v;
    }

	//postazioni non eliminate entro circa 5 km (1 grado lat ~ 111 km, 1 grado lng ~ 81 km)
	public Cursor loadPostazioniMie(String lat,String lng){
		// Converts the degree differences to km (×111 for latitude, ×81 for longitude) and
		// compares squared distance with 25. For example, Δlat 0.03 and Δlng 0.04 give 3.33² +
		// 3.24² ≈ 21.6, so the row is inside the 5 km circle. lat and lng are pasted into the SQL
		// text, so they must be numeric strings.
		return mDb.query(true, POSTAZIONI_UTENTE_TABLE, new String[] { KEY_POSTAZIONE_ID,KEY_POSTAZIONE_ID_PDI,KEY_POSTAZIONE_DESCRIZIONE,KEY_POSTAZIONE_LAT,KEY_POSTAZIONE_LNG,KEY_POSTAZIONE_LIMITE,KEY_POSTAZIONE_TIPO,KEY_POSTAZIONE_SENSO_MARCIA,KEY_POSTAZIONE_VERSO}, "("+KEY_POSTAZIONE_LAT+
				"- "+lat+")*("+KEY_POSTAZIONE_LAT+"- "+lat+")*111*111+("+KEY_POSTAZIONE_LNG+"- "+lng+")*("+KEY_POSTAZIONE_LNG+
				"- "+lng+")*81*81<5*5 AND "+KEY_POSTAZIONE_ELIMINATA+"=0", null, null, null, null, null);		
	}

	public Cursor loadPostazioniMieNonSincronizzate(){
		// Has no Eliminata filter, so rows marked deleted come back too, together with their
		// Eliminata flag, picture and V* columns.
		return mDb.query(true, POSTAZIONI_UTENTE_TABLE, new String[] { KEY_POSTAZIONE_ID,KEY_POSTAZIONE_ID_PDI,KEY_POSTAZIONE_DESCRIZIONE,KEY_POSTAZIONE_PICTURE,KEY_POSTAZIONE_LAT,KEY_POSTAZIONE_LNG,KEY_POSTAZIONE_LIMITE,KEY_POSTAZIONE_TIPO,KEY_POSTAZIONE_SENSO_MARCIA,KEY_POSTAZIONE_VERSO,KEY_POSTAZIONE_ELIMINATA,KEY_POSTAZIONE_VLAT,KEY_POSTAZIONE_VLNG,KEY_POSTAZIONE_VACCURACY,KEY_POSTAZIONE_VVELOCITY,KEY_POSTAZIONE_VVERSO,KEY_POSTAZIONE_SINCRO}, KEY_POSTAZIONE_SINCRO+"=0", null, null, null, null, null);		
	}
	
	public Cursor loadPostazioniMieAll(){
		// Unlike loadPostazioniMie, this has no distance limit and also returns Picture, but it
		// still skips rows marked deleted.
		return mDb.query(true, POSTAZIONI_UTENTE_TABLE, new String[] { KEY_POSTAZIONE_ID,KEY_POSTAZIONE_ID_PDI,KEY_POSTAZIONE_DESCRIZIONE,KEY_POSTAZIONE_LAT,KEY_POSTAZIONE_LNG,KEY_POSTAZIONE_LIMITE,KEY_POSTAZIONE_PICTURE,KEY_POSTAZIONE_TIPO,KEY_POSTAZIONE_SENSO_MARCIA,KEY_POSTAZIONE_VERSO}, KEY_POSTAZIONE_ELIMINATA+"=0", null, null, null, null, null);		
	}
}
