/*
 * Reads language display names from resources.supportedLanguages, loaded once with Locale.ENGLISH
 * when the class initializes, so they never follow the chosen locale.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class SupportedLanguagesText {
	private static ResourceBundle m_bundle = ResourceBundle.getBundle("resources.supportedLanguages", Locale.ENGLISH);
	
	public static String english(){ return m_bundle.getString("english"); }
	
	public static String spanish(){ return m_bundle.getString("spanish"); }
}
