package com.renvalor.framework.entity;

import java.util.List;

/**
 * Name and path of a received payload, and its lines when it was read into memory.
 */
public class FileIdentifier {

	/** Stands for "nothing was read". */
	public static final FileIdentifier NONE = new FileIdentifier(null, null);

	private String name;
	private String path;
	private List<String> content;

	public FileIdentifier(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}
}
