/*
 * Collects the app's shared string keys and numeric codes: preference names and keys, intent extra
 * keys, player-thread message codes, player status codes, buffer sizes, database names and service
 * URLs. Every field is a static final literal or literal arithmetic, so nothing is computed at run
 * time.
 */
package net.qualelia.androidfree;

public class HPConstants {
	/* Constants for paramters */
	public static final String LOGIN_PARAM = "login";
	/**
	 * Parameter key paired with LOGIN_PARAM; the value is only a name, not a credential.
	 */
	public static final String PASSWORD_PARAM = "password";
	
	/* Preference Name */
	public static final String PREFS_NAME = "HPPrefs";
	/* Preferences key */
	public static final String PREFS_USERNAME = "uname";
	/**
	 * Preference key names within the PREFS_NAME store.
	 */
	public static final String PREFS_PASSWORD = "pass";
	public static final String PREFS_REMEMBER_CREDS = "user.rememberpass";
	public static final String PREFS_HAS_ADS = "hasAds";
	public static final String PREFS_PAYING_SUBSCRIBER = "isPayingSubscriber";
	public static final String PREFS_ONTHEGO_PLAYLIST = "onTheGoPlaylist";
	public static final String PREFS_VIDEO_STREAMING = "videoStreaming";
	public static final String PREFS_VIDEO_STREAM = "video.stream";

	//Display Constants
	public static final int HELP_ICON_TYPE = 103;
	/**
	 * Icon type codes occupy 100 to 103, one value each.
	 */
	public static final int SETTINGS_ICON_TYPE = 102;
	public static final int REMOTE_FOLDER_ICON_TYPE = 101;
	public static final int LOCAL_FOLDER_ICON_TYPE = 100;

	/**
	 * 256 * 512 = 131072.
	 */
	public static final int NEXT_TRACK_DOWNLOAD_BPS = 256 * 512;
	public static final String PLAYLIST_NAME = "onthego";

	/* Audio Contants */
	public static final int AUDIO_WRITE_BPS = 1 * 512 * 1024;
	/**
	 * 1 * 512 * 1024 = 524288, the same value as AUDIO_WRITE_BPS above.
	 */
	public static final int AUDIO_MAX_START_BUFFER_SIZE = 1 * 512 * 1024;
	/**
	 * A percentage value from 0 to 100; here it is half.
	 */
	public static final int AUDIO_START_BUFFER_PERCENT = 50;



	/* Messagess from player threads to service */
	public static final int MSG_AUDIO_PROGRESS = 1;
	/**
	 * Message codes run from 1 to 8 and do not overlap the status codes, which run from 1000 to
	 * 1009.
	 */
	public static final int MSG_AUDIO_PLAY_START = 2;
	public static final int MSG_AUDIO_PREV = 3;
	public static final int MSG_AUDIO_NEXT = 4;
	public static final int MSG_AUDIO_START_BUFFER_READY = 5;
	public static final int MSG_AUDIO_BUFFER_PROGRESS = 6;
	public static final int MSG_AUDIO_BUFFER_ERROR = 7;
	public static final int MSG_AUDIO_BUFFER_COMPLETE = 8;


	/* Player Statuses */
	public static final int STS_PLAY = 1000;
	/**
	 * Each status has its own value between 1000 and 1009.
	 */
	public static final int STS_PAUSE = 1001;
	public static final int STS_STOP = 1002;
	public static final int STS_ERROR = 1003;
	public static final int STS_COMPLETED = 1004;
	public static final int STS_BUFFERING = 1005;
	public static final int STS_SEEKCOMPLETED = 1006;
	public static final int STS_NEXT = 1007;
	public static final int STS_PREV = 1008;
	public static final int STS_BUFFER_COMPLETED = 1009;

	/**
	 * Absolute base path; CACHE_DIR starts and ends with a slash, so it can be appended directly.
	 */
	public static final String ROOT_DIR = "/sdcard";
	public static final String CACHE_DIR = "/qualelia/";
	public static final int MY_NOTIFICATION_ID = 2660618;
	
	/**
	 * Two CRLF pairs, which is a line ending followed by an empty line.
	 */
	public static final String BLANK_LINE = "\r\n\r\n";

	/*Sqlite Constants */
	public static final String DATABASE_NAME = "qualelia";
	/**
	 * Schema version number for the database named above.
	 */
	public static final int DATABASE_VERSION = 1;
	/**
	 * Table name followed by the column names used inside it.
	 */
	public static final String TBL_PLAYLIST = "playlists";
	public static final String COL_SURL = "song_url";
	public static final String COL_SNAME = "song_name";
	public static final String COL_PNAME = "plist_name";
	public static final String COL_SSIZE = "song_size";

	/* Qualelia production URLs */
	public static final String URL_SHARELIST = ("https://dav.vendor.example/qualelia/configuration/WebDavShares");
	/**
	 * Service endpoints; the preference keys further down have matching url.* names.
	 */
	public static final String URL_SHARINGAPI = ("https://app.vendor.example/QualeLia/Sharing/Share/");
	public static final String URL_SUBSCRIPTION = ("https://dav.vendor.example/QualeLia/Subscription");
	public static final String URL_USERREGISTRATION = "https://app.vendor.example/QualeLia/SignUp/ApplePhoneSignUp";
	public static final String URL_USEREXISTENCECHECK = "https://app.vendor.example/QualeLia/SignUp/ApplePhoneUserExists";
	public static final String URL_LOGIN_COOKIE ="https://app.vendor.example/authenticate" ;

	//DEMO SHARELIST

	public static final String DEMO_SHARE_LIST_URL = "https://dav.vendor.example/qualelia/configuration/WebDavShares";

	/*Home pipe preference URl's name */

	public static final String PREFSURL_SHARELIST = "url.sharelist";
	/**
	 * Preference key names under which service URLs are stored; the values are keys, not URLs.
	 */
	public static final String PREFSURL_SHARINGAPI = "url.shareingapi";
	public static final String PREFSURL_SUBSCRIPTION = "url.subscription";
	public static final String PREFSURL_USEREXISTENCECHECK = "url.usercheck";
	public static final String PREFSURL_USERREGISTRATION = "url.registration";

	/**
	 * Name of the cookie that carries the session id.
	 */
	public static final String SESSION_ID_COOKIE = "_qualelia_session";

	/** Extra key for sending all songs */
	public static final String PLAY_ALL_SONGS = "net.qualelia.androidfree.PLAYALLSONG";

	/* Current file/folder to play key */
	public static final String PLAY_CURRENT_SONG = "net.qualelia.androidfree.PLAYSONG";

	/* Intent Opening constants */

	public static final String INTENT_FILE = "net.qualelia.androidfree.FILE";
	/**
	 * Intent extra keys share the package-name prefix so they do not collide with extras from
	 * other apps.
	 */
	public static final String INTENT_FILELIST = "net.qualelia.androidfree.FILELIST";
	public static final String INTENT_FILEINDEX = "net.qualelia.androidfree.FILEINDEX";
	/**
	 * A count in days.
	 */
	public static final int DAYS_LEFT_NAG = 30;

	public static final String URL_WEB_SUBSCRIPTION = "https://app.vendor.example/pricing";
	public static final String URL_WEB_UPGRADE_URL = "https://app.vendor.example/billing/upgrade?plan=premium";
	/**
	 * Formatter template with positional arguments: %1$s takes the login, %2$s the token and %3$s
	 * the next target.
	 */
	public static final String URL_WEB_AUTHENTICATE_WITH_NEXT =
			"https://app.vendor.example/authenticate?login=%1$s&token=%2$s&next=%3$s";
	public static final String FILE_NOT_FOUND_TEXT = "File not found!";


}
