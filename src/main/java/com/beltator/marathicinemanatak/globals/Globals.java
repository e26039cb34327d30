package com.beltator.marathicinemanatak.globals;

/**
 * App-wide settings, database names and values that the activities fill in at start.
 */
public class Globals {

	// The content server; the stand-in in stubs/ listens here (python3 stubs/content_server.py).
	public static String SERVER = "http://localhost:8642";
	/**
	 * These are built from SERVER when the class loads; assigning SERVER later leaves them
	 * unchanged.
	 */
	public static String API_NEW_STREAMS = SERVER + "/api/streams/new";
	public static String API_STREAMS_SEARCH = SERVER + "/api/streams/search";
	public static String UPLOADS = SERVER + "/uploads";
	// Video thumbnails: prefix + video id + postfix.
	public static String YOUTUBE_TH_PREFIX = SERVER + "/vi/";
	/**
	 * Example: the prefix + "abc" + this gives SERVER + "/vi/abc/default.jpg"; the LARGE postfix
	 * names the larger picture.
	 */
	public static String YOUTUBE_TH_POSTFIX = "/default.jpg";
	public static String YOUTUBE_TH_POSTFIX_LARGE = "/hqdefault.jpg";

	// This app's project on the server, and the project listing the maker's apps.
	public static String PID = "101";
	public static String PID_PROJECTS = "100";
	public static String CUSTOMER_NAME = "Beltator";

	public static final String DB_NAME = "zc.db";
	public static final int DB_VERSION = 1;
	public static final String DB_TABLE = "records";
	/**
	 * retrieveRecords sorts by this column, which keeps insertion order.
	 */
	public static final String DB_COL_ID = "_id";
	public static final String DB_COL_TYPE = "type";
	public static final String DB_COL_SRV_ID = "srv_id";
	public static final String DB_COL_FOREIGN_KEY = "foreign_key";
	public static final String DB_COL_NAME = "name";
	public static final String DB_COL_TITLE = "title";
	public static final String DB_COL_SUB = "sub";
	public static final String DB_COL_CONTENT = "content";
	public static final String DB_COL_EXTRA_1 = "extra1";
	public static final String DB_COL_EXTRA_2 = "extra2";
	public static final String DB_COL_CAPTION = "caption";
	public static final String DB_COL_URL = "url";
	public static final String DB_COL_PATH_ORIG = "path_orig";
	public static final String DB_COL_PATH_PROC = "path_proc";
	public static final String DB_COL_PATH_TH = "path_th";
	/**
	 * retrieveRecords reads cursor columns in this order; a column left out of this array is never
	 * read.
	 */
	public static final String[] DB_ALL_COL = {DB_COL_ID, DB_COL_TYPE, DB_COL_SRV_ID, DB_COL_FOREIGN_KEY,
			DB_COL_NAME, DB_COL_TITLE, DB_COL_SUB, DB_COL_CONTENT, DB_COL_EXTRA_1, DB_COL_EXTRA_2,
			DB_COL_CAPTION, DB_COL_URL, DB_COL_PATH_ORIG, DB_COL_PATH_PROC, DB_COL_PATH_TH};

	public static final String DB_RECORD_TYPE_STREAM = "stream";
	public static final String DB_RECORD_TYPE_ITEM = "item";
	public static final String DB_RECORD_TYPE_PICTURE = "picture";
	public static final String DB_RECORD_TYPE_URL = "url";
	/**
	 * These strings are what the type column holds, so changing one leaves existing rows under the
	 * old value unmatched.
	 */
	public static final String DB_RECORD_TYPE_PARENT_CATAGORY = "parent_catagory";
	public static final String DB_RECORD_TYPE_INDEX_FIRST = "index_first";

	// Set by the activities at start.
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	/**
	 * File names are appended directly, so a set path must end with a separator.
	 */
	public static String STORAGE_PATH = "";

	// Sizes in dp, text size in sp, thumbnails in px.
	public static int BAR_HEIGHT = 56;
	public static int MARGIN = 8;
	public static int SPACING = 16;
	public static int TEXT_SIZE_TITLE = 20;
	public static int IMG_TH_MAX_SIZE = 300;

	// Glyphs of the icon font assets/icomoon.ttf.
	public static char FONT_CHAR_MENU = '\u2630';
	public static char FONT_CHAR_RIGHT_MENU = '\u22EE';
	public static char FONT_CHAR_SEARCH = '\u26B2';
	public static char FONT_CHAR_INDEX = '\u2261';
	public static char FONT_CHAR_LIKE = '\u2661';
	public static char FONT_CHAR_LIKED = '\u2665';
	public static char FONT_CHAR_CLOSE = '\u2715';
	public static char FONT_CHAR_LEFT = '\u25C0';
	public static char FONT_CHAR_RIGHT = '\u25B6';
	public static char FONT_CHAR_FILM = '\u25BA';
	public static char FONT_CHAR_UP = '\u25B2';
	public static char FONT_CHAR_DOWN = '\u25BC';

	// Back presses, player starts and details views counted; every INTERSTITIAL_FREQ-th shows the interstitial.
	public static int INTERSTITIAL_CLIKS = 0;
	/**
	 * With 3, the 3rd, 6th, 9th counted action shows the interstitial.
	 */
	public static int INTERSTITIAL_FREQ = 3;
	public static String INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/0000000000";

	public static boolean SHOW_INDEX = true;
	public static boolean SHOW_SUBTITLE_TOP = true;
	public static boolean LOG = false;
	// The first stream holds the terms of use and is no category.
	public static int NUM_INIT_STREAMS = 1;

	public static String SHARE_SUBJECT = "Marathi Cinema Natak";
	public static String SHARE_CONTENT = "Watch Marathi cinema and natak on your phone: ";
	public static String MARKET_URL_PREFIX_2 = "https://play.google.com/store/apps/details?id=";
	/**
	 * Name of LaunchActivity's sync thread.
	 */
	public static String TH_NAME_THREAD_MAIN = "thMain";
}
