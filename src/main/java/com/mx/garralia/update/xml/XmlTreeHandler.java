package com.mx.garralia.update.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser handler that passes each event to a subclass and can build DOM trees.
 */
public abstract class XmlTreeHandler implements XmlHandler {
	private static final String INDENT = "  ";

	protected XmlTreeHandler() {
	}

	/**
	 * Passes every event after the current start tag to handleEvent, until the parser rises above
	 * the starting depth or the document ends. Parse and I/O errors are printed and end the walk
	 * without reaching the caller, except those of parseDocument, which throws
	 * IllegalStateException.
	 */
	@Override
	public void handleXml(XmlPullParser xmlPullParser) {
		int eventType;
		final int depth = xmlPullParser.getDepth();
		try {
			eventType = xmlPullParser.next();
			// The end tag that closes the starting element still has the starting depth, so it is
			// passed to handleEvent as well.
			while (!(xmlPullParser.getDepth() < depth) &&
			    (eventType != XmlPullParser.END_DOCUMENT)) {
				handleEvent(xmlPullParser, eventType);
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the children and text of the element the parser is on to element, recursing for
	 * nested tags, and returns after reading its own end tag. Each child is appended only after
	 * its subtree is complete.
	 */
	@SuppressWarnings("static-method")
	protected final static void parseElement(XmlPullParser xmlPullParser, Document document, Element element) {
		Element _element = null;
		final int depth = xmlPullParser.getDepth();
		int eventType;
		try {
			while (true) {
				eventType = xmlPullParser.next();
				// Stops on the end tag at this call's own depth. Deeper end tags were already
				// consumed by the recursive calls.
				if (!(eventType != XmlPullParser.END_TAG ||
					xmlPullParser.getDepth() > depth) ||
					eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				final String tag = xmlPullParser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					_element = document.createElement(tag);
					for (int i = 0; i<xmlPullParser.getAttributeCount(); ++i) {
						final String attr = xmlPullParser.getAttributeName(i);
						_element.setAttribute(attr, xmlPullParser.getAttributeValue(i));
					}
					parseElement(xmlPullParser, document, _element);
					element.appendChild(_element);
				} else if (eventType == XmlPullParser.TEXT) {
					element.appendChild(document.createTextNode(xmlPullParser.getText()));
				}
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Expects the parser on the root start tag. The root's attributes are not copied, unlike those
	 * of nested elements.
	 */
	public static Document parseDocument(XmlPullParser xmlPullParser) {
		Document document = createDocument();
		Element element = document.createElement(xmlPullParser.getName());
		document.appendChild(element);
		parseElement(xmlPullParser, document, element);
		return document;
	}

	/**
	 * Returns null if no DocumentBuilder can be configured.
	 */
	private static Document createDocument() {
		Document document = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Handles a single parser event.
	 * Each handler subclass has to implement this one.
	 * @param xmlPullParser The parser positioned at the event
	 * @param eventType The type of the current event
	 */
	public abstract void handleEvent(XmlPullParser xmlPullParser, int eventType);
}
