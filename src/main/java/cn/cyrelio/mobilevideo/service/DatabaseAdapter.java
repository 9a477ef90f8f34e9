/*
 * Holds the node tree in an in-memory SQLite database and offers raw SQL and ContentValues access
 * to it. getDefault hands out one shared adapter. Each constructor call builds a fresh, empty
 * database and stores it in the static mMemoryDb, which every method reads. releaseMemory closes
 * that database and clears both statics, so the next getDefault starts over with an empty table.
 */
package cn.cyrelio.mobilevideo.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseAdapter {

	/**
	 * Static, so every adapter instance works on the database built by the latest constructor.
	 */
	public static SQLiteDatabase mMemoryDb;

	private static final String TABLE_NAME = "node";
	private static final String ID = "_id";
	private static final String NODEID = "nodeID";
	private static final String NAME = "name";
	private static final String TYPE = "type"; // 1:目录; 2:设备 ; 3:报警 ; 4: 通道
	private static final String PARENTID = "parentID";
	private static final String INFORID = "inforID";
	private static final String STATE = "state";
	private static final String ISSTART = "isStart"; // 1: 打开; 0: 关闭
	// 表示该通道是否已正常注册
	private static final String PLAYED = "Played";
	// alarm
	private static final String ALERT = "alert";
	// 是否可操作的,即是否有云台;
	private static final String CLOUDCTRL = "CloudCtrl";
	// 是否可监听
	private static final String LISTEN = "Listen";
	// 是否可对讲
	private static final String TALK = "Talk";
	private static final String VDOTYPE = "HardVer";
    //mac
	private static final String MAC = "mac";
	/**
	 * Created eagerly when the class loads; getDefault builds a new one only after releaseMemory
	 * has cleared it.
	 */
	private static DatabaseAdapter sDefault = new DatabaseAdapter();

	public static DatabaseAdapter getDefault() {
		if (sDefault == null) {
			sDefault = new DatabaseAdapter();
		}
		return sDefault;
	}

	public DatabaseAdapter() {
		mMemoryDb = createMemoryDB();
	}

	private SQLiteDatabase createMemoryDB() {
		// A null path makes SQLite open a private in-memory database, whose contents are lost when
		// it closes.
		SQLiteDatabase database = SQLiteDatabase.create(null);
		// The table is created only if absent; mac uses COLLATE NOCASE, so comparisons on it
		// ignore ASCII letter case.
		final String ddl = "CREATE TABLE IF NOT EXISTS node"+
								"(_id integer primary key,"+
								"nodeID integer,"+
								"name varchar,"+
								"type integer,"+
								"parentID integer,"+
								"inforID integer,"+
								"state integer,"+
								"isStart integer,"+
								"CloudCtrl integer,"+
								"Listen integer,"+
								"Talk integer,"+
								"Played integer,"+
								"HardVer varchar,"+
								"alert integer,"+
								"mac varchar COLLATE NOCASE"+")";
		database.execSQL(ddl);
		// parseNode looks each arriving node up by nodeID
		database.execSQL("CREATE INDEX IF NOT EXISTS node_nodeID ON node(nodeID)");
		return database;
	}

	public synchronized void insert(ContentValues values)
			throws IllegalStateException {
		mMemoryDb.insert(TABLE_NAME, null, values);
	}

	/**
	 * values is pasted between the parentheses as is, so the caller supplies its order and
	 * quoting; this overload is neither synchronized nor checked.
	 */
	public void insert(String values) throws IllegalStateException {		
		String sql="insert into node (nodeID, name,type, parentID, InforID, state, isStart,CloudCtrl,Listen,Talk,Played,HardVer,alert,mac) values ("+values+")";
		mMemoryDb.execSQL(sql);
	}

	public synchronized Cursor query(String sql) throws IllegalStateException {
		SQLiteDatabase db = mMemoryDb;
		check(db);
		// The returned cursor belongs to the caller, who must close it.
		return db.rawQuery(sql, null);
	}

	/** The same as query(sql), with each ? in sql bound to the next of args. */
	public synchronized Cursor query(String sql, String[] args) throws IllegalStateException {
		SQLiteDatabase db = mMemoryDb;
		check(db);
		return db.rawQuery(sql, args);
	}

	public synchronized void update(String sql) throws IllegalStateException {
		SQLiteDatabase db = mMemoryDb;
		check(db);
		db.execSQL(sql);
	}

	/**
	 * Deletes rows whose _id equals id[0] and returns how many were removed; id must hold one
	 * element for the single placeholder.
	 */
	public synchronized int delete(String[] id) throws IllegalStateException {
		SQLiteDatabase db = mMemoryDb;
		check(db);
		String where = ID + "=?";
		return db.delete(TABLE_NAME, where, id);
	}

	/**
	 * Empties the table but leaves both the table and the database open.
	 */
	public synchronized void zap() throws IllegalStateException {
		SQLiteDatabase db = mMemoryDb;
		check(db);
		db.execSQL("delete from "+TABLE_NAME);
	}

	/**
	 * Afterwards, query, update, delete and zap on any adapter throw IllegalStateException through
	 * check until a new adapter is built.
	 */
	public synchronized void releaseMemory() {
		if (mMemoryDb != null) {
			mMemoryDb.close();
			
			mMemoryDb = null;
		}
		sDefault = null;
	}

	private void check(SQLiteDatabase db) {
		if (db == null || !db.isOpen()) {
			throw new IllegalStateException("memory database already closed");
		}
	}

}
