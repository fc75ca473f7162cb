package com.milalia.eptt.android.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * Supplies packaging-specific intents to the core service.
 */
public interface ServiceIntent {
	/**
	 * Each packaging builds its own compose intent from the given bundle.
	 */
	public Intent getComposeMessageIntent(Bundle contextData);
	public void setCoreService(CoreService cs);
}
