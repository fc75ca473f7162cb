/*
 * Returns localized command texts from the "resources.commands.commands" bundle. The bundle is
 * held in a static field that updateBundle sets for a locale, and each getter reads it by a key
 * matching its own name. Getters throw NullPointerException until updateBundle has run, and
 * MissingResourceException for a key present in no bundle along the locale fallback chain.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class CommandsText 
{
  private static ResourceBundle m_bundle;
  private static String m_path = null;
  
  private static void setBundle(String bundleStr, Locale locale)
  {
    m_path = bundleStr;
    // When no bundle exists for the base name, getBundle throws and the previously loaded bundle
    // stays in use, while m_path already holds the new name.
    m_bundle = ResourceBundle.getBundle(m_path, locale);
  }
  
  public static void updateBundle(Locale locale)
  {
    setBundle("resources.commands.commands", locale);
  }
  
  public static String admin()
  {
    return m_bundle.getString("admin");
  }

  /**
   * back, cancel and confirm share names with ButtonText getters but read this class's bundle, so
   * their texts are edited in the commands files, not the buttons files.
   */
  public static String back()
  {
    return m_bundle.getString("back");
  }

  public static String cancel()
  {
    return m_bundle.getString("cancel");
  }

  public static String confirm()
  {
    return m_bundle.getString("confirm");
  }

  public static String config()
  {
    return m_bundle.getString("config");
  }

  public static String dismiss()
  {
    return m_bundle.getString("dismiss");
  }

  public static String end()
  {
    return m_bundle.getString("end");
  }

  public static String exit()
  {
    return m_bundle.getString("exit");
  }

  public static String failure()
  {
    return m_bundle.getString("failure");
  }

  public static String help()
  {
    return m_bundle.getString("help");
  }

  public static String login()
  {
    return m_bundle.getString("login");
  }

  public static String no()
  {
    return m_bundle.getString("no");
  }

  public static String ok()
  {
    return m_bundle.getString("ok");
  }

  public static String save()
  {
    return m_bundle.getString("save");
  }

  public static String select()
  {
    return m_bundle.getString("select");
  }

  public static String settings()
  {
    return m_bundle.getString("settings");
  }

  public static String success()
  {
    return m_bundle.getString("success");
  }

  public static String sys()
  {
    // sys is looked up exactly as spelt; keys are case-sensitive, so Sys or SYS in a properties
    // file would not match.
    return m_bundle.getString("sys");
  }
  
  public static String yes()
  {
    return m_bundle.getString("yes");
  }
  
}
/* End of CommandsText.java */
