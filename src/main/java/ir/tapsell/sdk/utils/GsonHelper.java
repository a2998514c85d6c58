package ir.tapsell.sdk.utils;

import com.google.gson.Gson;

/**
 * The one Gson that the network package serializes events with, created once and kept.
 */
public class GsonHelper {
	/**
	 * Gson keeps no state between calls, so one instance serves every request.
	 */
	private static final Gson customGson = new Gson();

	public static Gson getCustomGson() {
		return customGson;
	}
}
