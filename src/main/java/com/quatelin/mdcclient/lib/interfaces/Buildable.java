/*
 * A single build() hook with no arguments and no result.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface Buildable
{
	void build();
}
