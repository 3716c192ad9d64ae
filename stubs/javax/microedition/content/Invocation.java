/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks: one request to open a URL.
 * Only the members ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

public final class Invocation {

	private final String url;

	/**
	 * Package-private here; JSR-211's Invocation(String) is public.
	 */
	Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
