package com.mx.garralia.update.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wraps a pull parser over a UTF-8 stream and hands it to the handler at the root element.
 */
public class XmlParser {
	public static final String TAG = "XmlParser";
	private static XmlParser instance = null;

	private XmlHandler handler = null;

	public XmlParser() {
	    handler = null;
    }

	public XmlParser(XmlHandler handler) {
		this.handler = handler;
    }

	/**
	 * Parser method for passing an input stream to parse.
	 * @param is An XML input stream
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parse(InputStream is) throws IOException,
	XmlPullParserException {
		final XmlPullParser xmlPullParser = Xml.newPullParser();
		// The encoding is fixed to UTF-8 rather than read from the XML declaration.
		xmlPullParser.setInput(is, "utf-8");
		dispatchToHandler(xmlPullParser);
    }

	/**
	 * Parse the document up to the start of the outermost xml document
	 * element<br/>
	 * and assign the xmlPullParser to the appropriate handler.
	 * @param xmlPullParser
	 *            The XmlPullParser
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void dispatchToHandler(XmlPullParser xmlPullParser)
	throws IOException, XmlPullParserException {
		// Skips prolog events such as the declaration and comments.
		int event = xmlPullParser.getEventType();

		// parse down to the root xml document element start tag
		while (((event != XmlPullParser.START_TAG) &&
			  (event != XmlPullParser.END_DOCUMENT))) {
			event = xmlPullParser.next();
		}

		// Without a handler, the stream is read only up to the root tag.
		if (handler != null) {
			handler.handleXml(xmlPullParser);
		}
	}
}
