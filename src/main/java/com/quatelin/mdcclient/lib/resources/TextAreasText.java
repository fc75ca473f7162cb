/*
 * Serves text-area values from resources.textareas.textareas; updateBundle must be called with a
 * locale before zero or zeroMoney, which otherwise dereference a null bundle.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class TextAreasText{
	private static ResourceBundle m_bundle;
	private static String m_path;

	private static void setBundle(String a_path_name, Locale a_locale){
		m_path = a_path_name;
		m_bundle = ResourceBundle.getBundle(m_path, a_locale);
	}

	public static void updateBundle(Locale a_locale){
		setBundle("resources.textareas.textareas", a_locale);
	}

	public static String zero(){ return m_bundle.getString("zero"); }

	public static String zeroMoney(){ return m_bundle.getString("zeroMoney"); }
	
}
