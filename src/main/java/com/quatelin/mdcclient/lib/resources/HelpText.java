/*
 * Provides localized help texts from the "resources.help.help" bundle, kept in a static field.
 * updateBundle loads or replaces that bundle for a locale, and each getter fetches the entry whose
 * key equals its name. A getter called before updateBundle throws NullPointerException.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class HelpText 
{
  private static ResourceBundle m_bundle;
  private static String m_path = null;
  
  private static void setBundle(String bundleStr, Locale locale)
  {
    m_path = bundleStr;
    // Dots in the base name become folders, so the files searched are
    // resources/help/help_<locale>.properties, falling back to the base help file for entries a
    // locale file lacks.
    m_bundle = ResourceBundle.getBundle(m_path, locale);
  }
  
  public static void updateBundle(Locale locale)
  {
    setBundle("resources.help.help", locale);
  }
  
  public static String breakScreen()
  {
    return m_bundle.getString("breakScreen");
  }

  public static String config()
  {
    return m_bundle.getString("config");
  }

  public static String depart()
  {
    return m_bundle.getString("depart");
  }

  public static String detail()
  {
    return m_bundle.getString("detail");
  }

  public static String emergency()
  {
    return m_bundle.getString("emergency");
  }

  public static String history()
  {
    return m_bundle.getString("history");
  }

  public static String login()
  {
    return m_bundle.getString("login");
  }

  public static String mailbox()
  {
    return m_bundle.getString("mailbox");
  }

  public static String manifest()
  {
    return m_bundle.getString("manifest");
  }

  /**
   * The key is muw exactly, in lowercase. A locale file that spells it differently leaves the
   * lookup to its parent bundles, or throws MissingResourceException if none of them has it.
   */
  public static String muw()
  {
    return m_bundle.getString("muw");
  }

  public static String payment()
  {
    return m_bundle.getString("payment");
  }

  public static String send()
  {
    return m_bundle.getString("send");
  }

  public static String settings()
  {
    return m_bundle.getString("settings");
  }

  public static String sys()
  {
    // This is the last help getter. A new help text needs both a method and a matching key,
    // present at least in the base help file that other locales fall back to.
    return m_bundle.getString("sys");
  }
  
}
/* End of HelpText.java */
