/*
 * Stand-in for kXML 1's parse event, which no registry serves: the members VokabelStore calls.
 * Types as kXML 1 numbers them: 64 start tag, 128 text, 16 end tag, 8 end of document.
 */
package org.kxml.parser;

public class ParseEvent {

    private final int type;
    private final String name;
    private final String text;

    ParseEvent(int type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
