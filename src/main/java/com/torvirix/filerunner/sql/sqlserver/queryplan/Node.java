package com.torvirix.filerunner.sql.sqlserver.queryplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * XMLNode representation.
 */
public class Node implements Serializable {

	/**
	 * Live list: callers that mutate the returned list change this node directly.
	 */
	private final List<Attribute> attributes = new ArrayList<Attribute>();
	private final List<Node> nodes = new ArrayList<Node>();
	/**
	 * Filled only by copyWithAttributes and kept apart from nodes; getNode and getNodes never look
	 * here.
	 */
	private final List<Node> transientNodes = new ArrayList<Node>();

	/**
	 * Name.
	 */
	private String name;

	/**
	 * XMLNode text backing value.
	 */
	private String value;

	public Node() {
	}

	public Node(final String name) {
		this.name = name;
	}

	public Node(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public List<Attribute> getAttributes() {
		return this.attributes;
	}

	/**
	 * Get XMLNode nodes belonging to this XMLNode.
	 */
	public List<Node> getNodes() {
		return this.nodes;
	}

	/**
	 * Add a new XMLNode to this XMLNode.
	 */
	public void addNode(final Node node) {
		this.nodes.add(node);
	}

	/**
	 * Add new XMLNodes to this XMLNode.
	 */
	public void addNodes(final Collection<Node> node) {
		this.nodes.addAll(node);
	}

	/**
	 * Add a new XMLNodeAttribute to this XMLNode.
	 */
	public void addAttribute(final Attribute attribute) {
		this.attributes.add(attribute);
	}

	/**
	 * Get the value of an attribute.
	 */
	public String getAttributeValue(final String attributeName) {
		for (final Attribute attribute : this.attributes) {
			// First attribute with a matching name wins; null when none matches. Every attribute
			// must have a non-null name.
			if (attribute.getName().equals(attributeName)) {
				return attribute.getValue();
			}
		}

		return null;
	}

	/**
	 * Finds the first child node with a specific name
	 */
	public Optional<Node> getNode(final String nodeName) {
		for (final Node n : getNodes()) {
			// Every child must have a non-null name, or the lookup throws NullPointerException.
			if (n.getName().equals(nodeName)) {
				return Optional.of(n);
			}
		}
		return Optional.empty();
	}

	/**
	 * Finds all children with a given name.
	 */
	public List<Node> getNodes(final String nodeName) {
		final List<Node> retNodes = new ArrayList<Node>();

		for (final Node n : getNodes()) {
			if (n.getName().equals(nodeName)) {
				retNodes.add(n);
			}
		}

		return retNodes;
	}

	/**
	 * Get the first child node that is present.
	 */
	public Optional<Node> getFirstNode(final String ... nodes) {
		// The argument order sets priority, not document order: getFirstNode("A", "B") returns an
		// A even if a B comes first.
		for (final String node : nodes) {
			final Optional<Node> found = getNode(node);
			if (found.isPresent()) {
				return found;
			}
		}
		return Optional.empty();
	}

	/**
	 * Get the first transient child node with a specific name.
	 */
	public Optional<Node> getTransientNode(final String nodeName) {
		for (final Node n : this.transientNodes) {
			if (n.getName().equals(nodeName)) {
				return Optional.of(n);
			}
		}
		return Optional.empty();
	}

	/**
	 * Get a NodeTraverser that allows for transient traversal of this node.
	 */
	public NodeTraverser getTraversalNode(final String nodeName) {
		// If no transient child has this name, the traverser starts empty and every later step
		// stays empty.
		return new NodeTraverser(getTransientNode(nodeName));
	}

	/**
	 * Get the first transient child node that is present.
	 */
	public Optional<Node> getFirstTransientNode(final String ... nodeNames) {
		for (final String nodeName : nodeNames) {
			final Optional<Node> transientNode = getTransientNode(nodeName);
			if (transientNode.isPresent()) {
				return transientNode;
			}
		}
		return Optional.empty();
	}

	/**
	 * Copy this node with its attributes; the child nodes become the copy's transient nodes.
	 */
	public Node copyWithAttributes() {
		final Node nx = new Node(this.name, this.value);
		// Shallow copy: the lists are new, but the Attribute and Node objects are shared with this
		// node.
		nx.attributes.addAll(new ArrayList<Attribute>(this.attributes));
		// The copy's regular child list stays empty, so its children are reachable only through
		// the transient accessors.
		nx.transientNodes.addAll(new ArrayList<Node>(this.nodes));
		return nx;
	}

	/**
	 * Name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Name.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Prints the transient nodes when there are any, so a copy lists its source's children.
		return new StringBuilder("[Name=").append(this.name).append(", value=").append(this.value).append(", nodes=").append(this.transientNodes.size() > 0 ? this.transientNodes : this.nodes).append(", attributes=").append(this.attributes).append("]").toString();
	}

	/**
	 * Get transient nodes.
	 */
	public List<Node> getTransientNodes() {
		return this.transientNodes;
	}

	/**
	 * Node traverser working on a given start node.
	 */
	public static class NodeTraverser {
		private Optional<Node> currentNode;

		public NodeTraverser(final Optional<Node> startNode) {
			this.currentNode = startNode;
		}

		/**
		 * Traverse through these nodes in order.
		 */
		public NodeTraverser getNode(final String ... nodeNames) {
			for (final String nodeName : nodeNames) {
				// Once a step misses, the remaining names are skipped and the traverser stays
				// empty. Each call moves on from the current position, because the traverser
				// updates itself.
				if (this.currentNode.isPresent()) {
					this.currentNode = this.currentNode.get().getNode(nodeName);
				}
			}
			return this;
		}

		/**
		 * Apply a function on the current node if it exists.
		 */
		public void ifExists(final Consumer<Node> consumer) {
			this.currentNode.ifPresent(consumer);
		}

		/**
		 * Get the end result node if it exists.
		 */
		public Optional<Node> getNode() {
			return this.currentNode;
		}
	}
}
