/*
 * Reads a menu XML resource and adds each item element to an MxContextMenu. inflate opens the
 * resource parser, passes it to parseMenu and closes it in every case. XML and IO errors are only
 * printed, so items added before an error stay in the menu. parseMenu first moves to the root menu
 * tag. It then walks the events, reading a title, id and icon from each item through the MxMenu
 * styleable and skipping any other element together with its content.
 */
package com.mx.garralia.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.mx.garralia.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MxMenuInflater {
	private static final String XML_MENU = "menu";	
	private static final String XML_ITEM = "item";
	
	private Context context;
	public MxMenuInflater(Context context)
	{
		this.context = context;
	}
	
	public void inflate(int menuRes, MxContextMenu menu)
	{
		XmlResourceParser parser = null;
		try
		{		
			// getLayout returns an XmlResourceParser over the compiled XML resource, so menu
			// resources are read with the same parser as layouts.
			parser = context.getResources().getLayout(menuRes);
			AttributeSet attrs = Xml.asAttributeSet(parser);
			parseMenu(parser, attrs, menu);
		}
		catch (XmlPullParserException e)
		{
			// Errors are printed and not rethrown, so the caller cannot tell a failed inflate from
			// a successful one.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (parser != null)
				parser.close();
		}
	}
	
	private void parseMenu(XmlResourceParser parser, AttributeSet attrs, MxContextMenu menu)
            throws IOException, XmlPullParserException
    {
        // Get the menu tag.
        int eventType = parser.getEventType();
        String tagName;

        // This loop skips to the inner tag.
        do {
            // The first start tag must be the menu tag. Any other root throws a RuntimeException,
            // which inflate does not catch.
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals(XML_MENU)) {
                    // Go to next tag.
                    eventType = parser.next();
                    break;
                }

                throw new RuntimeException("Expecting gesture_config, got "
                        + tagName);
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Tags other than items are skipped together with their content.
        boolean lookingForEndOfUnknown = false;
        String unknownTagName = null;
        boolean reachedEndOfMenu = false;
        while (!reachedEndOfMenu) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // While an unknown element is being skipped, nested start tags, items
                    // included, are ignored.
                    if (lookingForEndOfUnknown) {
                        break;
                    }
                    tagName = parser.getName();
                    if (tagName.equals(XML_ITEM)) {
                    	// Indices follow the attribute order of the MxMenu styleable: 0 is read as
                    	// the id (with -1 when absent), 1 as the title, and 2 as the icon.
                    	TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.MxMenu);
                        String title = typed.getString(1);
                        int id = typed.getResourceId(0, -1);
                        
                        Drawable icon = typed.getDrawable(2);
						
                        menu.addItem(title, icon, id);
                        
                        // The TypedArray goes back to the system pool here and must not be read
                        // after this.
                        typed.recycle();  
                    } else {
                        lookingForEndOfUnknown = true;
                        unknownTagName = tagName;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // The closing tag of the skipped element ends skipping, and later items are
                    // read again.
                    if (lookingForEndOfUnknown && tagName.equals(unknownTagName)) {
                        lookingForEndOfUnknown = false;
                        unknownTagName = null;
                    } else if (tagName.equals(XML_ITEM)) {
                    } else if (tagName.equals(XML_MENU)) {
                        // The closing menu tag ends the loop, and nothing after it is parsed.
                        reachedEndOfMenu = true;
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    // Reaching the end of the document before the closing menu tag is treated as
                    // malformed input.
                    throw new RuntimeException("Unexpected end of document");
            }

            // Every iteration ends here, including after the breaks in the switch, so each event
            // is consumed exactly once.
            eventType = parser.next();
        }
    }
	
}
