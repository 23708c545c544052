/*
 * SAX handler that turns a KML document into Point objects. Each Placemark start puts a fresh
 * Point in the collector. Text inside name and coordinates elements is buffered, and that
 * element's end writes the text into the current Point. The Placemark's end then appends the Point
 * to the collector's list. Elements are matched by localName, which SAX leaves empty unless the
 * parser is namespace-aware.
 */
package com.zenrotro.kml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 点 处理器
 */

public class PointHandler extends DefaultHandler {

    private boolean inPlacemark = false;
    private boolean inName = false;
    private boolean inCoordinates = false;
    /**
     * Because of this flag, a second parse with the same handler fails in startDocument.
     */
    private boolean documentStarted = false;
    private PointCollector collector;
    private StringBuilder buffer;

    public PointHandler(PointCollector collector) {
        this.collector = collector;
        this.buffer = new StringBuilder();
    }

    @Override
    public void startDocument() throws SAXException {
        if (this.documentStarted) {
            throw new SAXException("double start documents");
        }
        this.documentStarted = true;
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // The buffer is cleared at every element start, so when a name or coordinates element ends
        // it holds only the text received since the latest opening tag.
        this.buffer.setLength(0);
        int localNameInt;
        switch (localName) {
            case "Placemark":
                localNameInt = 0;
                break;
            case "name":
                localNameInt = 1;
                break;
            case "coordinates":
                localNameInt = 2;
                break;
            default:
                localNameInt = -1;
        }
        switch (localNameInt) {
            case 0:
                this.inPlacemark = true;
                // Each Placemark gets a fresh Point. A name or coordinates outside a Placemark,
                // such as a Folder's or Document's name, is not written into any Point.
                this.collector.setCurrentPlacemark(new Point());
                break;
            case 1:
                this.inName = true;
                break;
            case 2:
                this.inCoordinates = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        switch (localName) {
            case "Placemark":
                this.inPlacemark = false;
                this.collector.addCurrentPlacemark();
                break;
            case "name":
                // inName is cleared whether or not the text was stored, so text after this element
                // is not buffered.
                if (this.inPlacemark) this.collector.getCurrentPlacemark().setName(this.buffer.toString());
                this.inName = false;
                break;
            case "coordinates":
                if (this.inPlacemark) this.collector.getCurrentPlacemark().setCoordinates(this.buffer.toString());
                this.inCoordinates = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        if (this.inName) {
            // A name or coordinates element seen before any Placemark gets a placeholder Point so
            // that current is not null. The next Placemark start replaces it before any Placemark
            // end can add it to the list.
            if (this.collector.getCurrentPlacemark() == null) {
                this.collector.setCurrentPlacemark(new Point());
            }
            this.buffer.append(new String(ch, start, length));
        } else if (this.inCoordinates) {
            if (this.collector.getCurrentPlacemark() == null) {
                this.collector.setCurrentPlacemark(new Point());
            }
            this.buffer.append(new String(ch, start, length));
        }
    }
}
