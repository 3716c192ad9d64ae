/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks. It keeps the registrations of
 * this run and plays the other application: the URL named by the system property
 * "chapi.invoke.url" (e.g. -Dchapi.invoke.url=file:///c:/photo.jpg) is handed once to the handler
 * registered for its suffix when that handler sets its listener.
 * Only the members ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

import java.util.Hashtable;

public final class Registry {

	/** The handlers registered in this run, by class name */
	private static final Hashtable servers = new Hashtable();

	private Registry() {}

	public static Registry getRegistry(String classname) {
		return new Registry();
	}

	public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
		ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
		if (server == null) throw new ContentHandlerException("No content handler registered for " + classname);
		return server;
	}

	public ContentHandlerServer register(String classname, String[] types, String[] suffixes,
			String[] actions, ActionNameMap[] actionnames, String id, String[] accessAllowed)
			throws SecurityException, IllegalArgumentException, ClassNotFoundException, ContentHandlerException {
		ContentHandlerServer server = new ContentHandlerServer(classname, suffixes);
		servers.put(classname, server);
		return server;
	}
}
