/*
 * Stand-in for the phone's MIDI device: a Player whose MIDIControl prints every event it gets
 * and keeps it in EVENTS ("type data1 data2", in hex). Not part of the MIDlet jar.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.MIDIControl;

public final class MidiDevicePlayer implements Player, MIDIControl {

	/** Every MIDI event sent to any device, oldest first */
	public static final Vector EVENTS = new Vector();

	private int state = UNREALIZED;

	public void realize() { if (state == UNREALIZED) state = REALIZED; }
	public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
	public void start() { prefetch(); state = STARTED; }
	public void stop() { if (state == STARTED) state = PREFETCHED; }
	public void deallocate() { if (state != CLOSED && state != UNREALIZED) state = REALIZED; }
	public void close() { state = CLOSED; }
	public long setMediaTime(long now) { return 0; }
	public long getMediaTime() { return TIME_UNKNOWN; }
	public int getState() { return state; }
	public long getDuration() { return TIME_UNKNOWN; }
	public String getContentType() { return "audio/midi"; }
	public void setLoopCount(int count) {}
	public void addPlayerListener(PlayerListener playerListener) {}
	public void removePlayerListener(PlayerListener playerListener) {}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String controlType) {
		if (controlType.equals("javax.microedition.media.control.MIDIControl")) return this;
		return null;
	}

	public void shortMidiEvent(int type, int data1, int data2) {
		if (state == CLOSED || state == UNREALIZED) throw new IllegalStateException("MIDI device not realized");
		String event = Integer.toHexString(type) + " " + Integer.toHexString(data1) + " " + Integer.toHexString(data2);
		EVENTS.addElement(event);
		System.out.println("MIDI device: " + event);
	}
}
