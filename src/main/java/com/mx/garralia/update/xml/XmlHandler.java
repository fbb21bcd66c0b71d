package com.mx.garralia.update.xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Receives a pull parser already advanced to the document's root start tag.
 */
public interface XmlHandler {
	public static final String TAG = "XmlHandler";

	/**
	 * Called with the parser positioned at the start tag of the root element.
	 */
	public void handleXml(XmlPullParser xmlPullParser);
}
