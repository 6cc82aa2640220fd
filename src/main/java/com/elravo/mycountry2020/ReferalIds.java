package com.elravo.mycountry2020;

/**
 * Ids and secrets of the partner services. The values are placeholders, like Constants' YOUR_... values.
 */
public class ReferalIds {
	public static final String ID_FUNZAY_ID = "YOUR_FUNZAY_CONSUMER_KEY";
	public static final String ID_FUNZAY_SECRET = "YOUR_FUNZAY_CONSUMER_SECRET";
	public static final String ID_FUNZAY_SERVER = "https://mobile.example";

	public static final String ID_TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String ID_TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
