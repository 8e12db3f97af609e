package com.torvirix.filerunner.view.results;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Indents an XML cell value. XML columns often hold fragments with several top-level elements
 * (FOR XML without ROOT), which are formatted too. Text that doesn't parse is returned as it is.
 */
public class XmlFormatter {

    private static final String WRAPPER = "fragment";

    private final String xml;

    public XmlFormatter(String xml) {
        this.xml = xml;
    }

    public String format() {
        if (xml == null || xml.isBlank()) {
            return xml;
        }
        try {
            return write(parse(xml), false);
        } catch (Exception e) {
            // not a single document, try it as a fragment
        }
        try {
            return write(parse("<" + WRAPPER + ">" + xml + "</" + WRAPPER + ">"), true);
        } catch (Exception e) {
            return xml;
        }
    }

    private static Document parse(String text) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Parse errors are only thrown, not printed.
        builder.setErrorHandler(new DefaultHandler());
        // External entities and DTDs are read as empty text.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.parse(new InputSource(new StringReader(text)));
        removeWhitespaceText(document.getDocumentElement());
        return document;
    }

    /**
     * The indentation is the transformer's; whitespace already between the elements would be
     * kept beside it.
     */
    private static void removeWhitespaceText(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespaceText(child);
            }
        }
    }

    private static String write(Document document, boolean fragment) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        if (!fragment) {
            return transform(transformer, document);
        }
        StringBuilder out = new StringBuilder();
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            out.append(i > 0 ? System.lineSeparator() : "").append(transform(transformer, children.item(i)));
        }
        return out.toString();
    }

    private static String transform(Transformer transformer, Node node) throws Exception {
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString().trim();
    }
}
