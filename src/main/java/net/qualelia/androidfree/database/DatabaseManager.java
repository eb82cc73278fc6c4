package net.qualelia.androidfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.qualelia.androidfree.HPConstants;
import net.qualelia.androidfree.media.playback.PlaylistFile;
import net.qualelia.androidfree.sharelib.HPFile;

/**
 * Manages DB 
 * 
 * 		
 */
public class DatabaseManager {
	
	private static DatabaseManager dbManager;
	
	private DatabaseHelper dbHelper;
	
	private SQLiteDatabase myDB = null;
	
	private DatabaseManager() {
		
	}
	
	/**
	 * Method to get the instance of DatabaseManager of its exists else instantiate itself and return the object
	 * @return DatabaseManager
	 */
	public static DatabaseManager getInstance(){
		
		// Created on first call. init must run before any database method, or dbHelper is null.
		if(dbManager == null)
			dbManager = new DatabaseManager();
		
		return dbManager;
	}
	
	/**
	 * Initialize the database 
	 */
	public void init(Context context){
		
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * For adding a file from share to playlist
	 * @param pname
	 * @param file
	 * @return boolean status
	 */
	public boolean addSongtoPlayList(String pname, HPFile file){
		
		boolean sts;
		
		// Open the database
		openDB();
		
		ContentValues values = new ContentValues();
		values.put(HPConstants.COL_PNAME, pname);
		values.put(HPConstants.COL_SNAME, file.getName());
		values.put(HPConstants.COL_SSIZE, file.size());
		values.put(HPConstants.COL_SURL, file.getURLString());
		// insert returns -1 on failure, which becomes false.
		long insID = myDB.insert(HPConstants.TBL_PLAYLIST, null, values);
		sts = insID != -1;
 
		// Close the database
		closeDB();
		
		return sts;
	}
	
	/**
	 * Get playlist from the specified name
	 * @param pname
	 * @return list
	 */
	public ArrayList<PlaylistFile> getPlaylist(String pname){
		
		// Open the database
		openDB();
		
		ArrayList<PlaylistFile> list = new ArrayList<PlaylistFile>();
		
		// String.valueOf turns a null name into the text "null", which is then quoted and matched
		// literally.
		Cursor cursor = myDB.query(HPConstants.TBL_PLAYLIST, null,HPConstants.COL_PNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pname)) , null, null, null, null);
		
		if(cursor.moveToFirst()){
			do{
				PlaylistFile file = new PlaylistFile();
				// Indexes rely on the CREATE TABLE column order, since all columns are selected.
				file.setSongName(cursor.getString(0));
				file.setSongURL(cursor.getString(1));
				file.setSongSize(cursor.getLong(2));
				file.setPlistName(cursor.getString(3));
				
				list.add(file);
				
			}while(cursor.moveToNext());
			
		}
		
		if(cursor != null)
            cursor.close();
        
		// Close the database
		closeDB();
		
		return list;
	}
	
	/**
	 * returns true if the file exists in the playlist
	 * @param sname
	 * @param plist
	 * @return boolean status
	 */
	public boolean isThereinPlaylist(String sname, String plist){
		
		// Open the database
		openDB();
		
		Cursor cursor = myDB.query(HPConstants.TBL_PLAYLIST, null,HPConstants.COL_PNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(plist)) + " and " + HPConstants.COL_SNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(sname)) , null, null, null, null);
		
		// True if at least one matching row exists.
		boolean sts = cursor.moveToFirst();
		
		if(cursor != null)
            cursor.close();
		
		// Close the database
		closeDB();
		
		return sts;
	}
	
	/**
	 * Deletes a file from playlist
	 * @param songname
	 * @return boolean status
	 */
	public boolean deletePlaylistFile(String songname){
		
		// Open the database
		openDB();
		
		// Matches on song name only, so the song is removed from every playlist holding it.
		int sts = myDB.delete(HPConstants.TBL_PLAYLIST, HPConstants.COL_SNAME + "=" + DatabaseUtils.sqlEscapeString(songname) , null);
		
		// Close the database
		closeDB();
		
		// True if at least one row was deleted.
		return sts != 0;
	}
	
	
	/**
	 * Delete an entire playlist
	 * @param pname
	 * @return boolean status
	 */
	public boolean deletePlaylist(String pname){
			
		// Open the database
		openDB();
			
		int sts = myDB.delete(HPConstants.TBL_PLAYLIST, HPConstants.COL_PNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pname)) , null);
			
		// Close the database
		closeDB();
			
		return sts != 0;
	}
	
	/**
	 * Method to open the database
	 */
	public void openDB(){
		// Every public method opens and closes around its own work. The first open triggers
		// DatabaseHelper.onCreate.
		myDB = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Method to close the database
	 */
	public void closeDB(){
		if(myDB != null){
			myDB.close();
			Log.d("LOG", "DB closed successfully");
		}
	}
}
