/*
 * Parses an input stream as XML with a SAX parser and a handler of class x, then calls onParsed on
 * each ParseAwareCanvas registered through addListener. The handler and listener list are static,
 * so every call shares them, and the handler is created only once. The static int fields hold
 * values, two of them readable through getters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/** Parse loaded data as xml file.  */

public final class XmlParser {
	
	/** SAXParser handler */
	private static x handler;

	/** Listeners to call when parsing is finished */
	private static Vector listeners = new Vector();
	static int backgroundColor = 11402239;
	static int textColor = 0;
	static int titleBarColor = 982271;
	static int titleTextColor = 212028;
	static int highlightColor = 912109;
	static int keySix = 493192;
	static int keySeven = 982271;


	private XmlParser() {}
	

	static void addListener(ParseAwareCanvas listener) {
		listeners.addElement(listener);
	}


	
	public static boolean parse(InputStream stream) {
		boolean xmlNotSupported = false;
		
		// create xml parser
		if (handler == null) {
			try {
				// Loading this class first lets parse return false when the XML API is absent; the
				// handler stays null then, so the next call tries again.
				Class.forName("javax.xml.parsers.SAXParser");
				handler = (x) Class.forName("x").newInstance();
			} catch (Exception cnfe) {
				xmlNotSupported = true;
			}
		}
		// XML parsing is not available
		if (xmlNotSupported) return false;

		// parse loaded content
		try {
			// Any parser setup, SAX or I/O failure returns false, so listeners are notified only
			// after a successful parse.
			SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
		} catch(ParserConfigurationException pce) {
			pce.printStackTrace();
			return false;
		} catch(SAXException saxe) {
			saxe.printStackTrace();
			return false;
		} catch(IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		Enumeration listenersEnum = listeners.elements();
		while (listenersEnum.hasMoreElements()) {
			ParseAwareCanvas l = (ParseAwareCanvas) listenersEnum.nextElement();
			l.onParsed();
		}
		
		return true; // parsed
	}

	public static int getTextColor() {
		return textColor;
	}

	public static int getHighlightColor() {
		return highlightColor;
	}
}
