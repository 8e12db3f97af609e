/*
 * Turns query plan XML into a tree of Node objects using XStream over a JDOM2 driver. parse
 * registers NodeConverter and maps the ShowPlanXML root element to Node, so XStream hands the root
 * to the converter. The converter then walks the reader itself: it copies each element's name and
 * attributes, and it recurses into child elements that have children of their own. Leaf elements
 * also get their text value. Writing Nodes back to XML is not supported.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.JDom2Driver;

import java.util.ArrayList;
import java.util.List;

public class QueryPlanParser {

    public Node parse(String xml) {
        XStream xs = new XStream(new JDom2Driver());
        xs.registerConverter(new NodeConverter());
        // XStream rejects types that are not on its allow list; these wildcards allow classes
        // under both package trees.
        xs.allowTypesByWildcard(new String[] { "com.torvirix.filerunner.**", "com.siggemannen.**" });
        xs.alias("ShowPlanXML", Node.class);
        Node n = (Node) xs.fromXML(xml);
        return n;
    }

    public class NodeConverter implements Converter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
            return Node.class.isAssignableFrom(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            // Our converter supports only unmarshalling
            throw new UnsupportedOperationException("Marshalling not supported");
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // A new node represents the current XML element
            Node node = new Node();
            xmlToNode(reader, node);
            return node;
        }

        /**
         * Fills the given node from the reader's current element and returns it. The reader must
         * be positioned on that element and ends there, because each moveDown in the loop is
         * paired with a moveUp.
         */
        @SuppressWarnings("unchecked")
        private Node xmlToNode(HierarchicalStreamReader reader, Node map) {
            List<Node> list = new ArrayList<>();
            map.setName(reader.getNodeName());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                map.addAttribute(new Attribute(reader.getAttributeName(i), reader.getAttribute(reader.getAttributeName(i))));
            }
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                Node n = new Node(reader.getNodeName());
                // If current child element has any child elements ...
                if (reader.hasMoreChildren()) {
                    // ... then call this method recursively and process them all
                    list.add(xmlToNode(reader, n));
                }
                // Current element has no more child elements
                else {
                    // Leaf attributes are copied here because the recursive branch reads a child's
                    // attributes inside its own call.
                    n.setValue(reader.getValue());
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        n.addAttribute(new Attribute(reader.getAttributeName(i), reader.getAttribute(reader.getAttributeName(i))));
                    }
                    list.add(n);
                }
                reader.moveUp();
            }
            // The children are attached together after the loop, in document order.
            map.addNodes(list);
            return map;
        }
    }

}
