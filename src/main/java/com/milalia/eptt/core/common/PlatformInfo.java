package com.milalia.eptt.core.common;

public final class PlatformInfo {
	public int softwareVersion;
	public String softwareVersionString;
	public int platformId;
	public boolean messageCacheEnabled = true;
	/**
	 * With the defaults, up to 5 pages of 10, so 50 messages, are cached.
	 */
	public int messagesPerPage = 10;
	public int maxMessagePagesToCache = 5;
	public boolean messageManagerAllowedOnCall = false;
	public boolean locationOsDriven = false;
	public String clientId = null;
	/** Where an activation code is sent; the setting "provisionUrl" of the service's preferences. */
	public String provisionUrl = Protocol.PROVISION_CONSUMER_URL;
	

}
