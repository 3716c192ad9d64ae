/*
 * Stand-in for JSR-211 (Content Handler API), which MicroEmulator 2.0.4 lacks. Not part of the MIDlet jar.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

	/**
	 * Takes no error code, unlike JSR-211, whose constructor also takes one.
	 */
	public ContentHandlerException(String reason) {
		super(reason);
	}
}
