/*
 * Parses a server error document with DOM and keeps the text of its first Error_Code and
 * Error_Text elements.
 */
package com.zaltefen.cyberscript.models;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * An error answered by the server in place of a lookup response
 */
public class ResponseError {
    public String ErrorCode;
    public String ErrorText;

    public static ResponseError FromXml(String xml) {
        ResponseError err = new ResponseError();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            err.ErrorCode = textOf(doc, "Error_Code");
            err.ErrorText = textOf(doc, "Error_Text");
        } catch (Exception e) {
            // Malformed input is only logged, so the caller always gets an object back, with null
            // fields when parsing failed.
            e.printStackTrace();
        }
        return err;
    }

    private static String textOf(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        // A missing tag gives null; when a tag appears several times, only the first in document
        // order counts.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
