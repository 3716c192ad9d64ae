import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the style file /res/uiconfig.xml, loaded by name from
 * XmlParser. Each element <code>&lt;color name="keyOne" value="ADFBFF"/&gt;</code>
 * sets one of XmlParser's colors to an RGB value.
 */
public final class x extends DefaultHandler {

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Elements other than color, and unknown color names, are ignored.
		if (!qName.equals("color")) return;

		String name = attributes.getValue("name");
		// The value is hexadecimal without a prefix: "ADFBFF" gives 0xADFBFF. A missing value
		// attribute throws NumberFormatException, and a missing name throws NullPointerException.
		int value = Integer.parseInt(attributes.getValue("value"), 16);

		if (name.equals("keyOne")) XmlParser.backgroundColor = value;
		else if (name.equals("keyTwo")) XmlParser.textColor = value;
		else if (name.equals("keyThree")) XmlParser.titleBarColor = value;
		else if (name.equals("keyFour")) XmlParser.titleTextColor = value;
		else if (name.equals("keyFive")) XmlParser.highlightColor = value;
		else if (name.equals("keySix")) XmlParser.keySix = value;
		else if (name.equals("keySeven")) XmlParser.keySeven = value;
	}
}
