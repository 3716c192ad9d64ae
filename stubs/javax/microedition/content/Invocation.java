/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks: one request to open a URL.
 * Only the members ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

public final class Invocation {

	public static final int ACTIVE = 2;
	public static final int OK = 5;
	public static final int INITIATED = 8;

	private final String url;
	private final String action;
	private int status = ACTIVE;

	Invocation(String url, String action) {
		this.url = url;
		this.action = action;
	}

	public String getURL() {
		return url;
	}

	public String getAction() {
		return action;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}
}
