import javax.microedition.lcdui.Canvas;

/**
 * Canvas whose dirty region is repainted by a RegionRepaintThread: it tells
 * the thread whether it is running, its repaint mode (1: everything below
 * regionTop, 2: the region regionWidth wide below regionTop) and the region.
 */
public abstract class ReaderCanvas extends Canvas {

	/** Repainting stops if set to false */
	volatile boolean running;

	/** Current repaint mode, 0 when nothing needs to be repainted */
	volatile int repaintMode;

	/** Top of the dirty region */
	volatile int regionTop;

	/** Width of the dirty region */
	volatile int regionWidth;

	static boolean isRunning(ReaderCanvas canvas) {
		return canvas.running;
	}

	static int repaintMode(ReaderCanvas canvas) {
		return canvas.repaintMode;
	}

	static int regionTop(ReaderCanvas canvas) {
		return canvas.regionTop;
	}

	static int regionWidth(ReaderCanvas canvas) {
		return canvas.regionWidth;
	}
}
