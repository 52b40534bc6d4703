package com.zenlelor.autovelox_project.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.ProjectConsts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class CryptoDbAdapter{
	//Per il cifrato
	private static final String ENC_KEY = "YOUR_DB_ENCRYPTION_KEY";

	private static String DB_PATH = "";

	public static final String KEY_POSTAZIONI_ID="_id";
	public static final String KEY_POSTAZIONI_DESCRIZIONE="DESCRIZIONE";

	//Tabella dei dati delle postazioni
	private static final String POSTAZIONI_TABLE = "POSTAZIONI";

	//Dati cella per postazioni
	public static final String KEY_POSTAZIONI_LATITUDINE="LATITUDE";
	public static final String KEY_POSTAZIONI_LONGITUDINE="LONGITUDE";
	public static final String KEY_POSTAZIONI_LIMITE="LIMITE";
	public static final String KEY_POSTAZIONI_TIPO="TIPO";
	public static final String KEY_POSTAZIONI_VERSO = "VERSO";

	private SQLiteDatabase mDb;
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SharedPreferences prefs;
	private static final int DATABASE_VERSION = 1;

	private static final String TAG = "DbAdapter";

	static CryptoDbAdapter dbadapter;

	final static Object mLock = new Object();

	/**
	 * Opens a throwaway in-memory encrypted database only to log the SQLCipher version. It checks
	 * that the native libraries load.
	 */
	public static void controlloVeloce(Context context) {
		SQLiteDatabase.loadLibs(context);
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(":memory:", "Password1!", null);
		Cursor cursor = database.rawQuery("PRAGMA cipher_version;", null);
		cursor.moveToFirst();
		String cipherVersion = cursor.getString(0);
		Main.logWrite(TAG, String.format("SQLCipher version:%s", cipherVersion));
		cursor.close();
		database.close();
	}


	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context myContext;
		private SQLiteDatabase myDataBase; 

		/**
		 * DB_PATH is static and is set by each helper construction. The adapter constructor reads
		 * it right after this runs.
		 */
		public DatabaseHelper(Context context) {
			super(context, ProjectConsts.DATABASE_NAME, null, DATABASE_VERSION);
			this.myContext = context;
			//Costruisco il percorso di lookup del database nel system control
			if (Build.VERSION.SDK_INT >= 17)
				DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
			else
				DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

			SQLiteDatabase.loadLibs(context);
		}

		/**
		 * databaseName is the directory, ending in a slash, and the file name is appended to it.
		 * An existing file is kept unless downloaded is true. Otherwise every entry whose name
		 * matches the pattern is deleted and the asset is copied over. A copy that fails is deleted
		 * and thrown as IllegalStateException.
		 */
		public void createDataBase(String databaseName, boolean downloaded) {
			File dbFile = new File(databaseName + ProjectConsts.DATABASE_NAME);
			Main.logWrite("path del db", databaseName);
			if(dbFile.exists()&& !downloaded)
				Main.logWrite(TAG,"file di database gi\u00ef\u00bf\u00bd esistente");
			else {
				Main.logWrite(TAG, "il db non esiste o \u00ef\u00bf\u00bd la prima volta apro l'app per il db, cancello eventuali vecchi e lo copio da assets");
				//prima cerco file di database vecchi
				File dir = new File(databaseName);
				if (dir.isDirectory()) {
					String[] children = dir.list();
					for(int i=0;i<children.length;i++){
						if(children[i].matches("(?i).*sqlite*")){
							Main.logWrite(TAG,"elimino i vecchi file:"+children[i]);
							new File(dir, children[i]).delete();
						}
					}

				}
				Main.logWrite(TAG,"dopo aver elimiato eventulai altri file");
				//inizializza la cartella del database quando viene invocato getReadableDatabase
				getReadableDatabase();
				close();
				InputStream myInput = null;
				OutputStream myOutput = null;
				try {
					Main.logWrite(TAG,"inizio copia vera e propria");
					myInput = myContext.getAssets().open(ProjectConsts.DATABASE_NAME);

					// Path to the just created empty db
					String outFileName = databaseName + ProjectConsts.DATABASE_NAME;

					//Open the empty db as the output stream
					myOutput = new FileOutputStream(outFileName);

					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream, so the loop ends there. A 0 would also
					// stop it early.
					while ((length = myInput.read(buffer))>0){
						myOutput.write(buffer, 0, length);
					}

					//Close the streams
					myOutput.flush();
					myOutput.close();
					myInput.close();
					Main.logWrite(TAG,"copia db terminata");
				} catch (IOException e) {
					Main.logWrite(TAG,"Error copying database");
					e.printStackTrace();
					//una copia a metà non è il database: la si toglie e l'adapter non nasce
					dbFile.delete();
					throw new IllegalStateException("Error copying database", e);
				} finally {
					try {
						if (myOutput != null) myOutput.close();
						if (myInput != null) myInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		/**
		 * Opens the copied file with SQLCipher using ENC_KEY, read-write. The file must already
		 * exist, because openDatabase does not create it.
		 */
		public SQLiteDatabase getWritableDatabase(String databaseName) throws SQLException{
			String myPath = databaseName + ProjectConsts.DATABASE_NAME;
			//Open the database
			Main.logWrite(TAG,"PROBLEMA apertura del db openDataBase");
			myDataBase = SQLiteDatabase.openDatabase(myPath, ENC_KEY, null, SQLiteDatabase.OPEN_READWRITE);
			return myDataBase;
		}
		@Override
		public synchronized void close() {
			if(myDataBase != null)
				myDataBase.close();
			super.close();
		}

	}

	/**
	 * With downloaded true, a new adapter always replaces the shared one, which is closed, so the
	 * asset copy runs again. With false, the existing instance is reused and only the first call builds one.
	 */
	public static CryptoDbAdapter getInstance(Context context, boolean downloaded){
		synchronized (mLock) {
			if(dbadapter==null && !downloaded)
				dbadapter = new CryptoDbAdapter(context, downloaded);
			else if(downloaded){
				if(dbadapter!=null)
					dbadapter.close();
				dbadapter=new CryptoDbAdapter(context, downloaded);
			}
			return dbadapter;
		}
	}

	private CryptoDbAdapter(Context ctx, boolean downloaded) {
		this.mCtx = ctx;
		mDbHelper = new DatabaseHelper(mCtx);
		mDbHelper.createDataBase(DB_PATH, downloaded);
	}

	/**
	 * A second open reuses mDb while it is still open.
	 */
	public CryptoDbAdapter open() throws SQLException {
		if(!isOpen())
			mDb = mDbHelper.getWritableDatabase(DB_PATH);
		return this;
	}

	public boolean isOpen(){
		boolean response=false;
		if(mDb!=null){
			if(mDb.isOpen())
				response=true;
		}
		return response;
	}

	/**
	 * Closes the helper, which also closes the database it opened, so isOpen turns false
	 * afterwards.
	 */
	public void close() {
		mDbHelper.close();
	}


	/**
	 * replace overwrites any row with the same _id, and the other columns are left to their
	 * defaults.
	 */
	public long queryInserimentoGenerica(String idPunto) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_POSTAZIONI_ID, idPunto);
		return mDb.replace(POSTAZIONI_TABLE,null,initialValues);
	}

	public boolean queryDeleteGenerica(long id) {
		return mDb.delete(POSTAZIONI_TABLE, KEY_POSTAZIONI_ID + "=" + id, null)>0;
	}



	public Cursor loadItemsGenerica() {
		return mDb.query(true, POSTAZIONI_TABLE,
				new String[] { KEY_POSTAZIONI_ID+" AS _id", KEY_POSTAZIONI_DESCRIZIONE},
				null, null, null, null, null, null);
	}

	/**
	 * The cursor is moved to the first row. It is empty if the id is not found.
	 */
	public Cursor loadItemGenerica(long id) throws SQLException {
		Cursor mCursor = mDb.query(true, POSTAZIONI_TABLE,
				new String[] {KEY_POSTAZIONI_ID, KEY_POSTAZIONI_DESCRIZIONE},
				KEY_POSTAZIONI_ID+"="+id,null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Keeps rows where the squared planar distance in km, using 111 km per degree of latitude and
	 * 81 per degree of longitude, is under 25, which means within 5 km. Example: a row 0.03° north
	 * and 0.03° east gives 0.09*111*111 + 0.09*81*81... more precisely 0.0009*12321 + 0.0009*6561
	 * ≈ 17.0, so it is kept. lat, lon and modificate are spliced into the SQL as text. modificate
	 * must be a non-empty comma list, because "NOT IN ()" is not valid SQL.
	 */
	public Cursor loadPostazioni(String lat, String lon, String modificate) {
		Main.logWrite(TAG,"MODIFICATE: "+modificate);
		return mDb.query(true, POSTAZIONI_TABLE,
				new String [] {KEY_POSTAZIONI_ID, KEY_POSTAZIONI_DESCRIZIONE, KEY_POSTAZIONI_LATITUDINE, KEY_POSTAZIONI_LONGITUDINE, KEY_POSTAZIONI_LIMITE,
						KEY_POSTAZIONI_TIPO, KEY_POSTAZIONI_VERSO},
						//distanza approssimata in km (111 km per grado di latitudine, 81 di longitudine) entro 5 km
						"("+KEY_POSTAZIONI_LATITUDINE+"- "+lat+")*("+KEY_POSTAZIONI_LATITUDINE+"- "+lat+")"+"*111*111"+"+"+
						"("+KEY_POSTAZIONI_LONGITUDINE+"- "+lon+")*("+KEY_POSTAZIONI_LONGITUDINE+"- "+lon+")*81*81<5*5    AND "+KEY_POSTAZIONI_ID+" NOT IN ("+modificate+")",
						null,
						null, null, null, null);
	}

	/**
	 * insertedIds is pasted inside IN (...) as written, so it must be a comma-separated list of
	 * ids, and an empty string produces invalid SQL.
	 */
	public Cursor loadPostazioniIncontrate(String insertedIds) {
		return mDb.query(true, POSTAZIONI_TABLE,
				new String [] {KEY_POSTAZIONI_ID, KEY_POSTAZIONI_DESCRIZIONE, KEY_POSTAZIONI_LATITUDINE, KEY_POSTAZIONI_LONGITUDINE, KEY_POSTAZIONI_LIMITE,
						KEY_POSTAZIONI_TIPO, KEY_POSTAZIONI_VERSO},KEY_POSTAZIONI_ID+" IN ("+insertedIds+")", null,
						null, null, null, null);


	}

}
