/*
 * A LocationInfo that also carries a username.
 */
package com.milalia.eptt.core.common;

public class NamedLocationInfo extends LocationInfo {

	public String username;
	
}
