/*
 * Parses an XML string into a tree of Node objects with XStream over JDOM2. It maps the root
 * element to Node and converts every element through NodeConverter. Each element keeps its name
 * and attributes. A child with no children of its own also keeps its text, and children are added
 * to the parent in document order. Conversion works one way only: turning a Node back into XML
 * throws.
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

public class XmlParser {
    public Node parse(String xml, String mainRoot) {
        XStream xs = new XStream(new JDom2Driver());
        xs.registerConverter(new NodeConverter());
        xs.allowTypesByWildcard(new String[]{"com.torvirix.filerunner.**", "com.siggemannen.**"});
        // The alias maps an element named mainRoot to Node, so callers must pass the actual root
        // element name, such as "progress".
        xs.alias(mainRoot, Node.class);
        Node n = (Node) xs.fromXML(xml);

        return n;
    }


    public class NodeConverter implements Converter {
        @Override
        public boolean canConvert(Class type) {
            return Node.class.isAssignableFrom(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Marshalling not supported");
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Node node = new Node();
            xmlToNode(reader, node);
            return node;
        }

        /**
         * Fills the given node from the reader's current element, then walks its children. Every
         * moveDown is followed by moveUp, so the reader is back on the parent before the next
         * child is read. Leaf children are filled inline; others recurse with a new node.
         */
        private Node xmlToNode(HierarchicalStreamReader reader, Node map) {
            List<Node> list = new ArrayList<>();
            map.setName(reader.getNodeName());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                map.addAttribute(new Attribute(reader.getAttributeName(i), reader.getAttribute(reader.getAttributeName(i))));
            }

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                Node n = new Node(reader.getNodeName());
                // A child with no children of its own is treated as a leaf: its text is stored as
                // the value along with its attributes.
                if (!reader.hasMoreChildren()) {
                    n.setValue(reader.getValue());
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        n.addAttribute(new Attribute(reader.getAttributeName(i), reader.getAttribute(reader.getAttributeName(i))));
                    }
                    list.add(n);
                } else {
                    list.add(xmlToNode(reader, n));
                }
                reader.moveUp();
            }
            // All children are added in one call after the loop, in the order they appeared.
            map.addNodes(list);
            return map;
        }

    }

}
