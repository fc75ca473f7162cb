package com.milalia.eptt.android.service;

/**
 * Holds the global 'running' flag of the core service.
 */
public final class CoreServiceStates {
	/**
	 * Process-wide static, starting false; nothing synchronises reads or writes.
	 */
	public static boolean running = false;
}
