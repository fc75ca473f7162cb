/*
 * Supplies localized title text from the resources.strings.titles bundle through one static
 * accessor per key. updateBundle loads the bundle for a locale into a static field that every
 * accessor reads, so it must run before the first accessor call, and it can run again to switch
 * the language of all later lookups. A key missing from the loaded bundle and its parents makes an
 * accessor throw MissingResourceException.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Its static state is separate from StringsText, so each of the two classes must receive its own
 * updateBundle call for both to show the same language.
 */
public class TitlesText {
	/**
	 * Null before the first updateBundle; an accessor called then throws NullPointerException.
	 */
	private static ResourceBundle m_bundleTitles;
	private static String m_path;

	/**
	 * Stores the name first and loads second, so a failed load changes m_path while m_bundleTitles
	 * keeps the previous bundle.
	 */
	private static void setBundle(String a_path_name, Locale a_locale){
		m_path = a_path_name;
		m_bundleTitles = ResourceBundle.getBundle(m_path, a_locale);
	}

	/**
	 * Example: for Locale.ENGLISH the lookup prefers resources.strings.titles_en and falls back
	 * toward the base file.
	 */
	public static void updateBundle(Locale a_locale){
		setBundle("resources.strings.titles", a_locale);
	}


	/**
	 * Each accessor returns the string under a key identical to its method name, so dbreak, pre
	 * and post read keys with exactly those spellings.
	 */
	public static String admin(){ return m_bundleTitles.getString("admin"); }

	public static String composeMessage(){ return m_bundleTitles.getString("composeMessage"); }

	public static String configuration(){ return m_bundleTitles.getString("configuration"); }

	public static String confirmation(){ return m_bundleTitles.getString("confirmation"); }

	public static String driverActionTask(){ return m_bundleTitles.getString("driverActionTask"); }

	public static String dbreak(){ return m_bundleTitles.getString("dbreak"); }

	public static String debug(){ return m_bundleTitles.getString("debug"); }

	public static String delete(){ return m_bundleTitles.getString("delete"); }

	public static String dispatch(){ return m_bundleTitles.getString("dispatch"); }

	public static String emergency(){ return m_bundleTitles.getString("emergency"); }

	public static String inbound(){ return m_bundleTitles.getString("inbound"); }

	public static String helpBreak(){ return m_bundleTitles.getString("helpBreak"); }

	public static String helpConfig(){ return m_bundleTitles.getString("helpConfig"); }

	public static String helpDepart(){ return m_bundleTitles.getString("helpDepart"); }

	public static String helpDetail(){ return m_bundleTitles.getString("helpDetail"); }

	public static String helpEmergency(){ return m_bundleTitles.getString("helpEmergency"); }

	public static String helpLogin(){ return m_bundleTitles.getString("helpLogin"); }

	public static String helpMailbox(){ return m_bundleTitles.getString("helpMailbox"); }

	public static String helpManifest(){ return m_bundleTitles.getString("helpManifest"); }

	public static String helpManHist(){ return m_bundleTitles.getString("helpManHist"); }

	public static String helpMUW(){ return m_bundleTitles.getString("helpMUW"); }

	public static String helpPayment(){ return m_bundleTitles.getString("helpPayment"); }

	public static String helpSettings(){ return m_bundleTitles.getString("helpSettings"); }

	public static String helpSend(){ return m_bundleTitles.getString("helpSend"); }

	public static String helpSys(){ return m_bundleTitles.getString("helpSys"); }

	public static String login(){ return m_bundleTitles.getString("login"); }

	public static String loginTask(){ return m_bundleTitles.getString("loginTask"); }

	public static String loggingIn(){ return m_bundleTitles.getString("loggingIn"); }

	public static String loggingOff(){ return m_bundleTitles.getString("loggingOff"); }

	public static String outbound(){ return m_bundleTitles.getString("outbound"); }

	public static String pre(){ return m_bundleTitles.getString("pre"); }

	public static String post(){ return m_bundleTitles.getString("post"); }

	public static String ptt(){ return m_bundleTitles.getString("ptt"); }

	public static String rmmobile(){ return m_bundleTitles.getString("rmmobile"); }

	public static String screenLocked(){ return m_bundleTitles.getString("screenLocked"); }
	
	public static String serverSettings(){ return m_bundleTitles.getString("serverSettings"); }

	public static String settings(){ return m_bundleTitles.getString("settings"); }

	public static String sys(){ return m_bundleTitles.getString("sys"); }
}
