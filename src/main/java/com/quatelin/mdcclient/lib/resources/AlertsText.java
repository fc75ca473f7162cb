/*
 * Serves localized alert strings from one shared static ResourceBundle. updateBundle loads the
 * "resources.alerts.alerts" family for a locale, and each getter returns the entry whose key
 * equals its own name. updateBundle must run before any getter, because the bundle field stays
 * null until then and every getter dereferences it.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class AlertsText 
{
  /**
   * Null until updateBundle succeeds, then replaced on each later call, so getters always read the
   * most recently loaded locale.
   */
  private static ResourceBundle m_bundle;
  private static String m_path = null;
  
  private static void setBundle(String bundleStr, Locale locale)
  {
    m_path = bundleStr;
    m_bundle = ResourceBundle.getBundle(m_path, locale);
  }
  
  public static void updateBundle(Locale locale)
  {
    setBundle("resources.alerts.alerts", locale);
  }
  
  public static String commError()
  {
    // A key absent from the loaded bundle and all of its parent bundles throws
    // MissingResourceException here, when the text is asked for, not when the bundle is loaded.
    return m_bundle.getString("commError");
  }

  public static String error()
  {
    return m_bundle.getString("error");
  }

  public static String fatalError()
  {
    return m_bundle.getString("fatalError");
  }

  public static String invalidAddress()
  {
    return m_bundle.getString("invalidAddress");
  }

  public static String manifestError()
  {
    return m_bundle.getString("manifestError");
  }

  public static String sysFail()
  {
    return m_bundle.getString("sysFail");
  }

  public static String unableToNavigate()
  {
    return m_bundle.getString("unableToNavigate");
  }

  public static String updateFailure()
  {
    return m_bundle.getString("updateFailure");
  }

  public static String warning()
  {
    return m_bundle.getString("warning");
  }

  public static String cancelTripStops()
  {
    return m_bundle.getString("cancelTripStops");
  }
  
}
/* End of AlertsText.java */
