/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks: the action names of a handler
 * in one locale (nothing here reads them). Only the members ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

public final class ActionNameMap {

	public ActionNameMap(String[] actions, String[] actionNames, String locale) {}
}
