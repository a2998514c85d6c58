/*
 * Carries the fields shared by each event that ApiClient posts as JSON, each named by its
 * SerializedName key; the constructors only copy their arguments into the fields.
 */
package ir.tapsell.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Fields that every event sends: its type, time, headers and attributes.
 */
class BaseEvent {
	@SerializedName("type")
	private String type;

	@SerializedName("time")
	private long time;

	@SerializedName("headers")
	private Map<String, String> headers;

	@SerializedName("attributes")
	private Map<String, Object> attributes;

	BaseEvent(Context context, String _type, long _time, Map<String, String> _headers, Map<String, Object> _attributes) {
		type = _type;
		time = _time;
		headers = _headers;
		attributes = _attributes;
	}

	/**
	 * Leaves headers and attributes null, so a default Gson, such as GsonHelper's, writes neither
	 * key.
	 */
	BaseEvent(Context context, String _type, long _time) {
		this(context, _type, _time, null, null);
	}
}
