/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks: a registered handler, to which
 * the invocation that the person starting the host names is handed. Only the members
 * ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

import java.util.Vector;

public final class ContentHandlerServer {

	private final String classname;
	private final String[] suffixes;

	private final Vector requests = new Vector();
	private RequestListener listener;

	ContentHandlerServer(String classname, String[] suffixes) {
		this.classname = classname;
		this.suffixes = suffixes;
	}

	/** Tells whether this handler takes the URL, by its suffix (case ignored) */
	private boolean handles(String url) {
		for (int i = 0; suffixes != null && i < suffixes.length; i++) {
			if (url.toLowerCase().endsWith(suffixes[i].toLowerCase())) return true;
		}
		return false;
	}

	/** Tells the listener of the queued requests, in its own thread as the platform would */
	private synchronized void notifyListener() {
		if (listener == null || requests.isEmpty()) return;
		final RequestListener target = listener;
		new Thread() {
			public void run() {
				target.invocationRequestNotify(ContentHandlerServer.this);
			}
		}.start();
	}

	/** Sets the listener; the URL named by "chapi.invoke.url", if this handler takes it, is handed over once */
	public synchronized void setListener(RequestListener listener) {
		this.listener = listener;
		String url = System.getProperty("chapi.invoke.url");
		if (url != null && listener != null) {
			if (handles(url)) {
				System.getProperties().remove("chapi.invoke.url");
				requests.addElement(new Invocation(url));
			} else {
				System.out.println("Content handler: " + classname + " does not take " + url);
			}
		}
		notifyListener();
	}

	/** The next queued request, null when there is none (ImageMorpher never asks to wait) */
	public synchronized Invocation getRequest(boolean wait) {
		if (requests.isEmpty()) return null;
		Invocation invocation = (Invocation) requests.elementAt(0);
		requests.removeElementAt(0);
		return invocation;
	}

	public boolean finish(Invocation invocation, int status) {
		System.out.println("Content handler: " + invocation.getURL() + " finished with status " + status);
		return false;
	}
}
