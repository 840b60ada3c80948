package org.lansavel.menu;

/**
 * The result of one HTTPEngine request: the status code, the response body as the message and
 * debug information about what happened.
 */
public class ResponseBean {
	private String code;
	private String message;
	private String debugInfo;

	public ResponseBean(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}

	@Override
	public String toString() {
		return "code=" + code + "; message=" + message + "; debugInfo=" + debugInfo;
	}
}
