package com.renvalor.common.entity;

/**
 * One row of block_list: an e-mail domain refused for trials.
 */
public class BlockListData {

	private String badDomainName;

	public String getBadDomainName() {
		return badDomainName;
	}

	public void setBadDomainName(String badDomainName) {
		this.badDomainName = badDomainName;
	}
}
