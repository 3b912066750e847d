/*
 * XmlPullParser helpers for reading an element's text and finding an attribute by name.
 */
package com.mivorio.dev27966.app206587;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParserHelper {
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText normally leaves the parser on END_TAG; nextTag is called only if it is
        // elsewhere.
        String rawText = parser.nextText();
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return rawText;
    }

    public static String getAttributeValue(XmlPullParser parser, String attrName) {
        // Names match case-insensitively and the first match wins; an empty name or no match
        // returns an empty string.
        if (!"".equals(attrName)) {
            for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
                if (attrName.equalsIgnoreCase(parser.getAttributeName(i))) {
                    return parser.getAttributeValue(i);
                }
            }
        }
        return "";
    }
}
