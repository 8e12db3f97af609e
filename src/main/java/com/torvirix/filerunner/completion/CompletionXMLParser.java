/*
 * Reads code templates from XML files into CompletionTemplate objects. One DocumentBuilderFactory
 * and one DocumentBuilder are set up in the constructor, and the builder is reused by each
 * parseXML call. Parsing looks for every "templates" element, takes its direct "template"
 * children, and reads their "keyword", "description" and "text" child elements.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.completion.domain.CompletionTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompletionXMLParser {

	private final DocumentBuilderFactory dbFactory;
	private final DocumentBuilder dBuilder;
	
	public CompletionXMLParser() {
		dbFactory = DocumentBuilderFactory.newInstance();
		dBuilder = buildMeADocument(dbFactory);
	}
	
	/**
	 * If the factory rejects a feature, the remaining features are skipped and the builder is
	 * still created. If no builder can be created, null is returned.
	 */
	private static DocumentBuilder buildMeADocument(DocumentBuilderFactory factory) {
		// Keep external entities and DTDs from being resolved
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {

		}
		DocumentBuilder db = null; 
		try {
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {

		}
		return db;
	}

	public List<CompletionTemplate> parseXML(File file) throws SAXException, IOException {

		List<CompletionTemplate> templates = new ArrayList<>();
		Document doc = dBuilder.parse(file);
		// Merges adjacent text nodes so getTextContent reads each element's text as one string.
		doc.getDocumentElement().normalize();

		// Matches "templates" elements at any depth, not only the root.
		NodeList nodeList = doc.getElementsByTagName("templates");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			NodeList children = node.getChildNodes();
			for (int k = 0; k < children.getLength(); k++) {
				Node templateNode = children.item(k);
				if (templateNode.getNodeName().equals("template")) {
					// A template missing a child element keeps an empty string for that field. A
					// repeated child overwrites the earlier one.
					String keyword = "";
					String description = "";
					String text = "";
					NodeList templateChildren = templateNode.getChildNodes();
					for (int j = 0; j < templateChildren.getLength(); j++) {
						Node childNode = templateChildren.item(j);
						String nodeName = childNode.getNodeName();
						switch (nodeName) {
							case "keyword":
								keyword = childNode.getTextContent();
								break;
							case "description":
								description = childNode.getTextContent();
								break;
							case "text":
								// Drops one line break right after the opening tag and one at the
								// very end, while inner line breaks stay. Example: "<text>\nSELECT
								// 1\n</text>" gives "SELECT 1".
								text = childNode.getTextContent().replaceFirst("^\\R", "").replaceFirst("\\R$", "");
								break;
						} 
					}
					templates.add(new CompletionTemplate(keyword, description, text));
				}
			}
		}
		return templates;
	}

}
