import javax.microedition.lcdui.Canvas;

/**
 * Canvas with notification of xml parsing finish. 
 */

public abstract class ParseAwareCanvas extends Canvas {
	
	protected ParseAwareCanvas() {
		// Every instance registers itself with XmlParser, so onParsed runs after each successful
		// parse.
		XmlParser.addListener(this);
	}
	
	
	/**
	 * Callback method to notify when the parsing has finished. You need to
	 * override this method to do anything useful. There is no need to call
	 * this method from within your application.
	 */
	void onParsed() {
		// do nothing
	}
}
