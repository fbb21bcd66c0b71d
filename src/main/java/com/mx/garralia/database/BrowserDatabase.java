/*
 * Keeps the schema of the app's SQLite databases: one shared common database, plus a default
 * database and per-user databases whose names share USER_DB_PREFIX. The instance built by
 * getInstance is registered on the event bus and handed to SQLiteDbManager as the schema listener
 * for each name, and onCreate and onUpgrade pick the table set from the name alone. initialize
 * must run first, because it stores the Context that the getters and the city-data import use and
 * registers the three starting names. Account-change events and setDbName move the current user
 * database, which getCurrentDatabase then opens.
 */
package com.mx.garralia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.importer.BookmarkUpgrader;
import com.mx.garralia.pwdmaster.autofill.ImportAutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.weather.CityDataLoader;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.database.SQLiteDbManager;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

/**
 * Implements SQLiteDbManager.SchemaListener, and one listener serves every registered name, so
 * both callbacks branch on the database name they receive rather than on any per-database state in
 * this object.
 */
public final class BrowserDatabase implements SQLiteDbManager.SchemaListener {
	/**
	 * Prefix shared by the default name and every per-user name. onCreate and onUpgrade test
	 * startsWith on it, so any name built from it, such as the ones getUserDatabase makes, gets
	 * the user tables.
	 */
	public static final String USER_DB_PREFIX = "mxbrowser_";
	public static final String COMMON_DATABASE = "mxcommon.db";
	/**
	 * Resolves to "mxbrowser_default.db". Because it carries USER_DB_PREFIX it gets the user
	 * schema, and onUpgrade runs the bookmark export and the autofill import only for this exact
	 * name.
	 */
	public static final String DEFAULT_BROWSER_DATABASE = USER_DB_PREFIX + "default.db";
	/**
	 * Must match the highest guard in the common branch of onUpgrade. With 122 here the last step
	 * is oldVersion < 122, so a database already at 122 runs none of them. A new step needs this
	 * raised to its number and the same table or column added to onCreate.
	 */
	public static final int COMMON_DATABASE_VERSION = 122;
	/**
	 * Same rule for the user branch: its last guard is oldVersion < 118, so raising this to 119
	 * means adding an oldVersion < 119 step there and the matching change in onCreate.
	 */
	public static final int USER_DATABASE_VERSION = 118;
	private static final String LOGTAG = "BrowserDatabase";
	/**
	 * volatile makes the double-checked creation in getInstance hand other threads a fully built
	 * object.
	 */
	private static volatile BrowserDatabase instance = null;
	/**
	 * Name of the current user database read by getCurrentDatabase. It stays at the default name
	 * until initialize, an account change or setDbName replaces it.
	 */
	private String dbName = DEFAULT_BROWSER_DATABASE;
	/**
	 * Set only by initialize. Until then it is null, and that null is what the getters pass to
	 * SQLiteDbManager and what CityDataLoader gets in onCreate and onUpgrade.
	 */
	private Context context = null;
	public static final int MX5_MIN_COMMON_DB_VERSION = 118;

	public static BrowserDatabase getInstance() {
		if (instance == null) {
			synchronized (BrowserDatabase.class) {
				if (instance == null) {
					instance = new BrowserDatabase();
					// Bus registration is what lets onAccountChangeEvent receive
					// AccountChangeEvent posts. Without it the current database name would not
					// follow an account switch.
					BusProvider.getInstance().register(instance);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(String dbName, SQLiteDatabase db) {
		// The database name selects the schema: any name starting with USER_DB_PREFIX gets the
		// per-user tables, only the exact COMMON_DATABASE name gets the shared tables, and any
		// other name gets no tables. This schema must equal what onUpgrade produces from any
		// older version, so a new column goes both here and in a guarded ALTER step.
		if (dbName.startsWith(USER_DB_PREFIX)) {
			// most_favorite and fast_group are created here for new databases; older ones get them
			// through the oldVersion < 103 step in onUpgrade. Lookups by parent, guid and url each
			// have an index below.
			db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY, parent INTEGER, guid VARCHAR[40], title TEXT, url TEXT, position INTEGER DEFAULT 0, level INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, src INTEGER DEFAULT 0, type INTEGER DEFAulT 0, last_modify LONG, favicon BLOB DEFAULT NULL, most_favorite INTEGER DEFAULT 0, fast_group INTEGER DEFAULT 0);");
			db.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxPid ON bookmark(parent)");
			db.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxGuid ON bookmark(guid)");
			db.execSQL("CREATE INDEX IF NOT EXISTS bmIdxUrl ON bookmark (url)");

			// add_to_qa is part of the created history table; older user databases get it from the
			// oldVersion < 108 ALTER.
			db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY,title TEXT,url TEXT,visits INTEGER,last_visit LONG,status INTEGER DEFAULT 0, favicon BLOB DEFAULT NULL, add_to_qa INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS off_msg (_id INTEGER PRIMARY KEY,server_path TEXT,from_dev_id TEXT,status INTEGER DEFAULT 0);");
			db.execSQL("CREATE INDEX IF NOT EXISTS offmsgPath ON off_msg(server_path)");

			// This is the full column list. onUpgrade creates mxquickdial whole for databases
			// below 102 and adds the later columns by ALTER only to databases that already had the
			// table, that is oldVersion >= 102.
			db.execSQL("CREATE TABLE IF NOT EXISTS mxquickdial (_id INTEGER PRIMARY KEY,quickdial_id TEXT DEFAULT '-1',title TEXT,url TEXT,source INTEGER DEFAULT 1,position INTEGER,deletable INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,screen TEXT,language TEXT,flag INTEGER DEFAULT 0,user_modified INTEGER DEFAULT 0,is_folder INTEGER DEFAULT 0,parent_id TEXT,icon_url TEXT,icon BLOB DEFAULT NULL,ct LONG, showing INTEGER DEFAULT 0,pltc INTEGER DEFAULT 1,s_f INTEGER DEFAULT 0,s_d INTEGER DEFAULT 0);");

			db.execSQL("CREATE TABLE IF NOT EXISTS feedback (_id INTEGER PRIMARY KEY,msg_id TEXT,reply_Date TEXT,feedback_content TEXT,reply_content TEXT);");


			db.execSQL("CREATE TABLE IF NOT EXISTS mxmagicfill (record_id TEXT PRIMARY KEY,rawUrl TEXT,host TEXT,title TEXT,username TEXT,password TEXT,icon_url TEXT,last_updated_time INT,create_from TEXT,modify_from TEXT,total_data TEXT,extra_data TEXT,extra TEXT);");

			db.execSQL("CREATE TABLE IF NOT EXISTS mxfakemail (_id INTEGER PRIMARY KEY autoincrement,alias TEXT,enable TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS mxcard (record_id TEXT PRIMARY KEY,title TEXT,account TEXT,password TEXT,note TEXT,version INT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,icon_res INT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS account_info (record_key TEXT PRIMARY KEY,title TEXT,account TEXT,password TEXT,note TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS private_info (record_key TEXT PRIMARY KEY,title TEXT,content TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS device_record (record_key TEXT PRIMARY KEY,updated_time LONG,device_type INT,ip_address TEXT,extra_data TEXT,local_time TEXT,address TEXT,online BOOLEAN,device_name TEXT);");
			// note is created with every column, including an, df, of, lvt, vt and share.
			// onUpgrade adds those by ALTER only to databases that had the table already,
			// oldVersion >= 111.
			db.execSQL("CREATE TABLE note(id VARCHAR[40] PRIMARY KEY ,pid VARCHAR[40],lid VARCHAR[40],ot INTEGER DEFAULT 0,ft INTEGER DEFAULT 0,et INTEGER DEFAULT 0,title TEXT,url TEXT,summary TEXT,tu TEXT,fs LONG,ns LONG,fh TEXT,ct LONG,ut LONG,lvt LONG,cp INTEGER DEFAULT 1,up INTEGER DEFAULT 1,pos INTEGER DEFAULT 0,usn INTEGER,status INTEGER,mc INTEGER DEFAULT 0,ctt INTEGER DEFAULT 0,ctsd VARCHAR[40],download INTEGER DEFAULT 0,num INTEGER DEFAULT 0,vt INTEGER DEFAULT 0,sm INTEGER DEFAULT 0,an INTEGER DEFAULT 0,df INTEGER DEFAULT 0,of INTEGER DEFAULT 0,share INTEGER DEFAULT 0);");
			db.execSQL("CREATE TABLE note_resource(id INTEGER PRIMARY KEY AUTOINCREMENT,nid VARCHAR[40],lu TEXT,mu TEXT,sru TEXT,upload INTEGER,download INTEGER,length INT,url TEXT,tu INTEGER,type INTEGER,png VARCHAR[255]);");
			// index_parent_id is also the name of an index on reader in the common database. The
			// two live in separate database files, so they do not collide.
			db.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON note (pid)");
			// The channel_type_name, channel_column, channel_locale, channel_language and
			// channel_is_inland columns are already here. The 114 and 115 upgrade steps add them
			// only when oldVersion >= 112.
			db.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_click_num INT,news_comments_num INT,news_content TEXT,news_favorite_num INT,news_hot_tag INT,news_itype TEXT,news_order_url TEXT,news_url TEXT,news_price TEXT,news_reco_id TEXT,news_reco_tag INT,news_related_query TEXT,news_share_num INT,news_snippet TEXT,news_source_mining TEXT,news_src TEXT,news_sub_type TEXT,news_time TEXT,news_type TEXT,news_image_path TEXT,news_image_url TEXT,news_insert_time LONG,news_title TEXT,hasRead INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS overseas_news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_title TEXT,news_impr_id TEXT,news_list_style TEXT,news_src TEXT,news_web_url TEXT,news_url TEXT,news_share_url TEXT,news_seq LONG,news_v_count INT,news_type TEXT,news_publish_time LONG,news_images TEXT,news_locale TEXT,news_language TEXT,hasRead INTEGER);");
			// 常用搜索关键字
			db.execSQL("CREATE TABLE search_keyword(_id INTEGER PRIMARY KEY AUTOINCREMENT,keyword TEXT,visits INT,create_time DATETIME DEFAULT CURRENT_TIMESTAMP,visit_time DATETIME DEFAULT CURRENT_TIMESTAMP);");
			// 初始化默认快捷笔记
			NoteDatabaseUtils.initDefaultNotes(db);


		} else if (dbName.equals(COMMON_DATABASE)) {
			// Shared tables are created only for the exact COMMON_DATABASE name, so there is one
			// copy of them no matter which user database is current.
			db.execSQL(" create table IF NOT EXISTS statisticswebsort (_id integer primary key ,eventtype integer ,eventsort text,eventcontent text,eventcount integer,timestamp long );");
			db.execSQL(" create table IF NOT EXISTS statisticswebcount (_id integer primary key ,eventtype integer ,eventcontent text,eventcount integer,timestamp long );");
			db.execSQL("CREATE TABLE IF NOT EXISTS statisticsui (_id INTEGER PRIMARY KEY,buttonname INTEGER, buttontype INTEGER, tapcount INTEGER, timestamp LONG );");
			db.execSQL(" create table IF NOT EXISTS statisticsue (_id integer primary key ,eventtype integer ,eventcontent text,timestamp long );");
			db.execSQL("CREATE TABLE IF NOT EXISTS statistics (_id INTEGER PRIMARY KEY,time LONG,login_state INTEGER,type_name TEXT,type_action TEXT,data TEXT);");
			db.execSQL("create table if NOT EXISTS statisticsposition1 (_id INTEGER PRIMARY KEY, biz_type TEXT , mx_position TEXT , display_content TEXT , url_content TEXT , start_timestamp LONG , end_timestamp LONG , _count INTEGER );");
			db.execSQL(" create table IF NOT EXISTS statisticscloud (_id integer primary key autoincrement,info varchar );");
			db.execSQL("create table if not EXISTS promotion_stats (_id INTEGER PRIMARY KEY, m TEXT , n TEXT , track_time LONG );");
			// reader is created with sort_id and unread_count, and reader_item below with
			// old_section_id. onUpgrade adds these columns by ALTER only for oldVersion >= 108,
			// when the tables already existed.
			db.execSQL("create table if not exists reader (_id INTEGER PRIMARY KEY,title TEXT,section_id INTEGER ,description TEXT,icon BLOB default null,show_img BLOB default null,show_title TEXT default null,icon_url TEXT default null,parent_id INTEGER,language TEXT default null,position INTEGER,sort_id INTEGER,status INTEGER,unread_count INTEGER DEFAULT 0);");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_language ON reader (language)");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON reader (parent_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_section_id ON reader (section_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_status ON reader (status)");
			db.execSQL("create table if not exists reader_item (_id INTEGER PRIMARY KEY,title TEXT,item_id INTEGER,from_uri TEXT,icon_url TEXT,icon_path TEXT,info LONGTEXT,brief TEXT,creator TEXT,item_updated LONG,section_id TEXT,has_read INTEGER DEFAULT 0,top_news INTEGER DEFAULT 0,old_section_id TEXT,info_type INTEGER DEFAULT 0);");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_item_id ON reader_item (item_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS index_item_section_id ON reader_item (section_id)");
			// weather_table starts empty here and is filled by the CityDataLoader started at the
			// end of this branch.
			db.execSQL("CREATE TABLE IF NOT EXISTS weather_table (area_id INTEGER PRIMARY KEY,city TEXT,history INTEGER,hot_city INTEGER,is_china INTEGER,history_data TEXT,update_date TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS mxfavicon (host TEXT PRIMARY KEY,favicon BLOB DEFAULT NULL,TOUCH_ICON BLOB DEFAULT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS statisticsad (adid INTEGER PRIMARY KEY, adurl TEXT, adtitle TEXT, showcount INTEGER );");

			// domain filters
			db.execSQL("CREATE TABLE IF NOT EXISTS mx_top_level_domain (tld_name TEXT PRIMARY KEY);");

			db.execSQL("CREATE TABLE resource(id INTEGER PRIMARY KEY AUTOINCREMENT,lu TEXT,mu TEXT,sru TEXT,download INTEGER,ds INTEGER,length INT,hash TEXT,type INTEGER,mine VARCHAR[255]);");
			db.execSQL("CREATE TABLE quick_dial_apps(cat_id INT,app_id INT,category TEXT,app_name TEXT,url TEXT,image_url TEXT,locale TEXT,cache_path TEXT,subscribe_count INT,is_recommended BOOLEAN,has_subscribed BOOLEAN,is_new BOOLEAN,show_in_quick_dial BOOLEAN);");
			db.execSQL("CREATE TABLE resource_note(rd VARCHAR[40],nd VARCHAR[40],ud VARCHAR[40],PRIMARY KEY (rd,nd,ud));");
			db.execSQL("CREATE TABLE IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY,title TEXT,name TEXT,url TEXT,path TEXT,iu TEXT,sd INTEGER DEFAULT -1,sv INTEGER DEFAULT 9999,pv INTEGER DEFAULT 0,language TEXT,type INTEGER DEFAULT 0,flag INTEGER DEFAULT 0,status INTEGER DEFAULT 0,show INTEGER DEFAULT 0,show_loc INTEGER DEFAULT 0,ct LONG, ut LONG);");
			// 导入顶级域名
			UrlDomainHelper.getInstance().initTopLevelDomainList();
			// 导入城市数据
			CityDataLoader cityDataLoader = new CityDataLoader(context, db);
			// The loader gets the Context saved by initialize and the handle of the database being
			// created, so initialize has to run before the common database is first opened.
			cityDataLoader.loadInBackground();
			LogUtils.info("onCreate", "create weather_table");
		}
	}

	@Override
	public void onUpgrade(String dbName, SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch below is a run of separate if blocks, not an else-if chain, so a database
		// runs every step whose guard exceeds its old version, in ascending order. Example: a
		// common database at 115 runs the 116 through 122 steps and none before.
		LogUtils.warn(LOGTAG, "onUpgrade dbName=" + dbName + ";oldVersion=" + oldVersion + ";newVersion=" + newVersion);
		if (dbName.equals(COMMON_DATABASE)) {
			// Records oldVersion before any step below changes the schema. Only the common
			// database reports its version this way.
			AppEnvironment.getInstance().saveLastCommonDbVersion(oldVersion);
			if (oldVersion < 101) {
				db.execSQL("CREATE TABLE IF NOT EXISTS statisticsui (_id INTEGER PRIMARY KEY,buttonname INTEGER, buttontype INTEGER, tapcount INTEGER, timestamp LONG );");
				db.execSQL(" create table IF NOT EXISTS statisticsue (_id integer primary key ,eventtype integer ,eventcontent text,timestamp long );");
			}

			if (oldVersion < 102) {
				db.execSQL(" create table IF NOT EXISTS statisticswebcount (_id integer primary key ,eventtype integer ,eventcontent text,eventcount integer,timestamp long );");
			}

			if (oldVersion < 103) {

				db.execSQL(" create table IF NOT EXISTS statisticswebsort (_id integer primary key ,eventtype integer ,eventsort text,eventcontent text,eventcount integer,timestamp long );");
			}

			if (oldVersion < 106) {
				db.execSQL("create table if NOT EXISTS statisticsposition1 (_id INTEGER PRIMARY KEY, biz_type TEXT , mx_position TEXT , display_content TEXT , url_content TEXT , start_timestamp LONG , end_timestamp LONG , _count INTEGER );");
			}
			if (oldVersion < 107) {
				db.execSQL(" create table IF NOT EXISTS statisticscloud (_id integer primary key autoincrement,info varchar );");
			}
			if (oldVersion < 108) {
				db.execSQL("create table if not exists reader (_id INTEGER PRIMARY KEY,title TEXT,section_id INTEGER ,description TEXT,icon BLOB default null,show_img BLOB default null,show_title TEXT default null,icon_url TEXT default null,parent_id INTEGER,language TEXT default null,position INTEGER,sort_id INTEGER,status INTEGER,unread_count INTEGER DEFAULT 0);");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_language ON reader (language)");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON reader (parent_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_section_id ON reader (section_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_status ON reader (status)");

				db.execSQL("create table if not exists reader_item (_id INTEGER PRIMARY KEY,title TEXT,item_id INTEGER,from_uri TEXT,icon_url TEXT,icon_path TEXT,info LONGTEXT,brief TEXT,creator TEXT,item_updated LONG,section_id TEXT,has_read INTEGER DEFAULT 0,top_news INTEGER DEFAULT 0,old_section_id TEXT,info_type INTEGER DEFAULT 0);");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_item_id ON reader_item (item_id)");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_item_section_id ON reader_item (section_id)");
			}
			if (oldVersion < 109) {
				db.execSQL("create table if not EXISTS promotion_stats (_id INTEGER PRIMARY KEY, m TEXT , n TEXT , track_time LONG );");
			}
			// The lower bound keeps these ALTERs off reader tables that the oldVersion < 108 step
			// just created with the columns present, since SQLite throws on a duplicate column.
			// Example: at 105 all three ALTERs are skipped; at 109 sort_id, unread_count and
			// old_section_id are all added.
			if (oldVersion < 110 && oldVersion >= 108) {
				db.execSQL("ALTER TABLE reader ADD COLUMN sort_id Integer DEFAULT 0");
			}
			if (oldVersion < 112 && oldVersion >= 108) {
				db.execSQL("ALTER TABLE reader ADD COLUMN unread_count Integer DEFAULT 0");
			}
			if (oldVersion < 113 && oldVersion >= 108) {
				db.execSQL("ALTER TABLE reader_item ADD COLUMN old_section_id TEXT ");
			}
			if (oldVersion < 114) {
				db.execSQL("CREATE TABLE IF NOT EXISTS mxfavicon (host TEXT PRIMARY KEY,favicon BLOB DEFAULT NULL,TOUCH_ICON BLOB DEFAULT NULL);");
			}
			if (oldVersion < 115) {
				db.execSQL("CREATE TABLE IF NOT EXISTS statisticsad (adid INTEGER PRIMARY KEY, adurl TEXT, adtitle TEXT, showcount INTEGER );");
			}
			if (oldVersion < 116) {
				// For databases below 116 the weather table is created and city data loaded, the
				// same as onCreate does for a new common database, again using the Context saved
				// by initialize.
				LogUtils.info("onUpgrade", "importCityData oldVersion: " + oldVersion);
				db.execSQL("CREATE TABLE IF NOT EXISTS weather_table (area_id INTEGER PRIMARY KEY,city TEXT,history INTEGER,hot_city INTEGER,is_china INTEGER,history_data TEXT,update_date TEXT);");
				// 导入城市数据
				CityDataLoader cityDataLoader = new CityDataLoader(context, db);
				cityDataLoader.loadInBackground();
			}
			// Creates the top-level-domain table and has UrlDomainHelper fill it. The else branch
			// only logs, for databases already at 117 or later.
			if (oldVersion < 117) {
				db.execSQL("CREATE TABLE IF NOT EXISTS mx_top_level_domain (tld_name TEXT PRIMARY KEY);");
				// 导入顶级域名
				UrlDomainHelper.getInstance().initTopLevelDomainList();
			} else {
				LogUtils.info("onUpgrade", "importCityData  else oldVersion: " + oldVersion);
			}
			if (oldVersion < 118) {
				// The tables made in this step and in the 119 and 120 steps use the same
				// definitions as onCreate, so upgraded and new common databases end up alike.
				db.execSQL("CREATE TABLE resource(id INTEGER PRIMARY KEY AUTOINCREMENT,lu TEXT,mu TEXT,sru TEXT,download INTEGER,ds INTEGER,length INT,hash TEXT,type INTEGER,mine VARCHAR[255]);");
			}
			if (oldVersion < 119) {
				db.execSQL("CREATE TABLE quick_dial_apps(cat_id INT,app_id INT,category TEXT,app_name TEXT,url TEXT,image_url TEXT,locale TEXT,cache_path TEXT,subscribe_count INT,is_recommended BOOLEAN,has_subscribed BOOLEAN,is_new BOOLEAN,show_in_quick_dial BOOLEAN);");
			}
			if (oldVersion < 120) {
				db.execSQL("CREATE TABLE resource_note(rd VARCHAR[40],nd VARCHAR[40],ud VARCHAR[40],PRIMARY KEY (rd,nd,ud));");
			}
			if (oldVersion < 121) {
				ResourceDbHelper.upgradeSchema();
			}
			if (oldVersion < 122) {
				db.execSQL("CREATE TABLE IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY,title TEXT,name TEXT,url TEXT,path TEXT,iu TEXT,sd INTEGER DEFAULT -1,sv INTEGER DEFAULT 9999,pv INTEGER DEFAULT 0,language TEXT,type INTEGER DEFAULT 0,flag INTEGER DEFAULT 0,status INTEGER DEFAULT 0,show INTEGER DEFAULT 0,show_loc INTEGER DEFAULT 0,ct LONG, ut LONG);");
			}
		} else if (dbName.startsWith(USER_DB_PREFIX)) {

			// In the user branch the same lower bounds protect tables created by earlier steps.
			// Example: at 101, mxquickdial is created whole by the 102 step, and every later
			// mxquickdial ALTER is skipped because each needs oldVersion >= 102.
			if (oldVersion < 101) {
				QuickDialDbUtils.resetPositions(db);
			}

			if (oldVersion < 102) {
				db.execSQL("CREATE TABLE IF NOT EXISTS mxquickdial (_id INTEGER PRIMARY KEY,quickdial_id TEXT DEFAULT '-1',title TEXT,url TEXT,source INTEGER DEFAULT 1,position INTEGER,deletable INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,screen TEXT,language TEXT,flag INTEGER DEFAULT 0,user_modified INTEGER DEFAULT 0,is_folder INTEGER DEFAULT 0,parent_id TEXT,icon_url TEXT,icon BLOB DEFAULT NULL,ct LONG, showing INTEGER DEFAULT 0,pltc INTEGER DEFAULT 1,s_f INTEGER DEFAULT 0,s_d INTEGER DEFAULT 0);");
				QuickDialDbUtils.refreshIconUrls(db);
			}
			if (oldVersion < 103) {
				try {
					// If either ALTER fails, for example on a column that already exists, the
					// error is logged and the upgrade goes on. If the first one fails, the second
					// in this try does not run.
					db.execSQL("ALTER TABLE bookmark ADD COLUMN most_favorite Integer DEFAULT 0");
					db.execSQL("ALTER TABLE bookmark ADD COLUMN fast_group Integer DEFAULT 0");
				} catch (Exception e) {
					LogUtils.error("database", e.getMessage() + "");
					e.printStackTrace();
				}

			}

			if (oldVersion < 104) {
				db.execSQL("CREATE TABLE IF NOT EXISTS off_msg (_id INTEGER PRIMARY KEY,server_path TEXT,from_dev_id TEXT,status INTEGER DEFAULT 0);");
			}

			if (oldVersion < 105 && oldVersion >= 102) {
				try {
					// Same pattern: the first failing ALTER ends this block, the remaining columns
					// in it are not added, and the later steps still run.
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN quickdial_id Integer DEFAULT -1");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN deletable INTEGER DEFAULT 1");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN deleted INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN screen TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN language TEXT DEFAULT NULL");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN flag INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN user_modified INTEGER DEFAULT 0");
				} catch (Exception e) {
					LogUtils.error("database", e.getMessage());
				}
			}
			if (oldVersion < 106) {
				// Clears icon and icon_url on all mxquickdial rows for databases below 106, since
				// the statement has no WHERE clause.
				db.execSQL("UPDATE mxquickdial SET icon= NULL, icon_url=''");
			}
			if (oldVersion < 108) {
				db.execSQL("ALTER TABLE history ADD COLUMN add_to_qa Integer DEFAULT 0");
			}
			if (oldVersion < 109 && oldVersion >= 102) {
				db.execSQL("ALTER TABLE mxquickdial ADD COLUMN is_folder INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE mxquickdial ADD COLUMN parent_id TEXT");
			}
			// This step creates a batch of tables in their final form and seeds the default notes.
			// That is why the later column ALTERs on note and the news tables are guarded by
			// oldVersion >= 111.
			if (oldVersion < 111) {

				db.execSQL("CREATE TABLE IF NOT EXISTS mxfakemail (_id INTEGER PRIMARY KEY autoincrement,alias TEXT,enable TEXT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS mxcard (record_id TEXT PRIMARY KEY,title TEXT,account TEXT,password TEXT,note TEXT,version INT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,icon_res INT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS mxmagicfill (record_id TEXT PRIMARY KEY,rawUrl TEXT,host TEXT,title TEXT,username TEXT,password TEXT,icon_url TEXT,last_updated_time INT,create_from TEXT,modify_from TEXT,total_data TEXT,extra_data TEXT,extra TEXT);");

				db.execSQL("CREATE TABLE note(id VARCHAR[40] PRIMARY KEY ,pid VARCHAR[40],lid VARCHAR[40],ot INTEGER DEFAULT 0,ft INTEGER DEFAULT 0,et INTEGER DEFAULT 0,title TEXT,url TEXT,summary TEXT,tu TEXT,fs LONG,ns LONG,fh TEXT,ct LONG,ut LONG,lvt LONG,cp INTEGER DEFAULT 1,up INTEGER DEFAULT 1,pos INTEGER DEFAULT 0,usn INTEGER,status INTEGER,mc INTEGER DEFAULT 0,ctt INTEGER DEFAULT 0,ctsd VARCHAR[40],download INTEGER DEFAULT 0,num INTEGER DEFAULT 0,vt INTEGER DEFAULT 0,sm INTEGER DEFAULT 0,an INTEGER DEFAULT 0,df INTEGER DEFAULT 0,of INTEGER DEFAULT 0,share INTEGER DEFAULT 0);");
				db.execSQL("CREATE TABLE note_resource(id INTEGER PRIMARY KEY AUTOINCREMENT,nid VARCHAR[40],lu TEXT,mu TEXT,sru TEXT,upload INTEGER,download INTEGER,length INT,url TEXT,tu INTEGER,type INTEGER,png VARCHAR[255]);");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_parent_id ON note (pid)");
				// 初始化默认快捷笔记
				NoteDatabaseUtils.initDefaultNotes(db);
				// ----------------------新的新闻数据库---------------------
				// 新闻频道列表信息表格
				db.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_click_num INT,news_comments_num INT,news_content TEXT,news_favorite_num INT,news_hot_tag INT,news_itype TEXT,news_order_url TEXT,news_url TEXT,news_price TEXT,news_reco_id TEXT,news_reco_tag INT,news_related_query TEXT,news_share_num INT,news_snippet TEXT,news_source_mining TEXT,news_src TEXT,news_sub_type TEXT,news_time TEXT,news_type TEXT,news_image_path TEXT,news_image_url TEXT,news_insert_time LONG,news_title TEXT,hasRead INTEGER);");
				// ----------------------------------------------------
				db.execSQL("CREATE TABLE IF NOT EXISTS account_info (record_key TEXT PRIMARY KEY,title TEXT,account TEXT,password TEXT,note TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS private_info (record_key TEXT PRIMARY KEY,title TEXT,content TEXT,version TEXT,create_time LONG,updated_time LONG,create_from TEXT,modify_from TEXT,extra_data TEXT,res_id INT,extra TEXT);");
				db.execSQL("CREATE TABLE IF NOT EXISTS device_record (record_key TEXT PRIMARY KEY,updated_time LONG,device_type INT,ip_address TEXT,extra_data TEXT,local_time TEXT,address TEXT,online BOOLEAN,device_name TEXT);");
				// 常用搜索关键字
				db.execSQL("CREATE TABLE search_keyword(_id INTEGER PRIMARY KEY AUTOINCREMENT,keyword TEXT,visits INT,create_time DATETIME DEFAULT CURRENT_TIMESTAMP,visit_time DATETIME DEFAULT CURRENT_TIMESTAMP);");
				// Only databases that already had mxquickdial before the 102 step reach this
				// block. Existing rows are marked user_modified before the new columns are added.
				if (oldVersion >= 102) {
					db.execSQL("UPDATE mxquickdial SET user_modified = 1");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN showing INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN ct LONG");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN pltc INTEGER DEFAULT 0");
				}
			}
			// The combined condition holds only for oldVersion 111. Such a database skipped the
			// 111 step, so news_channel is dropped and news_channel_ex is created with its full
			// column list.
			if (oldVersion < 112 && oldVersion == 111) {
				db.execSQL("DROP TABLE IF EXISTS news_channel");
				db.execSQL("CREATE TABLE IF NOT EXISTS news_channel_ex (channel_id INT,channel_name TEXT,channel_order INT,channel_user_selected BOOLEAN,channel_is_fixed BOOLEAN,channel_update_time LONG,channel_type_name TEXT,channel_locale TEXT,channel_language TEXT,channel_is_inland BOOLEAN,channel_column INT);");
			}
			if (oldVersion < 113) {
				LogUtils.warn(LOGTAG, "BrowserDatabase: upgrade " + oldVersion + " db:" + dbName);
				// The bookmark export and the autofill import below run only for the default
				// database, not for per-user databases, even when both are upgraded from the same
				// version.
				if (dbName.equals(DEFAULT_BROWSER_DATABASE)) {
					new BookmarkUpgrader().startExport(db);
				}
				// an and df are added only when note already existed; below 111 the note table was
				// created in full by the 111 step above.
				if (oldVersion >= 111) {
					db.execSQL("ALTER TABLE note ADD COLUMN an INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE note ADD COLUMN df INTEGER DEFAULT 0");
				}

				if (dbName.equals(DEFAULT_BROWSER_DATABASE)) {
					LogUtils.warn("password", "onUpgrade auto login");
					ImportAutoFillDataHelper importer = new ImportAutoFillDataHelper();
					importer.upgradeFromMx4(true, db);
				}
			}
			if (oldVersion < 114) {
				if (oldVersion >= 112) {
					db.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_type_name TEXT");
					db.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_column INT");
					// After the two columns are added, all channel and news rows are deleted, so
					// databases upgraded from 112 or 113 start with empty news tables.
					db.execSQL("DELETE FROM news_channel_ex");
					db.execSQL("DELETE FROM news_content");
				}
				if (oldVersion >= 111) {
					db.execSQL("ALTER TABLE note ADD COLUMN of INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE note ADD COLUMN lvt LONG DEFAULT 0");
					db.execSQL("ALTER TABLE note ADD COLUMN vt INTEGER DEFAULT 0");
					// 增加笔记位置重置逻辑
					if (oldVersion >= 111) {
						// The database is copied to a final local so the Runnable can capture it.
						// The reset runs on AsyncExecutor, so it may still be running after
						// onUpgrade returns.
						final SQLiteDatabase database = db;
						AsyncExecutor.getInstance().execute(new Runnable() {
							@Override
							public void run() {
								NoteDatabaseUtils.resetPositions(database);
							}
						});
					}
				}
			}
			if (oldVersion < 115) {
				// overseas_news_content is created in full here. Its hasRead column is added by
				// ALTER in the 116 step only for a database that was already at 115.
				db.execSQL("CREATE TABLE IF NOT EXISTS overseas_news_content (news_id TEXT PRIMARY KEY,news_channel_name TEXT,news_title TEXT,news_impr_id TEXT,news_list_style TEXT,news_src TEXT,news_web_url TEXT,news_url TEXT,news_share_url TEXT,news_seq LONG,news_v_count INT,news_type TEXT,news_publish_time LONG,news_images TEXT,news_locale TEXT,news_language TEXT,hasRead INTEGER);");
				// -----------新闻频道数据库 & 国内外新闻数据库-----------
				if (oldVersion >= 112) {
					// These columns go only to news_channel_ex tables that existed before. At 111
					// the step guarded by oldVersion == 111 has already created the table with
					// them.
					db.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_locale TEXT");
					db.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_language TEXT");
					db.execSQL("ALTER TABLE news_channel_ex ADD COLUMN channel_is_inland INTEGER DEFAULT 1");
				}
			}
			if (oldVersion < 116) {
				if (oldVersion >= 111) {
					// Example: at 113, hasRead is added to news_content only; at 115 it is added
					// to both tables; below 111 both already have it from their CREATE steps.
					db.execSQL("ALTER TABLE news_content ADD COLUMN hasRead Integer DEFAULT 0");
				}
				if (oldVersion >= 115) {
					db.execSQL("ALTER TABLE overseas_news_content ADD COLUMN hasRead Integer DEFAULT 0");
				}
			}
			if (oldVersion < 117) {
				if (oldVersion >= 102) {
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN s_f INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE mxquickdial ADD COLUMN s_d INTEGER DEFAULT 0");
				}
			}
			if (oldVersion < 118) {
				if (oldVersion >= 111) {
					// share is the last column added to note, matching USER_DATABASE_VERSION 118;
					// a database already at 118 skips it.
					db.execSQL("ALTER TABLE note ADD COLUMN share INTEGER DEFAULT 0");
				}

			}
		}
		LogUtils.warn("database", "onUpgrade dbName: " + dbName + " oldVersion: " + oldVersion + " newVersion: " + newVersion);
	}

	/**
	 * Must be called before any getter. It stores the Context, takes AccountManager's last user
	 * database name as current, and registers the default, current and common names with their
	 * versions, so getDefaultDatabase works whichever user is current.
	 */
	public void initialize(Context context) {
		this.context = context;
		dbName = AccountManager.getInstance().getLastUserDbName();
		LogUtils.warn("testdatabase", "dbName: " + dbName);
		// 注册数据库
		SQLiteDbManager.getInstance().register(DEFAULT_BROWSER_DATABASE, USER_DATABASE_VERSION, this);
		SQLiteDbManager.getInstance().register(dbName, USER_DATABASE_VERSION, this);
		SQLiteDbManager.getInstance().register(COMMON_DATABASE, COMMON_DATABASE_VERSION, this);
	}

	/**
	 * 获取CommonDatabase数据库
	 */
	public SQLiteDatabase getCommonDatabase() {
		// Uses the Context saved by initialize; called earlier, it passes null.
		return SQLiteDbManager.getInstance().getDatabase(context, COMMON_DATABASE);
	}

	/**
	 * 初始化dbname
	 * 
	 * @param event
	 */
	@Subscribe
	public void onAccountChangeEvent(AccountChangeEvent event) {
		LogUtils.info("onAccountChangeEvent", "db");
		// 切换账号初始化数据库
		LogUtils.info(LOGTAG, "onAccountChangeEvent, dbName=" + event.mDbName + " uid=" + event.mUid);
		// TextUtils.isEmpty is true for both null and "", so an event without a name leaves the
		// current database unchanged.
		if (!TextUtils.isEmpty(event.mDbName)) {
			// The new name is registered before dbName switches to it, so the next
			// getCurrentDatabase call opens a name that has been registered. getInstance() here
			// returns this same bus-registered object.
			SQLiteDbManager.getInstance().register(event.mDbName, USER_DATABASE_VERSION, getInstance());
			String oldDbName = dbName;
			dbName = event.mDbName;

			LogUtils.info(LOGTAG, "switch user db to " + event.mDbName);
		} else {
			LogUtils.debug(LOGTAG, "lost user db name");
		}
	}

	/**
	 * 获取用户数据库
	 * 
	 * @param uid
	 */
	public SQLiteDatabase getUserDatabase(String uid) {
		// uid must not be null, because equals is called on it. The literal "anonymous" maps to
		// the default database instead of a per-user file.
		if (uid.equals("anonymous")) {
			return getDefaultDatabase();
		} else {
			// Example: uid "42" gives "mxbrowser_USER42.db". The prefix makes onCreate build the
			// user schema, and registering on every call puts the name in place before getDatabase
			// opens it.
			String dbName = USER_DB_PREFIX + "USER" + uid + ".db";
			SQLiteDbManager.getInstance().register(dbName, USER_DATABASE_VERSION, this);
			return SQLiteDbManager.getInstance().getDatabase(context, dbName);
		}
	}

	/**
	 * 获取当前的用户数据库
	 */
	public SQLiteDatabase getCurrentDatabase() {
		// Opens whatever name dbName holds at the time of the call, so the result follows account
		// switches and setDbName.
		return SQLiteDbManager.getInstance().getDatabase(context, dbName);
	}

	/**
	 * 获取默认的用户数据库
	 */
	public SQLiteDatabase getDefaultDatabase() {
		// Does not depend on dbName; it returns the same database as getUserDatabase("anonymous").
		return SQLiteDbManager.getInstance().getDatabase(context, DEFAULT_BROWSER_DATABASE);
	}

	/**
	 * Changes the current name without registering it with SQLiteDbManager, unlike
	 * onAccountChangeEvent. getCurrentDatabase uses the new name from its next call.
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
