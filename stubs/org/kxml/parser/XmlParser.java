/*
 * Stand-in for kXML 1's parser, which no registry serves: the members VokabelStore calls, handing
 * the parsing on to kXML 2.
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    private final KXmlParser parser = new KXmlParser();

    public XmlParser(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public ParseEvent read() throws IOException {
        try {
            switch (parser.next()) {
            case XmlPullParser.START_TAG:
                return new ParseEvent(64, parser.getName(), null);
            case XmlPullParser.END_TAG:
                return new ParseEvent(16, parser.getName(), null);
            case XmlPullParser.END_DOCUMENT:
                return new ParseEvent(8, null, null);
            default:
                return new ParseEvent(128, null, parser.getText());
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }
}
