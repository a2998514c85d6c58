package ir.tapsell.sdk.network;

/**
 * What a request gave: a status and its text, or the error that ended it. A response made while
 * no network was available holds none of them.
 */
class ApiResponse {
	/**
	 * Integer, so that null can mean that no status was read.
	 */
	final Integer status;
	final String text;
	final Throwable error;

	private ApiResponse(Integer _status, String _text, Throwable _error) {
		status = _status;
		text = _text;
		error = _error;
	}

	static ApiResponse fromResponse(int status, String text) {
		return new ApiResponse(status, text, null);
	}

	static ApiResponse fromError(Throwable error) {
		return new ApiResponse(null, null, error);
	}

	/**
	 * All three are null; callers can tell this case only by status and error both being null.
	 */
	static ApiResponse networkUnavailable() {
		return new ApiResponse(null, null, null);
	}
}
