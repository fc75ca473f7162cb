/*
 * Contract for launching an app from a Context and reporting success.
 */
package com.milalia.eptt.android.common;

import android.content.Context;

public interface GenericAppSwitcher {
	public boolean launchApp(Context ctx);
}
