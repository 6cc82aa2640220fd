/*
 * Collects app-wide constants: preference key names, host URIs for three server environments,
 * placeholder page values, numeric error codes and a small Location value type for site paths.
 * Every URI constant is parsed once at class load through hostURI, so a malformed string leaves
 * that constant null instead of failing class initialization.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {

	public static final int VERSION = 20902;

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String FUNZAY_SENDER_ID = "YOUR_SENDER_ID";
	public static final String KEY_SETTINGS = "KEY_SETTINGS";

	public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";

    public static final String NEWS_NUMBER = "news_number";
    public static final String EVENTS_NUMBER = "events_number";

    /**
     * GCM ID id server.
     */
    public static final String GCM_SENDER_ID = "gcm_sender_id";


    /**
     * Latest push token name.
     */
    public static final String PUSH_TOKEN = "push_token";

    /**
     * Path part to events.
     */
    public static final String EVENTS_PATH = "/events/push/";

    public static final String HIDDEN_PATH = "/scripts";

	/**
	 * Of the three host URIs, only the production one uses https; each is parsed by hostURI when
	 * the class is loaded.
	 */
	public static final URI HOST_URI_PRODUCTION = hostURI("https://mobile.example");
    public static final URI HOST_URI_RC = hostURI("http://rcmobile.example");
    public static final URI HOST_URI_TEST = hostURI("http://testmobile.example");

    public static final String DEFAULT_DATA_ROOT = "file://android_assets/";
    public static final String EMPTY_HTML_URL = "about:blank";
    public static final String EMPTY_HTML = "<html><body></body></html>";

    /**
     * The error codes are distinct ints from 1 to 5 and are meant to be compared by value.
     */
    public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
    public static final int ERROR_CODE_AUTHORIZE = 2;
    public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
    public static final int ERROR_CODE_IO = 4;
	public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;

    /**
     * Parses the string with the URI constructor; on URISyntaxException it logs at SEVERE and
     * returns null, so callers using these constants must not assume they are non-null.
     */
    private static URI hostURI(String uri) {
	    URI result = null;
	    try {
		    result = new URI(uri);
	    } catch (URISyntaxException e) {
		    Logger logger = Logger.getLogger("URI parser");
		    logger.log(Level.SEVERE, "Some error on parsing String to URI");
	    }
	    return result;
    }

	/**
	 * Wraps a site path string so that page destinations are typed rather than bare strings;
	 * toString returns the raw path, and PAGE_EMPTY holds the empty path.
	 */
	public static class Location {
        public static final Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
        public static final Location PAGE_SUPPORT_NEW = new Location("/support/new");
        public static final Location PAGE_SUPPORT_HISTORY = new Location("/support/history");
        public static final Location PAGE_GAMES = new Location("/games");
        public static final Location PAGE_NEWS_FEED = new Location("/newsfeed");
        public static final Location PAGE_PROFILE = new Location("/profile");
        public static final Location PAGE_CLANS = new Location("/clans");
        public static final Location PAGE_NEWS = new Location("/news");

		public static final Location PAGE_EMPTY = new Location("");


        private final String location;

		public Location(String location) {
			this.location = location;
		}

		@Override
		public String toString() {
			return location;
		}

		/**
		 * Equality compares only the path text, so new Location("/games") equals PAGE_GAMES; a
		 * Location built with a null path throws NullPointerException when equals is called on it.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Location && location.equals(((Location) o).location);
		}
	}

    /**
     * Funzay push notification callback.
     */
    public static final URI GCM_CLICK_CALLBACK_URI = Constants.hostURI("https://apipush.example/event/open/");

}
