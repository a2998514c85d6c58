/*
 * Event built from the type text session_stop and a time that adds screenFlows, length and
 * interval as JSON keys. defaultDuration is transient, which Gson's default settings leave out of
 * JSON.
 */
package ir.tapsell.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class SessionStopEvent extends BaseEvent {
    @SerializedName("screenFlows")
    private List<String> screenFlows = null;

    @SerializedName("length")
    private Long length;

    @SerializedName("interval")
    private Long interval;

    private transient long defaultDuration = 1000;

    SessionStopEvent(Context context, long _time, long _length, List<String> _screenFlows, long _interval) {
        super(context, "session_stop", _time);
        length = _length;
        screenFlows = _screenFlows;
        interval = _interval;
    }
}
