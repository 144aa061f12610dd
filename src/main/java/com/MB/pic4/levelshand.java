package com.MB.pic4;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class levelshand extends DefaultHandler {

    ArrayList<Level> cartList = new ArrayList<Level>();
    Level productInfo;
    boolean currentElement = false;
    String currentValue = "";

    public ArrayList<Level> getCartList() {
        return cartList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentElement = true;

        if (qName.equals("level")) {
            productInfo = new Level();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        currentElement = false;

        if (qName.equalsIgnoreCase("ribbon"))
            productInfo.setRibbon(currentValue.trim());

        else if (qName.equalsIgnoreCase("answer"))
            productInfo.setAnswer(currentValue.trim());
        else if (qName.equalsIgnoreCase("question"))
            productInfo.setQuestion(currentValue.trim());
        else if (qName.equalsIgnoreCase("level"))
            cartList.add(productInfo);
        currentValue = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }

    }
}
