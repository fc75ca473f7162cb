package com.milalia.eptt.android.service;

import android.content.Context;

/**
 * Supplies packaging-specific names and texts to the core service.
 */
public interface ServiceResources {
	/**
	 * Gives the implementation the context its names and texts come from.
	 */
	public void setContext(Context c);
	public String getUiContext();
	public String getApplicationName();
	public String getDebugSubject();
}
