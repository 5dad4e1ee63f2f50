/*
 * Defines the SQLite schema for three local tables (manhua, comments and userdt) and a few write
 * helpers that use those tables. Column names are shared constants, so the create statements and
 * the ContentValues keys stay in sync. Each helper that takes a SQLiteDatabase works on the
 * caller's open connection, and likeManhua also has an overload that opens a writable database and
 * closes it itself. The caller supplies the file name and version in the constructor. Any version
 * change runs onUpgrade, which drops all three tables and recreates them empty.
 */
package com.lanvabex.demo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper
{	
	public static final int DB_VERSION=13;
	public static final String DB_MANHUA="com.lanvabex.db.manhua";
	
	//manhua
	public static final String TABLE_MANHUA="manhua";
	public static final String MANHUA_ID="mid";
	public static final String MANHUA_UID="uid";
	public static final String MANHUA_NICKNAME="nickname";
	public static final String MANHUA_PHOTO="photo";
	public static final String MANHUA_TITLE="title";
	public static final String MANHUA_DESCRIP="descrip";
	public static final String MANHUA_WBPICURL="wbpicurl";
	public static final String MANHUA_COMMENTS="comments";
	public static final String MANHUA_FAVS="favs";
	public static final String MANHUA_TIME="createtime";
	public static final String MANHUA_LIKE="like";
	
	//comment 
	public static final String TABLE_COMMENT="comments";
	/**
	 * COMMENT_ID and OFFSET_ID are both "_id", so the id given to insertComment lands in the
	 * comments table's primary key column.
	 */
	public static final String COMMENT_ID="_id";
	public static final String COMMENT_PID="pid";
	public static final String COMMENT_PAUTHOR="pauthor";
	public static final String COMMENT_TID="tid";
	public static final String COMMENT_UID="uid";
	public static final String COMMENT_TYPE="type";
	public static final String COMMENT_TXT="txt";
	public static final String COMMENT_URL="url";
	/**
	 * Holds the same value that APIHelper.commentat sends under "last" for a comment's duration.
	 */
	public static final String COMMENT_LAST="last";
	public static final String COMMENT_DATETIME="commenttime";
	public static final String COMMENT_NICKNAME="nickname";
	public static final String COMMENT_PHOTO="photo";
	public static final int COMMENT_TYPE_TXT=0;
	public static final int COMMENT_TYPE_VOICE=1;
	
	//数据库指针记录
	public static final String OFFSET_ID="_id";
	
	//dt表
	public static final String TABLE_DT="userdt";
	/**
	 * Also "_id", the primary key of userdt, so insertDt's id decides whether a row is new or
	 * replaces an existing one.
	 */
	public static final String DT_ID="_id";
	public static final String DT_UID="uid";
	public static final String DT_TYPE="type";
	public static final int DT_TYPE_JOIN=1001;
	public static final int DT_TYPE_DRAW=1011;
	public static final int DT_TYPE_LIKE=1012;
	public static final int DT_TYPE_COMMENT=1013;
	public static final String DT_CONTENT="content";
	public static final String DT_DATETIME="createtime";

	public DBHelper(Context context, String name, int version)
	{
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d("DbHelper", "oncreate");
		// In the manhua and comments tables the primary key is the _id column built from
		// OFFSET_ID, while mid is an ordinary integer column.
		db.execSQL("create table "+TABLE_MANHUA+
				"("+OFFSET_ID+" integer primary key,"+
				MANHUA_ID+" integer,"+
				MANHUA_UID+" integer,"+
				MANHUA_NICKNAME+" varchar(100),"+
				MANHUA_PHOTO+" varchar(500),"+
				MANHUA_TITLE+" varchar(500),"+
				MANHUA_DESCRIP+" varchar(1000),"+
				MANHUA_WBPICURL+" varchar(500),"+
				MANHUA_COMMENTS+" integer,"+
				MANHUA_FAVS+" integer,"+
				MANHUA_TIME+" integer,"+
				MANHUA_LIKE+" integer"+
				")");
		db.execSQL("create table "+TABLE_COMMENT+
				"("+OFFSET_ID+" integer primary key,"+
				COMMENT_PID+" integer,"+
				COMMENT_PAUTHOR+" varchar(500),"+
				COMMENT_TYPE+" integer,"+
				COMMENT_TXT+" varchar(500),"+
				COMMENT_URL+" varchar(500),"+
				COMMENT_DATETIME+" integer,"+
				COMMENT_UID+" integer,"+
				COMMENT_NICKNAME+" varchar(100),"+
				COMMENT_PHOTO+" varchar(500),"+
				COMMENT_TID+" integer,"+
				COMMENT_LAST+" integer"+
				")");
		db.execSQL("create table "+TABLE_DT+"("+
				DT_ID+" integer primary key, "+
				DT_UID+" integer, "+
				DT_TYPE+" integer, "+
				DT_CONTENT+" varchar(1000), "+
				DT_DATETIME+" integer"+
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drops the tables rather than migrating them, so every cached row is lost on any version
		// change and refilled later. The drops must run before onCreate, because its plain "create
		// table" statements fail if a table still exists.
		db.execSQL("drop table if exists "+TABLE_MANHUA);
		db.execSQL("drop table if exists "+TABLE_COMMENT);
		db.execSQL("drop table if exists "+TABLE_DT);

		onCreate(db);
		Log.d("DbHelper", "onUpgrade");
	}
	
	/**
	 * Writes the caller's uid into the like column when liking and 0 when unliking. The row is
	 * matched on the _id column, not mid: for example, (7, 42, true) sets like=7 on the row whose
	 * _id is 42. The count of updated rows is not returned, so a missing row passes silently.
	 */
	public void likeManhua(SQLiteDatabase db,int uid,int mid,boolean like)
	{
		ContentValues cvs = new ContentValues();
		if(like)
		{
			cvs.put(MANHUA_LIKE, uid);
		}else
		{
			cvs.put(MANHUA_LIKE, 0);
		}
		db.updateWithOnConflict(TABLE_MANHUA, cvs, OFFSET_ID+" = "+mid,null,SQLiteDatabase.CONFLICT_REPLACE);
	}
	/**
	 * Opens a writable database for this one update and closes it afterwards.
	 */
	public void likeManhua(int uid,int mid,boolean like)
	{
		SQLiteDatabase db=getWritableDatabase();
		likeManhua(db,uid,mid,like);
		db.close();
	}
	
	/**
	 * CONFLICT_REPLACE makes a repeated id overwrite the existing comment instead of failing, so
	 * re-saving the same comment does not create duplicates. The return value is the row id, or -1
	 * on error. The time stored is the device's clock in whole seconds, not a server time: for
	 * example, 1500 ms becomes 1.
	 */
	public long insertComment(SQLiteDatabase db,int id,int tid,int pid,String author,int type,String txt,String url,int last,int uid,String nickname,String photo)
	{
		ContentValues cvs = new ContentValues();
		cvs.put(COMMENT_ID, id);
		cvs.put(COMMENT_TID, tid);
		cvs.put(COMMENT_PID, pid);
		cvs.put(COMMENT_PAUTHOR, author);
		cvs.put(COMMENT_NICKNAME,nickname);
		cvs.put(COMMENT_DATETIME, System.currentTimeMillis()/1000);
		cvs.put(COMMENT_PHOTO,photo);
		cvs.put(COMMENT_TXT, txt);
		cvs.put(COMMENT_TYPE, type);
		cvs.put(COMMENT_UID,uid);
		cvs.put(COMMENT_URL, url);
		cvs.put(COMMENT_LAST, last);
		
		return db.insertWithOnConflict(
				TABLE_COMMENT, null, cvs,SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Opens a writable database and delegates the insert to the overload above.
	 */
	public long insertComment(int id,int tid,int pid,String author,int type,String txt,String url,int last,int uid,String nickname,String photo)
	{
		SQLiteDatabase db =getWritableDatabase();
		return  insertComment(db,id,tid,pid,author,type,txt,url,last,uid,nickname,photo);
	}
	
	
	/**
	 * Like insertComment, replaces any row with the same id. Unlike comments, the datetime is
	 * taken from the caller.
	 */
	public long insertDt(SQLiteDatabase db,int id,int uid,int type,String content,int datetime)
	{
		ContentValues cvs=new ContentValues();
		cvs.put(DT_ID, id);
		cvs.put(DT_UID, uid);
		cvs.put(DT_TYPE, type);
		cvs.put(DT_DATETIME, datetime);
		cvs.put(DT_CONTENT, content);
		return db.insertWithOnConflict(
				TABLE_DT, null, cvs,SQLiteDatabase.CONFLICT_REPLACE);
	
	
	}
	
	
	
}
