// Stand-in for the Flurry analytics service: keeps the open session's key and the logged events in memory.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	public static String sessionKey;
	public static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<Map.Entry<String, Map<String, String>>>();

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	/**
	 * Only records; the real agent sends events to Flurry.
	 */
	public static void logEvent(String eventName, Map<String, String> parameters) {
		events.add(new SimpleEntry<String, Map<String, String>>(eventName, parameters));
	}
}
