/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks. Not part of the MIDlet jar.
 */
package javax.microedition.content;

public interface RequestListener {

	public void invocationRequestNotify(ContentHandlerServer handler);
}
