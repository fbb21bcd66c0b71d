/*
 * Reads a gesture XML resource into GestureConfig.GestureEntry objects and appends them to a list
 * the caller passes in. inflate opens the parser, hands it to parseGestures, and closes the parser
 * in a finally block. parseGestures requires the root start tag to be gesture_config, then turns
 * each item tag's styled attributes into an entry until the closing gesture_config tag. XML and
 * I/O errors are printed and swallowed, so the entries added so far remain. Structural errors
 * throw RuntimeException to the caller.
 */
package com.mx.garralia.web.gesture;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GestureInflater {
    private Context context;

    public GestureInflater(Context context) {
        this.context = context;
    }

    public void inflate(int resource, List<GestureConfig.GestureEntry> entries) {
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getLayout(resource);
            // The attribute set follows the parser's current position, so obtainStyledAttributes
            // must run while the parser is on an item start tag.
            AttributeSet attrs = Xml.asAttributeSet(parser);
            parseGestures(parser, attrs, entries);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null)
                parser.close();
        }
    }
    private void parseGestures(XmlResourceParser parser, AttributeSet attrs,
            List<GestureConfig.GestureEntry> entries) throws IOException,
            XmlPullParserException {
        // After any start tag other than item, everything is skipped until the first end tag with
        // that same name.
        boolean isX = false;
        String endNSName = null;
        int event = parser.getEventType();
        // Skips the prolog to the first start tag; a root with any other name throws.
        while (true) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("gesture_config")) {
                    // Advances past the root so the main loop begins on its first child.
                    event = parser.next();
                    break;
                }
                throw new RuntimeException("Expecting gesture_config, got "
                        + name);
            }
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT)
                throw new RuntimeException("Unexpected end of document");
        }
        boolean done = false;
        while (!done) {
            switch (event) {
            case XmlPullParser.START_TAG:
                if (!isX) {
                    String name = parser.getName();
                    if (name.equals("item")) {
                        TypedArray typedArray = context
                                .obtainStyledAttributes(attrs,
                                        R.styleable.GestureInflater);
                        GestureConfig.GestureEntry gesture = new GestureConfig.GestureEntry();
                        // Index 0 is read as a resource id, which is -1 when absent. Title, name
                        // and strokes are strings that are null when absent.
                        gesture.id = typedArray.getResourceId(0, -1);
                        gesture.title = typedArray.getString(1);
                        gesture.name = typedArray.getString(2);
                        String temp = typedArray.getString(3);
                        typedArray.recycle();
                        // A missing strokes value becomes "" instead of null; a present value is
                        // trimmed, so " R-U " becomes "R-U".
                        if (temp == null) {
                            gesture.strokes = "";
                        } else {
                            gesture.strokes = temp.trim();
                        }
                        LogUtils.verbose(
                                "GestureInflater",
                                "gesture id:" + gesture.id + "; name="
                                        + gesture.name + "; title="
                                        + gesture.title + "; strokes:"
                                        + gesture.strokes);
                        entries.add(gesture);
                    } else {
                        isX = true;
                        endNSName = name;
                    }
                }
                break;
            // The end of an item needs no work, and the end of gesture_config stops the loop. Any
            // other end tag is ignored.
            case XmlPullParser.END_TAG:
                String name = parser.getName();
                if (isX && name.equals(endNSName)) {
                    isX = false;
                    endNSName = null;
                    break;
                } else if (name.equals("item")) {
                    break;
                } else if (name.equals("gesture_config")) {
                    done = true;
                    break;
                }
                break;
            // Reaching the end of the document before the closing gesture_config tag is treated as
            // malformed input.
            case XmlPullParser.END_DOCUMENT:
                throw new RuntimeException("Unexpected end of document");
            default:
                break;
            }
            event = parser.next();
        }
    }
}
