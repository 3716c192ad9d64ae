/*
 * Stand-in for the MMAPI MIDI device control (JSR-135), which MicroEmulator 2.0.4 lacks.
 * Only the member ImageMorpher calls. Lives in the host's classpath, not in the MIDlet jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

	/** Sends one short MIDI event (status byte, two data bytes) to the device */
	public void shortMidiEvent(int type, int data1, int data2);
}
