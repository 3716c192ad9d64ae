/** Draw dots after "Loading" */

final class LoadingDotsThread extends Thread {
	
	/** Repaint stops if set to false */
	volatile boolean running;

	/* Reference back to MessageCanvas */
	private final MessageCanvas screen;
	

	/**
	 * Create a new repainter for loading dots.
	 * 
	 * @param screen loading canvas
	 */
	public LoadingDotsThread(MessageCanvas screen) {
		this.screen = screen;
		
		// clear out old value and prepare buffer for content
		screen.suffix = new StringBuffer(3);
		
		running = true;
		setPriority(Thread.MAX_PRIORITY);
		// The thread starts from the constructor, so suffix is set before the first run.
		start();
	}


	public final void run() {
		// running is volatile so a false set by another thread is seen; the loop ends within one
		// 500 ms sleep.
		while (running) {
			try {
				screen.repaint();
				// update loading suffix
				if (screen.suffix.length() == 3) {
					screen.suffix.delete(0, 3);
				} else {
					screen.suffix.append('.');
				}
				
				sleep(500);
			} catch (InterruptedException ie) {
				System.out.println("Repainter thread was interrupted");
			}
		}
	}
}
