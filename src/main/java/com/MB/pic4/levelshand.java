/*
 * SAX handler that turns level elements into Level objects, filling ribbon, answer and question
 * from child element text and adding each finished level to the list that getLevels returns.
 */
package com.MB.pic4;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class levelshand extends DefaultHandler {

    ArrayList<Level> levels = new ArrayList<Level>();
    Level level;
    boolean currentElement = false;
    /**
     * Text gathered since the last end tag; whitespace before a child's start tag is included,
     * which the trim calls remove.
     */
    String currentValue = "";

    public ArrayList<Level> getLevels() {
        return levels;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentElement = true;

        if (qName.equals("level")) {
            level = new Level();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // End tag names match case-insensitively, unlike the case-sensitive start check for level.
        currentElement = false;

        if (qName.equalsIgnoreCase("ribbon"))
            level.setRibbon(currentValue.trim());

        else if (qName.equalsIgnoreCase("answer"))
            level.setAnswer(currentValue.trim());
        else if (qName.equalsIgnoreCase("question"))
            level.setQuestion(currentValue.trim());
        else if (qName.equalsIgnoreCase("level"))
            levels.add(level);
        // Cleared after every end tag so text never carries into the next element.
        currentValue = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }

    }
}
