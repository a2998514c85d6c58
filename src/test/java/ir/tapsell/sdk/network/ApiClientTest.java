/*
 * Sends each kind of request through ApiClient to EchoServer, which answers with what it received.
 * The tests then check the query or form encoding, the JSON of two events, error statuses, and
 * what happens with no network and with a closed port. Every callback is written into calls, so
 * each test can check both the ApiResponse returned and the callbacks made.
 */
package ir.tapsell.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each callback adds one entry, in call order: "status text", "failure status" or
	 * "unavailable".
	 */
	private final List<String> calls = new ArrayList<>();
	private final ResponseCallback callback = new ResponseCallback() {
		@Override
		public void onResponse(int status, String text) {
			calls.add(status + " " + text);
		}

		@Override
		public void onFailure(Integer status, Throwable error) {
			calls.add("failure " + status);
		}

		@Override
		public void onNetworkUnavailable() {
			calls.add("unavailable");
		}
	};
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = EchoServer.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Every request here goes through the same callback; only URL, parameters, body and method
	 * vary.
	 */
	private ApiResponse send(String path, Map<String, String> params, Object body, ApiClient.HttpMethod method) {
		return ApiClient.getInstance().request(context, EchoServer.url(server, path), params, body, method, callback, true, null);
	}

	/**
	 * Posts the event as JSON and drops the echoed "POST /events" line, leaving the body that was
	 * sent.
	 */
	private JsonObject sentJson(Object event) {
		ApiResponse response = send("/events", null, event, ApiClient.HttpMethod.POST_JSON);
		assertTrue(response.text.startsWith("POST /events\n"));
		return JsonParser.parseString(response.text.substring("POST /events\n".length())).getAsJsonObject();
	}

	@Test
	public void getSendsTheQueryAndReturnsStatusAndText() {
		// LinkedHashMap keeps insertion order, so the query string's order is fixed; "x y" is
		// form-encoded as "x+y".
		Map<String, String> params = new LinkedHashMap<>();
		params.put("a", "x y");
		params.put("b", "2");
		ApiResponse response = send("/echo", params, null, ApiClient.HttpMethod.GET);
		assertEquals(Integer.valueOf(200), response.status);
		// The echo is the method, the path with its query, a newline, and an empty body.
		assertEquals("GET /echo?a=x+y&b=2\n", response.text);
		// The callback gets the same status and text as the returned response.
		assertEquals(Arrays.asList("200 GET /echo?a=x+y&b=2\n"), calls);
	}

	@Test
	public void postUrlEncodedSendsAFormBody() {
		Map<String, String> params = new LinkedHashMap<>();
		// The "&" inside a value is encoded as %26, so it cannot split the form fields.
		params.put("name", "a&b");
		params.put("n", "1");
		assertEquals("POST /form\nname=a%26b&n=1\n", send("/form", params, null, ApiClient.HttpMethod.POST_URLENCODED).text);
	}

	@Test
	public void postJsonSendsEventsAsJson() {
		// The event's type key is filled as "custom", and the name passed last comes out as
		// "customName".
		JsonObject custom = sentJson(new CustomEvent(context, 1700000000L, null, null, "level_up"));
		assertEquals("custom", custom.get("type").getAsString());
		assertEquals(1700000000L, custom.get("time").getAsLong());
		assertEquals("level_up", custom.get("customName").getAsString());

		JsonObject stop = sentJson(new SessionStopEvent(context, 5L, 60L, Arrays.asList("menu", "game"), 30L));
		assertEquals("session_stop", stop.get("type").getAsString());
		assertEquals(60L, stop.get("length").getAsLong());
		assertEquals(30L, stop.get("interval").getAsLong());
		assertEquals("game", stop.getAsJsonArray("screenFlows").get(1).getAsString());
		// The key is absent from the JSON, not written as null.
		assertNull(stop.get("defaultDuration"));
	}

	@Test
	public void errorStatusGivesTheErrorText() {
		// A 404 still carries the status and the body text in the response.
		ApiResponse response = send("/missing", null, null, ApiClient.HttpMethod.GET);
		assertEquals(Integer.valueOf(404), response.status);
		assertEquals("GET /missing\n", response.text);
	}

	@Test
	public void noNetworkIsReportedWithoutSending() {
		// With no active network the request is never sent; only onNetworkUnavailable is called
		// and the response holds no status and no error.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ApiResponse response = send("/echo", null, "{}", ApiClient.HttpMethod.POST_JSON);
		assertEquals(Arrays.asList("unavailable"), calls);
		assertNull(response.status);
		assertNull(response.error);
	}

	@Test
	public void closedPortGivesAFailure() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ApiResponse response = ApiClient.getInstance().request(context, "http://127.0.0.1:" + port + "/", null, null, ApiClient.HttpMethod.GET, callback, true, null);
		// No response code was read, so onFailure gets a null status, and the response holds the
		// error.
		assertEquals(Arrays.asList("failure null"), calls);
		assertNotNull(response.error);
	}
}
