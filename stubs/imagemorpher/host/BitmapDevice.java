/*
 * Stand-in for the phone's image decoder: MicroEmulator 2.0.4's J2SE device decodes images with AWT's Toolkit,
 * which reads PNG, GIF and JPEG but not the BMP and WBMP that the phones ImageMorpher was written for open with
 * Image.createImage. This device is MicroEmulator's J2SE device whose display hands what the Toolkit can't read
 * to the JDK's ImageIO (which reads BMP and WBMP). Started with the host option --device imagemorpher.host.BitmapDevice.
 * Not part of the MIDlet jar.
 */
package imagemorpher.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class BitmapDevice extends J2SEDevice {

	private DeviceDisplay display;

	public DeviceDisplay getDeviceDisplay() {
		if (display == null) display = new BitmapDisplay();
		return display;
	}

	private static final class BitmapDisplay extends J2SEDeviceDisplay {

		BitmapDisplay() {
			super(getEmulatorContext());
		}

		public Image createImage(InputStream is) throws IOException {
			if (is == null) throw new IOException();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole stream is buffered because it may be read twice, first by the Toolkit and
			// then by ImageIO.
			for (int n; (n = is.read(buffer)) != -1;) data.write(buffer, 0, n);
			try {
				return super.createImage(new ByteArrayInputStream(data.toByteArray()));
			} catch (IOException e) {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(data.toByteArray()));
				if (image == null) throw e;
				int width = image.getWidth();
				int height = image.getHeight();
				return createRGBImage(image.getRGB(0, 0, width, height, null, 0, width), width, height, true);
			}
		}
	}
}
