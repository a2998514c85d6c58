/*
 * Event whose JSON carries a customName key beside the fields BaseEvent builds from the type text
 * custom, the time, headers and attributes.
 */
package ir.tapsell.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

class CustomEvent extends BaseEvent {
	@SerializedName("customName")
	private String customName;

	CustomEvent(Context context, long time, Map<String, String> headers, Map<String, Object> attributes, String _customName) {
		super(context, "custom", time, headers, attributes);
		customName = _customName;
	}
}
