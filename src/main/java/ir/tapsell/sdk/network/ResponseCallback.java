package ir.tapsell.sdk.network;

/**
 * Told how a request of ApiClient ended; the library's caller hands it in.
 */
interface ResponseCallback {
	/**
	 * status is a plain int here; only onFailure may lack one.
	 */
	void onResponse(int status, String text);

	/**
	 * status is null when no response code was read.
	 */
	void onFailure(Integer status, Throwable error);

	void onNetworkUnavailable();
}
