/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks: the action names of a handler
 * in one locale. Only the members ImageMorpher calls. Not part of the MIDlet jar.
 */
package javax.microedition.content;

public final class ActionNameMap {

	private final String[] actions;
	private final String[] actionNames;
	private final String locale;

	public ActionNameMap(String[] actions, String[] actionNames, String locale) {
		if (actions.length != actionNames.length || actions.length == 0)
			throw new IllegalArgumentException("actions and names differ in length");
		this.actions = actions;
		this.actionNames = actionNames;
		this.locale = locale;
	}

	public String getActionName(String action) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].equals(action)) return actionNames[i];
		}
		return null;
	}

	public String getLocale() {
		return locale;
	}
}
