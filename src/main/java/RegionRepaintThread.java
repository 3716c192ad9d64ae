/** Repaint dirty region of the screen */

final class RegionRepaintThread extends Thread {
	
	/* Reference back to the reader canvas */
	private final ReaderCanvas canvas;
	
	/** The screen width */
	private int width;
	/** The screen height */
	private int height;
	

	/**
	 * Create a new region repainter.
	 * 
	 * @param canvas reference back to the reader canvas
	 * @param width screen width
	 * @param height screen height
	 */
	public RegionRepaintThread(ReaderCanvas canvas,
							   int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
	}


	public final void run() {
		// serviceRepaints makes the first full paint finish before region repaints start.
		canvas.repaint();
		canvas.serviceRepaints();
		
		while (ReaderCanvas.isRunning(canvas)) {
			try {
				// examine current mode 
				switch (ReaderCanvas.repaintMode(canvas)) {
					case 1: {
						// subtract topmost pixels, wich may be partial visible yet
						int regionTop = ReaderCanvas.regionTop(canvas);
						// E.g. regionTop 40 repaints from y 38 down to the bottom of the screen.
						regionTop -= 2;
	
						// repaint the rest
						canvas.repaint(0, regionTop,
								RegionRepaintThread.this.width,
								RegionRepaintThread.this.height - regionTop);
						break;
					}
					case 2: {
						// get dirty region
						int top = ReaderCanvas.regionTop(canvas);
						// One pixel wider than the reported region width, from the region top down
						// to the bottom.
						int width = ReaderCanvas.regionWidth(canvas) + 1;
						
						// repaint region
						canvas.repaint(0, top, width,
								RegionRepaintThread.this.height - ReaderCanvas.regionTop(canvas));
						break;
					}
				}
	
				// Polls the mode every 10 ms while the reader is running.
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// the whole screen need to be repaint when the user
		// returns to the normal mode again
		canvas.repaint();
	}
}
