/*
 * Sends two requests in sequence to one EchoServer: a POST whose body is a CustomEvent as JSON,
 * then a GET with one query parameter. Each request reports through the printing callback before
 * its ApiResponse is printed, so every result shows up twice.
 */
package ir.tapsell.sdk.network;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Sends a CustomEvent as JSON and a GET with parameters to a local server that answers with what
 * it received, and prints the callbacks and the responses.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample {
	@Test
	public void send() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HttpServer server = EchoServer.start();
		ResponseCallback printer = new ResponseCallback() {
			@Override
			public void onResponse(int status, String text) {
				System.out.println("onResponse " + status + ": " + text);
			}

			@Override
			public void onFailure(Integer status, Throwable error) {
				System.out.println("onFailure " + status + ": " + error);
			}

			@Override
			public void onNetworkUnavailable() {
				System.out.println("onNetworkUnavailable");
			}
		};
		// The CustomEvent is the body and is serialized to JSON; its time here is the current time
		// in milliseconds.
		ApiResponse posted = ApiClient.getInstance().request(context, EchoServer.url(server, "/events"), null,
				new CustomEvent(context, System.currentTimeMillis(), null, null, "level_up"), ApiClient.HttpMethod.POST_JSON, printer, true, null);
		System.out.println("ApiResponse " + posted.status + ": " + posted.text);
		// The single parameter is added as a query, so the echo reads "GET /score?player=1".
		ApiResponse got = ApiClient.getInstance().request(context, EchoServer.url(server, "/score"),
				Collections.singletonMap("player", "1"), null, ApiClient.HttpMethod.GET, printer, true, null);
		System.out.println("ApiResponse " + got.status + ": " + got.text);
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}
}
