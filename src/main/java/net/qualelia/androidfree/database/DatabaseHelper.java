package net.qualelia.androidfree.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.qualelia.androidfree.HPConstants;

/**
 * Database helper class for DatabaseManager
 * 
 * 		
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * sqlDb
	 */
	private SQLiteDatabase sqlDb;
	
	/**
	 * varchar type
	 */
	private final String varchar = "VARCHAR";
	
	/**
	 * command separator
	 */
	private final String comma = ",";
	
	/**
	 * space
	 */
	private final String SPACE = " ";    
	    
	public DatabaseHelper(Context context) {
		// Database file "qualelia", schema version 1. onCreate runs only when the file does not
		// yet exist.
		super(context, HPConstants.DATABASE_NAME, null, HPConstants.DATABASE_VERSION);
	}


	/**
	 * Stored because createTables works on the field rather than a parameter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Set local variable
		this.sqlDb = db;
		
		// Create the database tables
	    this.createTables();
	}

	/**
	 * Empty, so raising the version number leaves the schema as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}	

	
	/**
	 * Method to create the database tables if they do not already exist
	 */
	private void createTables() {
		// Column order matters. DatabaseManager.getPlaylist reads columns by index 0 to 3 in this
		// order.
		StringBuffer strSQL = new StringBuffer();
		
		// create playlists table
		strSQL.append("CREATE TABLE IF NOT EXISTS ");
		strSQL.append(HPConstants.TBL_PLAYLIST);
		strSQL.append(" (");
		strSQL.append(HPConstants.COL_SNAME);
		strSQL.append(SPACE);
		strSQL.append(varchar);
		strSQL.append(comma);
		strSQL.append(HPConstants.COL_SURL);
		strSQL.append(SPACE);
		strSQL.append(varchar);
		strSQL.append(comma);
		strSQL.append(HPConstants.COL_SSIZE);
		strSQL.append(SPACE);
		strSQL.append(varchar);
		strSQL.append(comma);
		strSQL.append(HPConstants.COL_PNAME);
		strSQL.append(SPACE);
		strSQL.append(varchar);		
		strSQL.append(");");	
		sqlDb.execSQL(strSQL.toString());
	}

}
