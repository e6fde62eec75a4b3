package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node holding one entity. A null child list marks a leaf.
 */
public class Node<E> {

	private Integer id;
	private int level;
	private E entity;
	private Node<E> parentNode;
	private List<Node<E>> childNodes;
	private List<Node<E>> shadowChildNodes;
	private long retainedSize;

	public Node() {}

	public Node(E entity, List<Node<E>> childNodes) {
		this.entity = entity;
		this.childNodes = childNodes;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public E getEntity() {
		return entity;
	}

	public void setEntity(E entity) {
		this.entity = entity;
	}

	public Node<E> getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node<E> parentNode) {
		this.parentNode = parentNode;
	}

	public List<Node<E>> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<Node<E>> childNodes) {
		this.childNodes = childNodes;
	}

	/** Appends a child, creating the child list when the node was a leaf. The parent link is left as it is. */
	public void addChildNode(Node<E> childNode) {
		if (childNodes == null) {
			childNodes = new ArrayList<Node<E>>();
		}
		childNodes.add(childNode);
	}

	public void addChildNodes(Node<E> childNode) {
		addChildNode(childNode);
	}

	public void addChildNodes(List<Node<E>> nodes) {
		for (Node<E> node : nodes) {
			addChildNode(node);
		}
	}

	public void setShadowChildNodes(List<Node<E>> shadowChildNodes) {
		this.shadowChildNodes = shadowChildNodes;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}
}
