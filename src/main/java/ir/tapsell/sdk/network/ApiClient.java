/*
 * Sends HTTP GET, form-encoded POST and JSON POST requests on a shared ten-thread pool, and
 * reports each outcome both through an optional ResponseCallback and as an ApiResponse. request
 * picks one of the three senders by HttpMethod. Each sender first checks connectivity, then
 * submits a task that opens the connection, sets headers and timeouts, writes any body, reads the
 * response or error stream as text, and closes everything. The caller either blocks on the task's
 * Future or gets null back at once and relies on the callback. getInstance builds the single
 * client once, opens up the StrictMode thread policy and may install a default TLS socket factory.
 */
package ir.tapsell.sdk.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

@SuppressWarnings("RawUseOfParameterizedType")
class ApiClient {
	/**
	 * Pool of ten threads created in the constructor; the send methods recreate it if it is null.
	 * At most ten requests run at once, and later ones wait in its queue.
	 */
	private ExecutorService executor;

	private static ApiClient instance;
	/**
	 * Single permit guarding creation of instance, so two threads that both pass the first null
	 * check cannot both construct a client.
	 */
	private final static Semaphore instanceLock = new Semaphore(1);

	ApiClient() {
		executor = Executors.newFixedThreadPool(10);
	}

	// Installs a default TLS socket factory that keeps the platform's certificate and host checks
	@SuppressLint("TrulyRandom")
	static void initDefaultTlsContext() {
		// Any failure is swallowed, leaving the earlier default socket factory in place.
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ignored) {

		}
	}

	public static void configureSsl(String endpointUrl) {
		// Only an https URL triggers the TLS setup; any other scheme leaves the default socket
		// factory untouched.
		if (URLUtil.isHttpsUrl(endpointUrl)) {
			initDefaultTlsContext();
		}
	}

	public static ApiClient getInstance() {
		// The outer check skips the semaphore once the client exists. The inner check, made after
		// acquiring, stops a thread that waited for the permit from building a second client.
		if (instance == null) {
			try {
				instanceLock.acquire();
			} catch (Throwable ignored) {

			}
			if (instance == null) {
				instance = new ApiClient();
				// StrictMode and TLS setup run only here, once, on whichever thread first creates
				// the client.
				instance.configureStrictMode();
				configureSsl("http://api.collector.example");
			}
			instanceLock.release();
		}
		return instance;
	}

	private void configureStrictMode() {
		// On API 9 and above the thread policy is opened to permit everything; the reflective
		// branch is taken only below that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// StrictMode thread policies apply to the calling thread only, so this affects the
			// thread running getInstance and not the pool threads.
			allowAllThreadPolicy();
		} else {
			try {
				// StrictMode thread policy with detectAll().penaltyLog(), set through reflection
				Class strictModeClass = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
				Class threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
				Class threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());
				Method setThreadPolicyMethod = strictModeClass.getMethod("setThreadPolicy", threadPolicyClass);
				Method detectAllMethod = threadPolicyBuilderClass.getMethod("detectAll");
				Method penaltyLogMethod = threadPolicyBuilderClass.getMethod("penaltyLog");
				Method buildMethod = threadPolicyBuilderClass.getMethod("build");
				Constructor threadPolicyBuilderConstructor = threadPolicyBuilderClass.getConstructor();
				Object threadPolicyBuilderInstance = threadPolicyBuilderConstructor.newInstance();
				Object detectAllBuilder = detectAllMethod.invoke(threadPolicyBuilderInstance);
				Object penaltyLogBuilder = penaltyLogMethod.invoke(detectAllBuilder);
				Object threadPolicyInstance = buildMethod.invoke(penaltyLogBuilder);
				// setThreadPolicy is static, so the receiver passed to invoke is not used.
				setThreadPolicyMethod.invoke(strictModeClass, threadPolicyInstance);

			} catch (Exception ignored) {

			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void allowAllThreadPolicy() {
		StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().permitAll();
		StrictMode.setThreadPolicy(builder.build());
	}

	/**
	 * Dispatches on httpMethod. GET and POST_URLENCODED use urlParams and ignore body; POST_JSON
	 * sends body and ignores urlParams. The result is null for a null httpMethod, and also when
	 * waitForResponse is false and the network check passed.
	 */
	ApiResponse request(final Context context, final String endpoint, final Map<String, String> urlParams, final Object body, final HttpMethod httpMethod, final ResponseCallback responseCallback, final boolean waitForResponse, final Map<String, String> httpHeaders) {
		ApiResponse apiResponse = null;
		if (httpMethod == HttpMethod.GET) {
			apiResponse = get(context, endpoint, urlParams, httpHeaders, responseCallback, waitForResponse);
		} else if (httpMethod == HttpMethod.POST_URLENCODED) {
			apiResponse = postUrlEncoded(context, endpoint, urlParams, httpHeaders, responseCallback, waitForResponse);
		} else if (httpMethod == HttpMethod.POST_JSON) {
			apiResponse = postJson(context, endpoint, body, httpHeaders, responseCallback, waitForResponse);
		}
		return apiResponse;
	}

	/**
	 * Swallows any throwable, so cleanup inside a catch block cannot raise a second exception.
	 */
	private void disconnectQuietly(final HttpURLConnection connection) {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Throwable ignored) {

			}
		}
	}

	private ApiResponse postJson(final Context context, final String endpoint, final Object body, final Map<String, String> httpHeaders, final ResponseCallback responseCallback, boolean waitForResponse) {
		try {
			// When offline, the callback gets onNetworkUnavailable and nothing is submitted. If
			// the check itself throws, the exception is dropped and the request goes ahead.
			if (!isNetworkAvailable(context)) {
				if (responseCallback != null) {
					responseCallback.onNetworkUnavailable();
				}
				return ApiResponse.networkUnavailable();
			}
		} catch (Throwable ignored) {
		}

		if (executor == null) {
			executor = Executors.newFixedThreadPool(10);
		}

		Future<ApiResponse> apiResponseFuture = executor.submit(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws IOException {
				URL url;
				HttpURLConnection conn = null;
				Integer httpResponseCode = null;
				String bodyText;
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;
				InputStreamReader inputStreamReader = null;
				OutputStream os = null;
				Gson gson = GsonHelper.getCustomGson();
				// A String body is sent as is, so JSON text that is already serialized is not
				// quoted again. Any other object goes through the custom Gson, and a null body
				// becomes the text null.
				if (body instanceof String) {
					bodyText = (String) body;
				} else {
					bodyText = gson.toJson(body);
				}
				try {
					url = new URL(endpoint);
					// Sets a process-wide system property, so keep-alive is turned off for every
					// later URL connection in the app, not only this one. The connection: close
					// header below asks the same of the server for this request.
					System.setProperty("http.keepAlive", "false");
					if (URLUtil.isHttpsUrl(endpoint)) {
						conn = (HttpsURLConnection) url.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
				} catch (IOException ex) {
					// A malformed endpoint or a failed openConnection reaches the callback with a
					// null response code.
					return failure(responseCallback, null, ex);
				}
				conn.setRequestProperty("connection", "close");

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setRequestProperty("User-Agent", "Android-Agent");
				conn.setRequestProperty("Accept", "application/json");
				// Caller headers are applied last, so they replace defaults of the same name, such
				// as Accept or User-Agent.
				if (httpHeaders != null) {
					for (String key : httpHeaders.keySet()) {
						conn.setRequestProperty(key, httpHeaders.get(key));
					}
				}

				// 30000 ms gives a 30 second connect limit; the read limit of 1200000 ms is 20
				// minutes.
				int timeOutMillis = 30000;
				conn.setConnectTimeout(timeOutMillis);
				int readTimeOutMillis = 1200000;
				conn.setReadTimeout(readTimeOutMillis);

				// A failed write is ignored here. The code still asks for a response code, and any
				// error raised from then on goes to failure below.
				try {
					conn.setDoOutput(true);
					os = conn.getOutputStream();
					os.write(bodyText.getBytes());
					os.flush();
				} catch (Throwable ignored) {

				} finally {
					closeQuietly(os);
				}

				try {
					try {
						httpResponseCode = conn.getResponseCode();
					} catch (IOException e) {
						// Retry once more if failed
						httpResponseCode = conn.getResponseCode();
					}
					// A status of 400 and above reads getErrorStream, which can be null when there
					// is no error body; the text then stays empty. Below 400, a failing
					// getInputStream jumps to the catch.
					if (httpResponseCode >= 400) {
						inputStream = conn.getErrorStream();
					} else {
						inputStream = conn.getInputStream();
					}
					StringBuilder stringBuilder = new StringBuilder();
					if (inputStream != null) {
						inputStreamReader = new InputStreamReader(inputStream);
						bufferedReader = new BufferedReader(inputStreamReader);

						// Every line gets a trailing newline, so a body of ok comes back as ok
						// plus one newline, and CRLF endings become plain newlines.
						String linea = bufferedReader.readLine();
						while (linea != null) {
							stringBuilder.append(linea).append('\n');
							linea = bufferedReader.readLine();
						}
					}

					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					// Nulling the references makes the catch below skip a second close if
					// onResponse or fromResponse throws. In that case the callback also gets
					// onFailure after onResponse.
					conn = null;
					inputStream = null;
					bufferedReader = null;
					inputStreamReader = null;
					String responseText = stringBuilder.toString();
					if (responseCallback != null) {
						responseCallback.onResponse(httpResponseCode, responseText);
					}
					return ApiResponse.fromResponse(httpResponseCode, responseText);
				} catch (Throwable ex) {
					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					return failure(responseCallback, httpResponseCode, ex);
				}
			}
		});
		ApiResponse apiResponseTmp = null;
		// When not waiting, the task keeps running in the pool and null is returned at once, so
		// only the callback learns the outcome.
		if (waitForResponse) {
			try {
				apiResponseTmp = apiResponseFuture.get();
			} catch (Throwable ex) {
				// An IOException thrown out of call, such as one from setRequestMethod, or an
				// interruption of the waiting thread ends up here. It becomes an error response
				// without the callback being told.
				apiResponseTmp = ApiResponse.fromError(ex);
			}
		}
		return apiResponseTmp;
	}

	/**
	 * Follows the same flow as postJson, but the body is the form-encoded urlParams and its byte
	 * length is declared up front.
	 */
	private ApiResponse postUrlEncoded(final Context context, final String endpoint, final Map<String, String> urlParams, final Map<String, String> httpHeaders, final ResponseCallback responseCallback, boolean waitForResponse) {
		try {
			if (!isNetworkAvailable(context)) {
				if (responseCallback != null) {
					responseCallback.onNetworkUnavailable();
				}
				return ApiResponse.networkUnavailable();
			}
		} catch (Throwable ignored) {
		}

		if (executor == null) {
			executor = Executors.newFixedThreadPool(10);
		}

		Future<ApiResponse> apiResponseFuture = executor.submit(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws IOException {
				String bodyText = "";
				// Each key and value is URL-encoded as UTF-8, and pairs are joined with & in the
				// map's iteration order; a null value is concatenated as the text null. Example: a
				// mapped to x y and b mapped to null gives a=x+y&b=null. A null map sends an empty
				// body.
				if (urlParams != null) {
					Iterator<Map.Entry<String, String>> it = urlParams.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						bodyText += URLEncoder.encode(pairs.getKey(), "UTF-8") + "=" + (pairs.getValue() == null ? pairs.getValue() : URLEncoder.encode(pairs.getValue(), "UTF-8"));
						if (it.hasNext()) {
							bodyText += "&";
						}
					}
				}
				URL url;
				HttpURLConnection conn = null;
				Integer httpResponseCode = null;
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;
				InputStreamReader inputStreamReader = null;
				PrintWriter wr = null;
				OutputStream os = null;
				try {
					url = new URL(endpoint);
					System.setProperty("http.keepAlive", "false");
					if (URLUtil.isHttpsUrl(endpoint)) {
						conn = (HttpsURLConnection) url.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
				} catch (IOException ex) {
					return failure(responseCallback, null, ex);
				}
				conn.setRequestMethod("POST");
				conn.setRequestProperty("connection", "close");
				conn.setRequestProperty("User-Agent", "Android-Agent");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if (httpHeaders != null) {
					for (String key : httpHeaders.keySet()) {
						conn.setRequestProperty(key, httpHeaders.get(key));
					}
				}
				// Declares the exact byte count as Content-Length, which must happen before the
				// output stream is opened; the writer then has to write exactly that many bytes.
				// Example: a=x+y is 5 bytes.
				conn.setFixedLengthStreamingMode(bodyText.getBytes().length);

				int timeOutMillis = 30000;
				conn.setConnectTimeout(timeOutMillis);
				int readTimeOutMillis = 1200000;
				conn.setReadTimeout(readTimeOutMillis);

				try {
					conn.setDoOutput(true);
					os = conn.getOutputStream();
					wr = new PrintWriter(os);
					wr.write(bodyText);
					wr.flush();
				} catch (Throwable ignored) {

				} finally {
					closeQuietly(os);
					closeQuietly(wr);
				}

				try {
					try {
						httpResponseCode = conn.getResponseCode();
					} catch (IOException e) {
						// Retry once more if failed
						httpResponseCode = conn.getResponseCode();
					}
					// Stream choice, reading, cleanup and callback order match postJson.
					if (httpResponseCode >= 400) {
						inputStream = conn.getErrorStream();
					} else {
						inputStream = conn.getInputStream();
					}
					StringBuilder stringBuilder = new StringBuilder();
					if (inputStream != null) {
						inputStreamReader = new InputStreamReader(inputStream);
						bufferedReader = new BufferedReader(inputStreamReader);

						String linea = bufferedReader.readLine();
						while (linea != null) {
							stringBuilder.append(linea).append('\n');
							linea = bufferedReader.readLine();
						}
					}

					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					conn = null;
					inputStream = null;
					bufferedReader = null;
					inputStreamReader = null;

					String responseText = stringBuilder.toString();
					if (responseCallback != null) {
						responseCallback.onResponse(httpResponseCode, responseText);
					}
					return ApiResponse.fromResponse(httpResponseCode, responseText);
				} catch (Throwable ex) {
					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					return failure(responseCallback, httpResponseCode, ex);
				}
			}
		});
		ApiResponse apiResponseTmp = null;
		if (waitForResponse) {
			try {
				apiResponseTmp = apiResponseFuture.get();
			} catch (Throwable ex) {
				apiResponseTmp = ApiResponse.fromError(ex);
			}
		}
		return apiResponseTmp;
	}

	/**
	 * Returns true when context is null or no ConnectivityManager comes back, so a missing service
	 * never blocks a request. Otherwise it is true only for an active network that is connected.
	 */
	public boolean isNetworkAvailable(Context context) {
		// Using the ConnectivityManager to check for Network Connection
		// availability.
		boolean isNetworkAvailable = true;
		ConnectivityManager connectivityManager = null;
		if (context != null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return isNetworkAvailable;
	}

	/**
	 * Tells the callback, if any, that the request failed, and gives the error response.
	 */
	private ApiResponse failure(ResponseCallback responseCallback, Integer httpResponseCode, Throwable ex) {
		if (responseCallback != null) {
			responseCallback.onFailure(httpResponseCode, ex);
		}
		return ApiResponse.fromError(ex);
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Builds the query string from urlParams and sends a GET with no body; connectivity check,
	 * reading and Future handling match postJson.
	 */
	private ApiResponse get(final Context context, final String endpoint, final Map<String, String> urlParams, final Map<String, String> httpHeaders, final ResponseCallback responseCallback, final boolean waitForResponse) {
		try {
			if (!isNetworkAvailable(context)) {
				if (responseCallback != null) {
					responseCallback.onNetworkUnavailable();
				}
				return ApiResponse.networkUnavailable();
			}
		} catch (Throwable ignored) {
		}

		if (executor == null) {
			executor = Executors.newFixedThreadPool(10);
		}

		Future<ApiResponse> apiResponseFuture = executor.submit(new Callable<ApiResponse>() {
			@Override
			public ApiResponse call() throws IOException {
				String fullEndpoint = endpoint;
				// Any non-null map appends ?, even an empty one, which leaves a trailing ?.
				// Example: an endpoint ending in /p with q mapped to a b becomes /p?q=a+b.
				if (urlParams != null) {
					fullEndpoint += "?";
					Iterator<Map.Entry<String, String>> it = urlParams.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						fullEndpoint += URLEncoder.encode(pairs.getKey(), "UTF-8") + "=" + (pairs.getValue() == null ? pairs.getValue() : URLEncoder.encode(pairs.getValue(), "UTF-8"));
						if (it.hasNext()) {
							fullEndpoint += "&";
						}
					}
				}
				URL url;
				HttpURLConnection conn = null;
				Integer httpResponseCode = null;
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;
				InputStreamReader inputStreamReader = null;
				try {
					url = new URL(fullEndpoint);
					System.setProperty("http.keepAlive", "false");
					if (URLUtil.isHttpsUrl(fullEndpoint)) {
						conn = (HttpsURLConnection) url.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
				} catch (IOException ex) {
					return failure(responseCallback, null, ex);
				}

				conn.setRequestMethod("GET");
				// Unlike the POST paths, GET sets no User-Agent or Accept default, so only caller
				// headers add them.
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setRequestProperty("connection", "close");
				if (httpHeaders != null) {
					for (String key : httpHeaders.keySet()) {
						conn.setRequestProperty(key, httpHeaders.get(key));
					}
				}

				int timeOutMillis = 30000;
				conn.setConnectTimeout(timeOutMillis);
				int readTimeOutMillis = 1200000;
				conn.setReadTimeout(readTimeOutMillis);

				// No body is written, so getResponseCode below is what opens the connection.
				conn.setDoOutput(false);

				try {
					try {
						httpResponseCode = conn.getResponseCode();
					} catch (IOException e) {
						// Retry once more if failed
						httpResponseCode = conn.getResponseCode();
					}
					if (httpResponseCode >= 400) {
						inputStream = conn.getErrorStream();
					} else {
						inputStream = conn.getInputStream();
					}
					StringBuilder stringBuilder = new StringBuilder();
					if (inputStream != null) {
						inputStreamReader = new InputStreamReader(inputStream);
						bufferedReader = new BufferedReader(inputStreamReader);

						String linea = bufferedReader.readLine();
						while (linea != null) {
							stringBuilder.append(linea).append('\n');
							linea = bufferedReader.readLine();
						}
					}

					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					conn = null;
					inputStream = null;
					bufferedReader = null;
					inputStreamReader = null;

					String responseText = stringBuilder.toString();
					if (responseCallback != null) {
						responseCallback.onResponse(httpResponseCode, responseText);
					}
					return ApiResponse.fromResponse(httpResponseCode, responseText);
				} catch (Throwable ex) {
					closeQuietly(inputStream);
					closeQuietly(inputStreamReader);
					closeQuietly(bufferedReader);
					disconnectQuietly(conn);
					return failure(responseCallback, httpResponseCode, ex);
				}
			}
		});
		ApiResponse apiResponseTmp = null;
		if (waitForResponse) {
			try {
				apiResponseTmp = apiResponseFuture.get();
			} catch (Throwable ex) {
				apiResponseTmp = ApiResponse.fromError(ex);
			}

		}
		return apiResponseTmp;
	}

	/**
	 * Each constant carries a text that toString returns and equalsValue compares. For the two
	 * POST constants that text is a content type, not an HTTP verb.
	 */
	public enum HttpMethod {
		GET("GET"),
		POST_URLENCODED("application/x-www-form-urlencoded"),
		POST_JSON("application/json");

		private final String httpMethod;

		HttpMethod(final String text) {
			this.httpMethod = text;
		}

		/**
		 * Exact, case-sensitive match, and null gives false. Example: POST_JSON matches
		 * application/json, while GET does not match get.
		 */
		public boolean equalsValue(final String otherMethod) {
			return otherMethod != null && otherMethod.equals(httpMethod);
		}

		@Override
		public String toString() {
			return httpMethod;
		}
	}
}
