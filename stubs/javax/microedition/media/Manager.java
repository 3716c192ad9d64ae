/*
 * Stand-in for MMAPI's Manager: a MIDI device for "device://midi", which MicroEmulator 2.0.4's Manager answers
 * with null. Must come before microemulator.jar on the host's classpath. Only the member ImageMorpher calls.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	/** Locator of the MIDI device */
	public static final String MIDI_DEVICE_LOCATOR = "device://midi";

	private Manager() {}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (MIDI_DEVICE_LOCATOR.equals(locator)) return new MidiDevicePlayer();
		throw new MediaException("Unsupported locator: " + locator);
	}
}
