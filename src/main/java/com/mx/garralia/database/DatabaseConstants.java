/*
 * Holds the fixed table names, column-name arrays and SQL statements that the database layer uses
 * to build and upgrade its schema. Each table created here has a name constant, and most also have
 * an array of column names and a CREATE statement that splices that name constant into its text.
 * Index and ALTER statements follow the same pattern, so most table names are written once and
 * reused. The class keeps no state beyond these static values and has no methods. The only order
 * the code demands is the SQL's own: a table must exist before its indexes or ALTER statements
 * run.
 */
package com.mx.garralia.database;

/**
 * catalogue of strings used for database.
 */
public class DatabaseConstants {

    // news channel table name
    public static final String NEWS_CHANNEL = "news_channel_ex";
    // table of news item
    public static final String NEWS_ITEM = "news_content";
    // table of overseas news item
    public static final String OVERSEAS_NEWS_ITEM = "overseas_news_content";
    // statistics table names
    public static final String STATISTICS_TABLE = "statistics";
    /**
     * Each STATISTICS_* name below must match the literal table name written inside its
     * SQL_CREATE_* statement further down, because those statements spell the name as text instead
     * of using the constant; renaming a constant here leaves the created table under its old name.
     */
    public static final String STATISTICS_AD_TABLE = "statisticsad";
    public static final String STATISTICS_UI_TABLE = "statisticsui";
    public static final String STATISTICS_UE_TABLE = "statisticsue";
    public static final String STATISTICS_CLOUD_TABLE = "statisticscloud";
    public static final String STATISTICS_WEBCOUNT_TABLE = "statisticswebcount";
    public static final String STATISTICS_WEBSORT_TABLE = "statisticswebsort";
    public static final String STATISTICS_RSS_TABLE = "rss_stats";
    public static final String STATISTICS_PROMOTION_TABLE = "promotion_stats";
    // quick dial table name
    public static final String QUICK_DIAL = "mxquickdial";
    /**
     * RESOURCE_TABLE, NOTE_TABLE and NOTE_RESOURCE_TABLE each have a column array below, while
     * RESOURCE_NOTE_TABLE has only a create statement, whose three columns form one composite
     * primary key.
     */
    public static final String RESOURCE_TABLE = "resource";
    public static final String RESOURCE_NOTE_TABLE = "resource_note";
    public static final String NOTE_TABLE = "note";
    public static final String NOTE_RESOURCE_TABLE = "note_resource";
    // download table name
    public static final String DOWNLOAD_TABLE = "downloads";
    // weather table name
    public static final String WEATHER = "weather_table";
    // search keyword table name
    public static final String SEARCH_TABLE = "search_keyword";
    // reader news channel table
    public static final String READER_CHANNEL = "reader";
    // reader news detail table
    public static final String READER_NEWS = "reader_item";
    // bookmark table name
    public static final String BOOKMARK = "bookmark";
    /**
     * FAVICON, AUTOFILL, CARD and FAKEMAIL each pair with a column array and a create statement
     * below; the autofill array lists only three of that table's thirteen columns.
     */
    public static final String FAVICON = "mxfavicon";
    public static final String AUTOFILL = "mxmagicfill";
    public static final String CARD = "mxcard";
    public static final String FAKEMAIL = "mxfakemail";
    /**
     * No column array or create statement in this class uses this name.
     */
    public static final String SYNC_BOOKMARK_MAPPINGS = "_sync_mapping_bookmark";
    // History table name
    public static final String HISTORY = "history";
    // Offline Message table name
    public static final String OFFLINE_MESSAGE = "off_msg";
    // New Feedback table name
    public static final String FEEDBACK = "feedback";
    // Plugin table name
    public static final String PLUGIN_TABLE = "plugin";

    /**
     * Created by SQL_CREATE_TABLE_QD_APP, which has no IF NOT EXISTS clause, so that statement
     * fails if the table is already present.
     */
    public static final String QUICK_DIAL_APPS_TABLE = "quick_dial_apps";

    /**
     * Keyed by record_key, a text primary key; ACCOUNT_INFO_COLUMNS lists all thirteen columns of
     * its create statement, though in a different order.
     */
    public static final String ACCOUNT_INFO_TABLE = "account_info";

    /**
     * Keyed by record_key like the account table; PRIVATE_INFO_COLUMNS lists all eleven columns of
     * SQL_CREATE_TABLE_PRIVATE_INFO.
     */
    public static final String PRIVATE_INFO_TABLE = "private_info";

    public static final String DEVICE_VIEW_RECORD_TABLE = "device_record";

    // Top Level Domain list table name
    public static final String TOP_LEVEL_DOMAIN = "mx_top_level_domain";
    // Old table
    public static final String QUICK_DIAL_OLD = "quickdial";
    /**
     * This literal must agree with the name hard-coded in SQL_CREATE_TABLE_STATISTICS_POSITON, so
     * the two change together.
     */
    public static final String STATISTICS_POSITION_TABLE = "statisticsposition1";

    // table fields of weather
    public final static String[] WEATHER_COLUMNS = {"area_id", "city",
            "history", "hot_city", "is_china", "history_data", "update_date"};

    /**
     * Lists every column that SQL_CREATE_TABLE_HISTORY declares, in the same order; add_to_qa
     * takes the HISTORY_ADD2QA_* values and status takes the status values below.
     */
    public final static String[] HISTORY_COLUMNS = {"_id", "title", "url",
            "visits", "status", "last_visit", "favicon", "add_to_qa"};

    // History add_to_qa values
    public static final int HISTORY_ADD2QA_NOT_ADDED = 0;
    /**
     * A history table built by SQL_CREATE_TABLE_HISTORY has no default for add_to_qa, so an insert
     * that omits it stores NULL rather than HISTORY_ADD2QA_NOT_ADDED; a table that gained the
     * column through SQL_ALTER_HISTORY_ADD_QA_EXTRA defaults to 0 instead.
     */
    public static final int HISTORY_ADD2QA_ADDED = 1;

    // 00000000 the history record has be normal closed.
    public static final int HISTORY_STATUS_NORMAL_CLOSE = 0;
    // 00000001 the history is opening.
    public static final int HISTORY_STATUS_OPENING = 1;
    // 00000010 the history record is last opend, not a normal close.
    public static final int HISTORY_STSTUS_LAST_OPENED = 2;

    /**
     * Lists three of the four columns of SQL_CREATE_TABLE_OFFLINE_MESSAGE, leaving out
     * from_dev_id.
     */
    public final static String[] OFFLINE_MESSAGE_COLUMNS = {"_id",
            "server_path", "status"};

    // Offline message not handled yet
    public static final int OFFLINE_MESSAGE_STATUS_NORMAL = 0;
    // Offline message handled
    public static final int OFFLINE_MESSAGE_STATUS_HANDLED = 1;

    // table fields of bookmark
    public final static String[] BOOKMARK_COLUMNS = {"_id", "parent", "guid",
            "title", "url", "position", "level", "src", "visits", "type",
            "last_modify", "favicon", "most_favorite", "fast_group"};

    /**
     * Leaves out the description and sort_id columns that SQL_CREATE_TABLE_READER_CHANNEL
     * declares, so those two are not reached through this array.
     */
    public final static String[] READER_CHANNEL_COLUMNS = {"_id", "title",
            "section_id", "icon", "show_img", "show_title", "icon_url",
            "parent_id", "language", "position", "status", "unread_count"};

    /**
     * Matches all fifteen columns of SQL_CREATE_TABLE_READER_ITEM in the same order.
     */
    public final static String[] READER_ITEM_COLUMNS = {"_id", "title", "item_id",
            "from_uri", "icon_url", "icon_path", "info", "brief", "creator",
            "item_updated", "section_id", "has_read", "top_news",
            "old_section_id", "info_type"};

    /**
     * Names the same five columns as SQL_CREATE_TABLE_FEEDBACK, with reply_Date spelled with a
     * capital D in both places.
     */
    public final static String[] FEEDBACK_COLUMNS = {"_id", "msg_id",
            "reply_Date", "feedback_content", "reply_content"};

    /**
     * Describes the older quickdial table built by SQL_CREATE_TABLE_QUICK_DIAL_OLD; its nine names
     * follow that statement's order.
     */
    public final static String[] QUICK_DIAL_OLD_COLUMNS = {"_id", "title",
            "url", "visits", "source", "type", "position", "icon_url", "icon"};

    /**
     * Names all twenty-one columns of SQL_CREATE_TABLE_QUICK_DIAL, but in a different order (for
     * example showing comes before pltc in the create statement and after it here), so a caller
     * reading by position has to follow this array's order.
     */
    public final static String[] QUICK_DIAL_COLUMNS = {"_id", "quickdial_id",
            "title", "url", "source", "position", "deletable", "screen",
            "language", "flag", "user_modified", "deleted", "is_folder",
            "parent_id", "icon_url", "icon", "ct", "pltc", "showing", "s_d", "s_f"};

    /**
     * Same six columns, in the same order, as SQL_CREATE_TABLE_STATISTICS.
     */
    public final static String[] STATISTICS_COLUMNS = {"_id", "time",
            "login_state", "type_name", "type_action", "data"};

    /**
     * The ad statistics table has no _id; adid is its primary key, so a second row with the same
     * adid is rejected.
     */
    public final static String[] STATISTICS_AD_COLUMNS = {"adid", "adurl",
            "adtitle", "showcount"};

    /**
     * The UI, UE, web-count and web-sort arrays each match the columns of their create statements
     * below, in the same order.
     */
    public final static String[] STATISTICS_UI_COLUMNS = {"_id", "buttonname",
            "buttontype", "tapcount", "timestamp"};
    public final static String[] STATISTICS_UE_COLUMNS = {"_id", "eventtype",
            "eventcontent", "timestamp"};
    public final static String[] STATISTICS_WEBCOUNT_COLUMNS = {"_id",
            "eventtype", "eventcontent", "eventcount", "timestamp"};
    public final static String[] STATISTICS_WEBSORT_COLUMNS = {"_id",
            "eventtype", "eventsort", "eventcontent", "eventcount", "timestamp"};
    /**
     * Holds the same eight columns as SQL_CREATE_RSS_STATISTICS in another order: dr comes second
     * here but fourth in the create statement.
     */
    public final static String[] RSS_STATISTICS_COLUMNS = {"_id", "dr",
            "category", "news_id", "shared", "channels", "load_images", "network_type"};
    public final static String[] PROMOTION_STATISTICS_COLUMNS = {"_id",
            "m", "n", "track_time"};

    /**
     * Lists the same eight columns as SQL_CREATE_TABLE_STATISTICS_POSITON but puts display_content
     * last, where the create statement has it fourth.
     */
    public final static String[] STATISTICS_POSITION_COLUMNS = {"_id", "biz_type",
            "mx_position", "url_content", "start_timestamp", "end_timestamp",
            "_count", "display_content"};

    // table fields
    public final static String[] FAVICON_COLUMNS = {"host", "favicon",
            "TOUCH_ICON"};

    // table fields
    public final static String[] AUTOFILL_COLUMNS = {"rawUrl", "username",
            "password"};
    /************************** card table ************************************/
    public final static String[] CARD_COLUMNS = { "record_id", "version", "title",
            "account", "password", "note", "create_time", "updated_time",
            "create_from", "modify_from", "extra_data", "icon_res" };
    // table fields
    public final static String[] FAKEMAIL_COLUMNS = { "_id", "alias",
            "enable" };

    // download table columns
    public static String[] DOWNLOAD_COLUMNS = {"_id", "uri", "title", "status",
            "total_bytes", "current_bytes", "_data", "description",
            "destination", "mimetype", "lastmod", "visibility", "control",
            "supportrange", "last_second_total_bytes", "operation",
            "server_path", "type", "args", "hint"};

    /**
     * create_time and visit_time default to CURRENT_TIMESTAMP in SQL_CREATE_TABLE_SEARCH, so an
     * insert that sets only keyword and visits still gets both times.
     */
    public static String[] SEARCH_COLUMNS = {"_id", "keyword",
            "create_time", "visit_time", "visits"};

    /**
     * Holds all thirty-two columns of SQL_CREATE_TABLE_NOTE; the key is the text column id, not
     * _id.
     */
    public static String[] NOTE_COLUMNS = {"id", "pid", "lid", "ot",
            "ft", "et", "title", "url", "summary", "tu", "fs", "num", "vt", "fh",
            "ns", "ct", "ut", "lvt", "cp", "up", "pos", "usn", "status", "mc",
            "ctt", "ctsd", "download", "sm", "an", "df", "of", "share" };

    /**
     * Matches the twelve columns of SQL_CREATE_TABLE_NOTE_RESOURCE in order; here id is an
     * autoincrement integer, unlike the VARCHAR id of the note table.
     */
    public static String[] NOTE_RESOURCE_COLUMNS = {"id", "nid", "lu",
            "mu", "sru", "upload", "download", "length", "url", "tu", "type",
            "png" };

    public final static String[] ACCOUNT_INFO_COLUMNS = { "record_key",
            "version", "title", "account", "password", "note", "create_time",
            "updated_time", "create_from", "modify_from", "extra_data", "extra", "res_id" };

    public final static String[] PRIVATE_INFO_COLUMNS = { "record_key",
            "version", "title", "content", "create_time", "updated_time",
            "create_from", "modify_from", "extra_data", "extra", "res_id"};

    /**
     * Lists eight of the nine columns of SQL_CREATE_TABLE_DEVICE_RECORD, leaving out extra_data.
     */
    public final static String[] DEVICE_RECORD_COLUMNS = { "record_key",
            "updated_time", "device_type", "device_name", "local_time", "address", "online", "ip_address"};

    /**
     * Matches the ten columns of SQL_CREATE_TABLE_RESOURCE in order.
     */
    public static String[] RESOURCE_COLUMNS = {"id", "lu", "mu",
            "sru", "download", "ds", "length", "hash", "type", "mine"};

    /**
     * Same seventeen columns as SQL_CREATE_TABLE_PLUGIN, but sv and sd are swapped and language
     * sits later, so positions differ from the create statement.
     */
    public final static String[] PLUGIN_COLUMNS = {"_id", "title", "name",
            "url", "path", "iu", "sv", "sd", "pv", "type", "status", "flag",
            "show", "show_loc", "language", "ct", "ut"};
    /**
     * Expands to "CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY,title TEXT,...)";
     * the IF NOT EXISTS clause lets it run again without error when the table is already there.
     * status defaults to 0, the value of HISTORY_STATUS_NORMAL_CLOSE.
     */
    public static final String SQL_CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS "
            + HISTORY + " (" + "_id INTEGER PRIMARY KEY,"
            + "title TEXT," + "url TEXT," + "visits INTEGER,"
            + "last_visit LONG," + "status INTEGER DEFAULT 0, favicon BLOB DEFAULT NULL, add_to_qa INTEGER);";

    /**
     * Adds add_to_qa with default 0 to a history table that lacks it. Running it against a table
     * made by SQL_CREATE_TABLE_HISTORY fails, since that statement already declares add_to_qa, so
     * it belongs only where the column is known to be missing.
     */
    public static final String SQL_ALTER_HISTORY_ADD_QA_EXTRA = "ALTER TABLE "
            + HISTORY + " ADD COLUMN add_to_qa Integer DEFAULT 0";

    /**
     * status defaults to 0, the value of OFFLINE_MESSAGE_STATUS_NORMAL, so a message inserted
     * without a status counts as not handled.
     */
    public static final String SQL_CREATE_TABLE_OFFLINE_MESSAGE = "CREATE TABLE IF NOT EXISTS "
            + OFFLINE_MESSAGE + " (" + "_id INTEGER PRIMARY KEY,"
            + "server_path TEXT," + "from_dev_id TEXT,"
            + "status INTEGER DEFAULT 0);";
    /**
     * guid is declared VARCHAR[40]; position, level, visits, src, type, most_favorite and
     * fast_group default to 0, while parent and last_modify have no default and stay NULL when an
     * insert omits them.
     */
    public static final String SQL_CREATE_TABLE_BOOKMARK = "CREATE TABLE IF NOT EXISTS "
            + BOOKMARK
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "parent INTEGER, "
            + "guid VARCHAR[40], "
            + "title TEXT, "
            + "url TEXT, "
            + "position INTEGER DEFAULT 0, "
            + "level INTEGER DEFAULT 0, "
            + "visits INTEGER DEFAULT 0, "
            + "src INTEGER DEFAULT 0, "
            + "type INTEGER DEFAulT 0, "
            + "last_modify LONG, "
            + "favicon BLOB DEFAULT NULL, "
            + "most_favorite INTEGER DEFAULT 0, "
            + "fast_group INTEGER DEFAULT 0" + ");";

    // CREATE an index for bm url
    public static final String SQL_CREATE_INDEX_BOOKMARK_URL = "CREATE INDEX IF NOT EXISTS bmIdxUrl ON "
            + BOOKMARK + " (url)";
    // CREATE an index for bm parent
    public static final String SQL_CREATE_INDEX_BOOKMARK_PID = "CREATE INDEX  IF NOT EXISTS bmIdxPid ON "
            + BOOKMARK + "(parent)";

    // CREATE an index for bm guid
    public static final String SQL_CREATE_INDEX_BOOKMARK_GUID = "CREATE INDEX  IF NOT EXISTS bmIdxGuid ON "
            + BOOKMARK + "(guid)";

    /**
     * The separate " " literal supplies the space between exists and the table name; without it
     * the text would read existsreader and the statement would not parse. sort_id and unread_count
     * are already declared here, so the matching ALTER statements below apply only to a table that
     * lacks them.
     */
    public static final String SQL_CREATE_TABLE_READER_CHANNEL = "create table if not exists" + " "
            + READER_CHANNEL + " (" + "_id INTEGER PRIMARY KEY," + "title" + " TEXT,"
            + "section_id INTEGER ," + "description TEXT," + "icon BLOB default null,"
            + "show_img BLOB default null," + "show_title TEXT default null,"
            + "icon_url TEXT default null," + "parent_id INTEGER," + "language TEXT default null,"
            + "position INTEGER," + "sort_id INTEGER," + "status INTEGER,"
            + "unread_count INTEGER DEFAULT 0);";

    /**
     * First of five indexes on the reader channel table, on parent_id, language, status, sort_id
     * and section_id; each is created only if no index of that name exists yet.
     */
    public static final String SQL_CREATE_INDEX_READER_PARENT_ID = "CREATE INDEX IF NOT EXISTS index_parent_id ON "
            + READER_CHANNEL + " (parent_id)";

    public static final String SQL_CREATE_INDEX_READER_LANGUAGE = "CREATE INDEX IF NOT EXISTS index_language ON "
            + READER_CHANNEL + " (language)";

    public static final String SQL_CREATE_INDEX_READER_STATUS = "CREATE INDEX IF NOT EXISTS index_status ON "
            + READER_CHANNEL + " (status)";

    /**
     * sort_id must exist before this index is built; on a channel table that lacks it,
     * SQL_ALTER_READER_ADD_COLUMN_SORT_ID has to run first.
     */
    public static final String SQL_CREATE_INDEX_READER_SORT_ID = "CREATE INDEX IF NOT EXISTS index_sort_id ON "
            + READER_CHANNEL + " (sort_id)";

    public static final String SQL_CREATE_INDEX_READER_SECTION_ID = "CREATE INDEX IF NOT EXISTS index_section_id ON "
            + READER_CHANNEL + " (section_id)";

    /**
     * Adds sort_id with default 0, so existing rows read 0 after the change; it fails if the
     * column is already present.
     */
    public static final String SQL_ALTER_READER_ADD_COLUMN_SORT_ID = "ALTER TABLE "
            + READER_CHANNEL + " ADD COLUMN sort_id Integer DEFAULT 0";

    /**
     * section_id and old_section_id are TEXT here, while the reader channel table stores
     * section_id as INTEGER.
     */
    public static final String SQL_CREATE_TABLE_READER_ITEM = "create table if not exists" + " "
            + READER_NEWS + " (" + "_id INTEGER PRIMARY KEY," + "title" + " TEXT,"
            + "item_id INTEGER," + "from_uri TEXT," + "icon_url TEXT," + "icon_path TEXT,"
            + "info" + " LONGTEXT," + "brief TEXT," + "creator TEXT,"
            + "item_updated" + " LONG," + "section_id TEXT,"
            + "has_read INTEGER DEFAULT 0," + "top_news INTEGER DEFAULT 0,"
            + "old_section_id TEXT," + "info_type" + " INTEGER DEFAULT 0);";

    /**
     * Two indexes on the item table, on item_id and section_id; the section index is named
     * index_item_section_id, distinct from index_section_id on the channel table.
     */
    public static final String SQL_CREATE_INDEX_READER_ITEM_ID = "CREATE INDEX IF NOT EXISTS index_item_id ON "
            + READER_NEWS + " (item_id)";

    public static final String SQL_CREATE_INDEX_READER_ITEM_SECTION_ID = "CREATE INDEX IF NOT EXISTS index_item_section_id ON "
            + READER_NEWS + " (section_id)";

    /**
     * Adds old_section_id as TEXT with no default, so existing rows hold NULL in it afterwards;
     * like the other ALTER statements it fails when the column already exists.
     */
    public static final String SQL_ALTER_READER_ITEM_ADD_COLUMN_OLD_SECTION_ID = "ALTER TABLE "
            + READER_NEWS + " ADD COLUMN old_section_id TEXT ";

    /**
     * Existing channel rows get unread_count 0; this must run only on a channel table that lacks
     * the column.
     */
    public static final String SQL_ALTER_READER_ADD_COLUMN_UNREAD_COUNT = "ALTER TABLE "
            + READER_CHANNEL + " ADD COLUMN unread_count Integer DEFAULT 0";

    /**
     * No column is declared primary key, so the table itself does not stop two rows with the same
     * channel_id.
     */
    public static final String SQL_CREATE_TABLE_NEWS_CHANNEL = "CREATE TABLE IF NOT EXISTS "
            + NEWS_CHANNEL
            + " ("
            + "channel_id INT,"
            + "channel_name TEXT,"
            + "channel_order INT,"
            + "channel_user_selected BOOLEAN,"
            + "channel_is_fixed BOOLEAN,"
            + "channel_update_time LONG,"
            + "channel_type_name TEXT,"
            + "channel_locale TEXT,"
            + "channel_language TEXT,"
            + "channel_is_inland BOOLEAN," + "channel_column INT" + ");";

    /**
     * news_id is the text primary key, so a second plain insert with the same id is rejected.
     */
    public static final String SQL_CREATE_TABLE_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS "
            + NEWS_ITEM
            + " ("
            + "news_id TEXT PRIMARY KEY,"
            + "news_channel_name TEXT,"
            + "news_click_num INT,"
            + "news_comments_num INT,"
            + "news_content TEXT,"
            + "news_favorite_num INT,"
            + "news_hot_tag INT,"
            + "news_itype TEXT,"
            + "news_order_url TEXT,"
            + "news_url TEXT,"
            + "news_price TEXT,"
            + "news_reco_id TEXT,"
            + "news_reco_tag INT,"
            + "news_related_query TEXT,"
            + "news_share_num INT,"
            + "news_snippet TEXT,"
            + "news_source_mining TEXT,"
            + "news_src TEXT,"
            + "news_sub_type TEXT,"
            + "news_time TEXT,"
            + "news_type TEXT,"
            + "news_image_path TEXT,"
            + "news_image_url TEXT," + "news_insert_time LONG,"
            + "news_title TEXT," + "hasRead INTEGER" + ");";

    /**
     * Builds the older quickdial table; source and type default to 1 and visits to 0.
     */
    public static final String SQL_CREATE_TABLE_QUICK_DIAL_OLD = "CREATE TABLE IF NOT EXISTS "
            + QUICK_DIAL_OLD
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "title TEXT,"
            + "url TEXT,"
            + "visits INTEGER DEFAULT 0,"
            + "source INTEGER DEFAULT 1,"
            + "type INTEGER DEFAULT 1,"
            + "position INTEGER,"
            + "icon_url TEXT," + "icon BLOB DEFAULT NULL" + ");";

    /**
     * quickdial_id is TEXT with the string default '-1'. deletable and pltc default to 1; deleted,
     * flag, user_modified, is_folder, showing, s_f and s_d default to 0.
     */
    public static final String SQL_CREATE_TABLE_QUICK_DIAL = "CREATE TABLE IF NOT EXISTS "
            + QUICK_DIAL
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "quickdial_id TEXT DEFAULT '-1',"
            + "title TEXT,"
            + "url TEXT,"
            + "source INTEGER DEFAULT 1,"
            + "position INTEGER,"
            + "deletable INTEGER DEFAULT 1,"
            + "deleted INTEGER DEFAULT 0,"
            + "screen TEXT,"
            + "language TEXT,"
            + "flag INTEGER DEFAULT 0,"
            + "user_modified INTEGER DEFAULT 0,"
            + "is_folder INTEGER DEFAULT 0,"
            + "parent_id TEXT,"
            + "icon_url TEXT,"
            + "icon BLOB DEFAULT NULL,"
            + "ct LONG, "
            + "showing INTEGER DEFAULT 0,"
            + "pltc INTEGER DEFAULT 1,"
            + "s_f INTEGER DEFAULT 0,"
            + "s_d INTEGER DEFAULT 0" + ");";

    /**
     * Writes the table name statistics as text, so it must agree with STATISTICS_TABLE.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS = "CREATE TABLE IF NOT EXISTS statistics (_id INTEGER PRIMARY KEY,"
            + "time LONG,login_state INTEGER,type_name TEXT,type_action TEXT,data TEXT);";

    /**
     * Spells the table as promotion_stats, matching STATISTICS_PROMOTION_TABLE; m and n are TEXT
     * and track_time is LONG.
     */
    public static final String SQL_CREATE_PROMOTION_STATISTICS = "create table if not EXISTS promotion_stats (_id INTEGER PRIMARY KEY, "
            + "m TEXT , n TEXT , track_time LONG );";

    /**
     * Indexes note rows on pid; the note table from SQL_CREATE_TABLE_NOTE has to exist before this
     * runs.
     */
    public static final String SQL_CREATE_INDEX_NOTE_PARENT_ID = "CREATE INDEX IF NOT EXISTS index_parent_id ON "
            + NOTE_TABLE + " (pid)";
    /**
     * Indexes the offline message table on server_path so lookups by that column can use the
     * index.
     */
    public static final String SQL_CREATE_INDEX_OFFLINEMSG_PATH = "CREATE INDEX IF NOT EXISTS offmsgPath ON "
            + OFFLINE_MESSAGE + "(server_path)";

    public static final String SQL_ALERT_STATISTICS_WEBCOUT = "ALTER statisticswebcount";
    /**
     * The UI and UE statements hard-code statisticsui and statisticsue, matching
     * STATISTICS_UI_TABLE and STATISTICS_UE_TABLE.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_UI = "CREATE TABLE IF NOT EXISTS statisticsui (_id INTEGER PRIMARY KEY,"
            + "buttonname INTEGER, buttontype INTEGER, tapcount INTEGER, timestamp LONG );";
    public static final String SQL_CREATE_TABLE_STATISTICS_UE = " create table IF NOT EXISTS statisticsue (_id integer primary key ,"
            + "eventtype integer ,eventcontent text,"
            + "timestamp long );";
    /**
     * Web-count rows carry an eventcount beside eventtype and eventcontent; the table name is the
     * literal statisticswebcount.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_WEBCOUNT = " create table IF NOT EXISTS statisticswebcount (_id integer primary key ,"
            + "eventtype integer ,eventcontent text,"
            + "eventcount integer,timestamp long );";
    /**
     * adid INTEGER PRIMARY KEY takes the place of _id, giving one row per ad id.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_AD = "CREATE TABLE IF NOT EXISTS statisticsad (adid INTEGER PRIMARY KEY, "
            + "adurl TEXT, adtitle TEXT, showcount INTEGER );";

    /**
     * The only statistics table here declared with autoincrement; its single data column info has
     * no column array in this class.
     */
    public static final String SQL_CREATE_TABLE_STATISTICS_CLOUD = " create table IF NOT EXISTS statisticscloud (_id integer primary key autoincrement,"
            + "info varchar );";

    /**
     * news_id is LONG in this table, while the news item tables key on a text news_id.
     */
    public static final String SQL_CREATE_RSS_STATISTICS = "create table if not EXISTS rss_stats (_id INTEGER PRIMARY KEY, "
            + "category TEXT, news_id LONG , dr TEXT, shared INTEGER, channels TEXT, load_images INTEGER, "
            + "network_type TEXT " + ");";

    public static final String SQL_CREATE_TABLE_STATISTICS_WEBSORT = " create table IF NOT EXISTS statisticswebsort (_id integer primary key ,"
            + "eventtype integer ,eventsort text,eventcontent text,"
            + "eventcount integer,timestamp long );";
    public static final String SQL_CREATE_TABLE_STATISTICS_POSITON = "create table if NOT EXISTS statisticsposition1 (_id INTEGER PRIMARY KEY, "
            + "biz_type TEXT , "
            + "mx_position TEXT , "
            + "display_content TEXT , "
            + "url_content TEXT , "
            + "start_timestamp LONG , "
            + "end_timestamp LONG , "
            + "_count INTEGER );";
    /**
     * Lacks IF NOT EXISTS, so it fails when quick_dial_apps already exists; it also declares no
     * primary key.
     */
    public static final String SQL_CREATE_TABLE_QD_APP = "CREATE TABLE "
            + QUICK_DIAL_APPS_TABLE + "(cat_id INT," + "app_id INT,"
            + "category TEXT," + "app_name TEXT," + "url TEXT,"
            + "image_url TEXT," + "locale TEXT," + "cache_path TEXT,"
            + "subscribe_count INT," + "is_recommended BOOLEAN,"
            + "has_subscribed BOOLEAN," + "is_new BOOLEAN,"
            + "show_in_quick_dial BOOLEAN" + ");";

    /**
     * record_key is the text primary key; version is TEXT here but INT in the card table.
     */
    public static final String SQL_CREATE_TABLE_ACCOUNT_INFO = "CREATE TABLE IF NOT EXISTS "
            + ACCOUNT_INFO_TABLE + " (" +
            "record_key TEXT PRIMARY KEY," +
            "title TEXT," +
            "account TEXT," +
            "password TEXT," +
            "note TEXT," +
            "version TEXT," +
            "create_time LONG," +
            "updated_time LONG," +
            "create_from TEXT," +
            "modify_from TEXT," +
            "extra_data TEXT," +
            "res_id INT," +
            "extra TEXT" + ");";

    /**
     * Shares its layout with the account table, except that content takes the place of account,
     * password and note.
     */
    public static final String SQL_CREATE_TABLE_PRIVATE_INFO = "CREATE TABLE IF NOT EXISTS "
            + PRIVATE_INFO_TABLE + " (" +
            "record_key TEXT PRIMARY KEY," +
            "title TEXT," +
            "content TEXT," +
            "version TEXT," +
            "create_time LONG," +
            "updated_time LONG," +
            "create_from TEXT," +
            "modify_from TEXT," +
            "extra_data TEXT," +
            "res_id INT," +
            "extra TEXT" +
            ");";

    /**
     * Declares extra_data, which DEVICE_RECORD_COLUMNS omits; online is BOOLEAN and ip_address is
     * TEXT.
     */
    public static final String SQL_CREATE_TABLE_DEVICE_RECORD = "CREATE TABLE IF NOT EXISTS "
            + DEVICE_VIEW_RECORD_TABLE + " (" +
            "record_key TEXT PRIMARY KEY," +
            "updated_time LONG," +
            "device_type INT," +
            "ip_address TEXT," +
            "extra_data TEXT," +
            "local_time TEXT," +
            "address TEXT," +
            "online BOOLEAN,"+
            "device_name TEXT" +
            ");";

    /**
     * Keyed by record_id rather than record_key; its twelve columns are the same names as
     * CARD_COLUMNS.
     */
    public static final String SQL_CREATE_TABLE_CARD = "CREATE TABLE IF NOT EXISTS "
            + CARD
            + " ("
            + "record_id TEXT PRIMARY KEY,"
            + "title TEXT,"
            + "account TEXT,"
            + "password TEXT,"
            + "note TEXT,"
            + "version INT,"
            + "create_time LONG,"
            + "updated_time LONG,"
            + "create_from TEXT,"
            + "modify_from TEXT,"
            + "extra_data TEXT," + "icon_res INT" + ");";

    /**
     * Keyed by record_id; last_updated_time is declared INT here, while the other time columns in
     * this class are LONG.
     */
    public static final String SQL_CREATE_TABLE_AUTOFILL = "CREATE TABLE IF NOT EXISTS "
            + AUTOFILL + " (" + "record_id TEXT PRIMARY KEY," + "rawUrl TEXT," +
            "host TEXT," + "title TEXT,"
            + "username TEXT," +
            "password TEXT," +
            "icon_url TEXT," +
            "last_updated_time INT," +
            "create_from TEXT," +
            "modify_from TEXT," +
            "total_data TEXT," +
            "extra_data TEXT," +
            "extra TEXT" +
            ");";


    /**
     * _id is an autoincrement integer key, and enable is declared TEXT rather than a number.
     */
    public static final String SQL_CREATE_TABLE_FAKEMAIL = "CREATE TABLE IF NOT EXISTS "
            + FAKEMAIL + " ("
            + "_id INTEGER PRIMARY KEY autoincrement,"
            + "alias TEXT,"
            + "enable TEXT);";

    /**
     * A single text column that is also the primary key, so each domain name can be stored only
     * once.
     */
    public static final String SQL_CREATE_TABLE_TOP_LEVEL_DOMAIN = "CREATE TABLE IF NOT EXISTS "
            + TOP_LEVEL_DOMAIN + " (tld_name TEXT PRIMARY KEY);";

    /**
     * host is the primary key, so there is at most one row, holding favicon and touch icon blobs,
     * per host.
     */
    public static final String SQL_CREATE_TABLE_FAVICON = "CREATE TABLE IF NOT EXISTS "
            + FAVICON
            + " ("
            + "host TEXT PRIMARY KEY,"
            + "favicon BLOB DEFAULT NULL,"
            + "TOUCH_ICON BLOB DEFAULT NULL" + ");";

    /**
     * sd defaults to -1 and sv to 9999; every other integer column except _id defaults to 0, and
     * ct and ut have no default.
     */
    public static final String SQL_CREATE_TABLE_PLUGIN = "CREATE TABLE IF NOT EXISTS "
            + PLUGIN_TABLE
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "title TEXT,"
            + "name TEXT,"
            + "url TEXT,"
            + "path TEXT,"
            + "iu TEXT,"
            + "sd INTEGER DEFAULT -1,"
            + "sv INTEGER DEFAULT 9999,"
            + "pv INTEGER DEFAULT 0,"
            + "language TEXT,"
            + "type INTEGER DEFAULT 0,"
            + "flag INTEGER DEFAULT 0,"
            + "status INTEGER DEFAULT 0,"
            + "show INTEGER DEFAULT 0,"
            + "show_loc INTEGER DEFAULT 0,"
            + "ct LONG, " + "ut LONG" + ");";

    /**
     * No IF NOT EXISTS, so it fails if downloads already exists. supportrange defaults to TRUE and
     * operation to 0; DOWNLOAD_COLUMNS names twenty of these columns.
     */
    public static final String SQL_CREATE_TABLE_DOWNLOAD = "CREATE TABLE "
            + DOWNLOAD_TABLE
            + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "uri TEXT, "
            + "local_trans_task_id TEXT , "
            + "method INTEGER, "
            + "entity TEXT, "
            + "no_integrity BOOLEAN, "
            + "hint TEXT, "
            + "otaupdate BOOLEAN, "
            + "_data TEXT, "
            + "mimetype TEXT, "
            + "destination INTEGER, "
            + "no_system BOOLEAN, "
            + "visibility INTEGER, "
            + "control INTEGER, "
            + "status INTEGER, "
            + "numfailed INTEGER, "
            + "lastmod BIGINT, "
            + "notificationpackage TEXT, "
            + "notificationclass TEXT, "
            + "notificationextras TEXT, "
            + "cookiedata TEXT, "
            + "useragent TEXT, "
            + "referer TEXT, "
            + "total_bytes INTEGER, "
            + "current_bytes INTEGER, "
            + "etag TEXT, "
            + "uid INTEGER, "
            + "otheruid INTEGER, "
            + "title TEXT, "
            + "description TEXT, "
            + "scanned BOOLEAN,"
            + "last_second_total_bytes INTEGER, "
            + "supportrange BOOLEAN DEFAULT TRUE, "
            + "type TEXT, "
            + "server_path TEXT, "
            + "operation INTEGER DEFAULT 0, "
            + "args TEXT" + ");";

    /**
     * No IF NOT EXISTS; create_time and visit_time are filled with the current time when an insert
     * leaves them out.
     */
    public static final String SQL_CREATE_TABLE_SEARCH = "CREATE TABLE "
            + SEARCH_TABLE + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "keyword TEXT,"
            + "visits INT,"
            + "create_time DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + "visit_time DATETIME DEFAULT CURRENT_TIMESTAMP" + ");";

    /**
     * No IF NOT EXISTS. The key id is VARCHAR[40], as are pid, lid and ctsd; cp and up default to
     * 1, most other flag columns default to 0, and usn and status have no default.
     */
    public static final String SQL_CREATE_TABLE_NOTE = "CREATE TABLE " + NOTE_TABLE + "("
            + "id VARCHAR[40] PRIMARY KEY ," + "pid VARCHAR[40]," + "lid VARCHAR[40],"
            + "ot INTEGER DEFAULT 0," + "ft INTEGER DEFAULT 0," + "et INTEGER DEFAULT 0,"
            + "title TEXT," + "url TEXT," + "summary TEXT," + "tu TEXT,"
            + "fs LONG," + "ns LONG," + "fh TEXT," + "ct LONG,"
            + "ut LONG," + "lvt LONG," + "cp INTEGER DEFAULT 1,"
            + "up INTEGER DEFAULT 1," + "pos INTEGER DEFAULT 0," + "usn INTEGER,"
            + "status INTEGER," + "mc INTEGER DEFAULT 0," + "ctt INTEGER DEFAULT 0,"
            + "ctsd VARCHAR[40]," + "download INTEGER DEFAULT 0," + "num INTEGER DEFAULT 0,"
            + "vt INTEGER DEFAULT 0," + "sm INTEGER DEFAULT 0," + "an INTEGER DEFAULT 0,"
            + "df INTEGER DEFAULT 0," + "of INTEGER DEFAULT 0," + "share INTEGER DEFAULT 0" + ");";
    /**
     * id is an autoincrement integer; nid and png are VARCHAR columns and the rest are TEXT, INT
     * or INTEGER.
     */
    public static final String SQL_CREATE_TABLE_NOTE_RESOURCE = "CREATE TABLE " + NOTE_RESOURCE_TABLE
            + "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "nid VARCHAR[40]," + "lu TEXT," + "mu TEXT,"
            + "sru TEXT," + "upload INTEGER," + "download INTEGER,"
            + "length INT," + "url TEXT," + "tu INTEGER,"
            + "type INTEGER," + "png VARCHAR[255]" + ");";

    /**
     * Shares lu, mu, sru, download and length with the note resource table and adds ds, hash and
     * mine; fails if resource already exists.
     */
    public static final String SQL_CREATE_TABLE_RESOURCE = "CREATE TABLE " + RESOURCE_TABLE + "("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "lu TEXT," + "mu TEXT,"
            + "sru TEXT," + "download INTEGER," + "ds INTEGER,"
            + "length INT," + "hash TEXT," + "type INTEGER,"
            + "mine VARCHAR[255]" + ");";

    /**
     * The primary key spans rd, nd and ud together, so a row is rejected only when all three
     * values match an existing row; each column alone may repeat.
     */
    public static final String SQL_CREATE_TABLE_RESOURCE_NOTE = "CREATE TABLE " + RESOURCE_NOTE_TABLE + "("
            + "rd VARCHAR[40]," + "nd VARCHAR[40]," + "ud VARCHAR[40]," + "PRIMARY KEY (rd,nd,ud)" + ");";

    /**
     * Every content column is TEXT, reply_Date included, with _id as the integer primary key.
     */
    public static final String SQL_CREATE_TABLE_FEEDBACK = "CREATE TABLE IF NOT EXISTS "
            + FEEDBACK + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "msg_id TEXT,"
            + "reply_Date TEXT," + "feedback_content TEXT," + "reply_content TEXT);";

    /**
     * create overseas news table
     */
    public static final String SQL_CREATE_TABLE_OVERSEAS_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS "
            + OVERSEAS_NEWS_ITEM
            + " ("
            + "news_id TEXT PRIMARY KEY,"
            + "news_channel_name TEXT,"
            + "news_title TEXT,"
            + "news_impr_id TEXT,"
            + "news_list_style TEXT,"
            + "news_src TEXT,"
            + "news_web_url TEXT,"
            + "news_url TEXT,"
            + "news_share_url TEXT,"
            + "news_seq LONG,"
            + "news_v_count INT,"
            + "news_type TEXT,"
            + "news_publish_time LONG,"
            + "news_images TEXT," + "news_locale TEXT," + "news_language TEXT," + "hasRead INTEGER" + ");";

    // creat news weather table
    public static final String SQL_CREATE_TABLE_WEATHER = "CREATE TABLE IF NOT EXISTS "
            + WEATHER + " ("
            + "area_id INTEGER PRIMARY KEY,"
            + "city TEXT,"
            + "history INTEGER,"
            + "hot_city INTEGER,"
            + "is_china INTEGER,"
            + "history_data TEXT,"
            + "update_date TEXT" + ");";
}
