/*
 * Callback pair: onLoggedIn for a completed login, onError for a failed one.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface LoginListener
{
	void onLoggedIn();
	void onError();
}
