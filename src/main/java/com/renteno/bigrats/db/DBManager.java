/*
 * Wraps one writable connection to the mytask table, opened in the constructor and kept until
 * closeDB. Rows are matched by org_url in every update and delete, so all rows sharing an org_url
 * change together. The complete column splits queued tasks (0) from finished ones (1), and the two
 * query methods read each group back ordered by _id.
 */
package com.renteno.bigrats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	
	public DBManager(Context context) {
		helper = new DBHelper(context);

		db = helper.getWritableDatabase();
	}

	public void add(task_data mydata) {
		ContentValues cv = new ContentValues();
		          cv.put("title", mydata.title);
		          cv.put("complete",mydata.complete);
		          cv.put("website", mydata.website);
		          cv.put("org_url", mydata.org_url);
		          cv.put("down_url",mydata.down_url);
		          cv.put("mid", mydata.mid);
		          // New rows start with run "0", while filesize and watch are left null.
		          cv.put("run","0");
		db.insert("mytask", null, cv);
	}
	public void setnewurl(String oldor,String newor){
		ContentValues cv = new ContentValues();
		         cv.put("org_url",newor); 
		// Concatenating with "" turns a null argument into the text "null" instead of passing null
		// as the selection argument; the update and delete methods below do the same.
		db.update("mytask", cv, "org_url = ?", new String[] {""+oldor});
	}
	public void updatecomplete(String orgurl) {
		ContentValues cv = new ContentValues();
          cv.put("complete",1); 
	db.update("mytask", cv, "org_url = ?", new String[] {""+orgurl});  
}
	public void updatefilesize(String orgurl,String filesize) {
		ContentValues cv = new ContentValues();
          cv.put("filesize", filesize); 
	db.update("mytask", cv, "org_url = ?", new String[] {""+orgurl});  
}
	public void updaterun(String orgurl,String myrun) {
		ContentValues cv = new ContentValues();
          cv.put("run",myrun); 
	db.update("mytask", cv, "org_url = ?", new String[] {""+orgurl});  
}
	public Cursor  getorgurl(String orgurl) {
		String[] args = { orgurl };
	    return db.query("mytask", null, "org_url=?", args, null, null, " _id");
   }
	public void deletetask(String orgurl) {
		db.delete("mytask", "org_url=?",new String[] { ""+orgurl });
   }

	public Cursor query_run() {
		String[] args = { "0" };
		return db.query("mytask", null, "complete=?", args, null, null,
				" _id");
	}
	public Cursor query_complete() {
		String[] args = { "1" };
		// Grouping by org_url returns one row per url, even when several finished rows share it.
		return db.query("mytask", null, "complete=?", args, "org_url", null,
				" _id");
	}
	public Cursor query_url(String url) {
		// String.valueOf turns a null url into the text "null", so the query then matches only
		// rows holding that text.
		String[] args = { String.valueOf(url) };
		return db.query("mytask", null, "down_url=?", args, null, null,
				" _id");
	}
	/**
	 * Despite its name, this method matches on org_url, giving the same rows as getorgurl.
	 */
	public Cursor query_down_url(String url) {
		String[] args = { String.valueOf(url) };
		return db.query("mytask", null, "org_url=?", args, null, null,
				" _id");
	}
	/**
	 * close database
	 */
	public void closeDB() {
		db.close();
	}
}
