/*
 * Writes the first result table as an indented XML document: a root element holding a rows
 * element, one row element per table row and one child per column named after its header, with the
 * display value as text. When only the selection is exported, a snapshot of the selected cells is
 * read instead of the whole table. The DOM is built fully in memory and serialized only at the
 * end, so a cancel leaves the output stream unwritten.
 */
package com.torvirix.filerunner.export.xml;

import com.torvirix.filerunner.export.IExporter;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLExporter implements IExporter<Object> {

    @Override
    public boolean export(List<IResultSetTable> rstd, boolean selectionOnly, OutputStream outStream, Object preferences, ICompletionProgress progress) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element results = doc.createElement("root");
        doc.appendChild(results);
        Element rows = doc.createElement("rows");
        results.appendChild(rows);
        IResultSetTable rs;
        // Only index 0 of the list is read; an empty list throws IndexOutOfBoundsException here.
        if (selectionOnly) {
            rs = rstd.get(0).getSelectedSnapshot();
        } else {
            rs = rstd.get(0);
        }

        for (int i = 0; i < rs.getRowCount(); i++) {
            // Cancellation is checked once per row, before that row is added; on cancel the
            // progress gets 100 with a Cancelled status and false is returned.
            if (progress.isCancelled()) {
                progress.status(100, "Cancelled");
                return false;
            }
            Element row = doc.createElement("row");
            rows.appendChild(row);
            for (int ii = 0; ii < rs.getColumnCount(); ii++) {
                String columnName = rs.getColumnName(ii);
                String value = rs.getValueForDisplay(i, ii);
                // Column names become element names. Names that DOM rejects as not valid XML,
                // such as names with spaces, are rewritten into a valid element name.
                Element node3;
                try {
                    node3 = doc.createElement(columnName);
                } catch (DOMException e) {
                    node3 = doc.createElement(toXmlName(columnName));
                }
                // A null value leaves the element without text, so it serializes the same as an
                // empty string.
                if (value != null) {
                    node3.appendChild(doc.createTextNode(value));
                }
                row.appendChild(node3);
            }
        }
        DOMSource domSource = new DOMSource(doc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty("method", "xml");
        transformer.setOutputProperty("encoding", "UTF8");
        // The indent-amount key is a serializer extension property; together with indent yes, each
        // nesting level is indented by two spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty("indent", "yes");
        StreamResult sr = new StreamResult(outStream);
        transformer.transform(domSource, sr);
        return true;
    }

    /**
     * Keeps ASCII letters and digits plus underscore, hyphen and dot, turning every other
     * character into an underscore, then prefixes an underscore when the result is empty or does
     * not start with a letter or underscore. Example: "1st value" becomes "1st_value", then
     * "_1st_value".
     */
    private static String toXmlName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            sb.append((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

}
