/*
 * Supplies localized button captions from a static ResourceBundle that updateBundle loads from the
 * "resources.buttons.buttons" base name. Each getter does a single keyed lookup whose key equals
 * its method name, so renaming a method does not rename the key in the properties files. Calling a
 * getter before updateBundle throws NullPointerException, and a key found in no bundle on the
 * fallback chain throws MissingResourceException. These captions come from their own bundle, apart
 * from CommandsText, so back, cancel or ok here can read differently from the same-named entries
 * there.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class ButtonText
{
  /**
   * Shared by every getter and holds whichever locale was loaded last. It is null before the first
   * updateBundle, and a failed reload leaves the earlier bundle in place.
   */
  private static ResourceBundle m_bundle;
  /**
   * Records the base name passed to setBundle. It is assigned before getBundle runs, so it changes
   * even when the load that follows throws.
   */
  private static String m_path = null;
  
  private static void setBundle(String bundleStr, Locale locale)
  {
    m_path = bundleStr;
    // getBundle turns the dots into folders, so "resources.buttons.buttons" with Locale.GERMANY is
    // searched as resources/buttons/buttons_de_DE, then buttons_de, then the plain base file, with
    // the JVM default locale tried when no locale-specific file exists. The files found are
    // chained as parents, so a caption missing from buttons_de_DE is taken from buttons_de or the
    // base file. If no file at all is found, MissingResourceException propagates and m_bundle is
    // not reassigned.
    m_bundle = ResourceBundle.getBundle(m_path, locale);
  }
  
  public static void updateBundle(Locale locale)
  {
    // ResourceBundle caches what it loads, so a repeat call with the same locale gets back the
    // cached bundle instead of reading the files again.
    setBundle("resources.buttons.buttons", locale);
  }
  
  public static String again()
  {
    // Each getter has a fixed key, so a caller's misspelt method name fails at compile time. A
    // misspelt key string here only fails at runtime, with MissingResourceException on the first
    // call.
    return m_bundle.getString("again");
  }

  public static String animal()
  {
    return m_bundle.getString("animal");
  }

  public static String answer()
  {
    return m_bundle.getString("answer");
  }

  public static String arrive()
  {
    return m_bundle.getString("arrive");
  }

  public static String back()
  {
    return m_bundle.getString("back");
  }

  public static String cancel()
  {
    return m_bundle.getString("cancel");
  }

  public static String cannedMessage()
  {
    return m_bundle.getString("cannedMessage");
  }

  public static String compose()
  {
    return m_bundle.getString("compose");
  }

  public static String confirm()
  {
    return m_bundle.getString("confirm");
  }

  public static String config()
  {
    return m_bundle.getString("config");
  }

  public static String copyAddr()
  {
    return m_bundle.getString("copyAddr");
  }

  public static String copyGPS()
  {
    return m_bundle.getString("copyGPS");
  }

  public static String decimal()
  {
    return m_bundle.getString("decimal");
  }

  public static String defer()
  {
    return m_bundle.getString("defer");
  }

  public static String delete()
  {
    return m_bundle.getString("delete");
  }

  public static String depart()
  {
    return m_bundle.getString("depart");
  }

  public static String detail()
  {
    return m_bundle.getString("detail");
  }

  public static String diag()
  {
    return m_bundle.getString("diag");
  }

  public static String disable()
  {
    return m_bundle.getString("disable");
  }

  public static String dismiss()
  {
    return m_bundle.getString("dismiss");
  }

  public static String display()
  {
    return m_bundle.getString("display");
  }

  public static String done()
  {
    return m_bundle.getString("done");
  }

  public static String down()
  {
    return m_bundle.getString("down");
  }

  public static String driver()
  {
    return m_bundle.getString("driver");
  }

  public static String driverSwap()
  {
    return m_bundle.getString("driverSwap");
  }

  public static String emergency()
  {
    return m_bundle.getString("emergency");
  }

  public static String enable()
  {
    return m_bundle.getString("enable");
  }

  public static String end()
  {
    return m_bundle.getString("end");
  }

  public static String execute()
  {
    return m_bundle.getString("execute");
  }

  public static String fallback()
  {
    return m_bundle.getString("fallback");
  }

  public static String fare()
  {
    return m_bundle.getString("fare");
  }

  /**
   * Keys in properties files are case-sensitive and matched exactly, so every locale file must
   * spell this entry hhv, in lowercase as written.
   */
  public static String hhv()
  {
    return m_bundle.getString("hhv");
  }

  public static String hide()
  {
    return m_bundle.getString("hide");
  }

  public static String input()
  {
    return m_bundle.getString("input");
  }

  public static String jump()
  {
    return m_bundle.getString("jump");
  }

  public static String login()
  {
    return m_bundle.getString("login");
  }

  public static String mailbox()
  {
    return m_bundle.getString("mailbox");
  }

  public static String military()
  {
    return m_bundle.getString("military");
  }

  public static String minus()
  {
    return m_bundle.getString("minus");
  }

  public static String navigate()
  {
    return m_bundle.getString("navigate");
  }

  public static String next()
  {
    return m_bundle.getString("next");
  }

  public static String no()
  {
    return m_bundle.getString("no");
  }

  public static String noShow()
  {
    return m_bundle.getString("noShow");
  }

  public static String off()
  {
    return m_bundle.getString("off");
  }

  public static String ok()
  {
    return m_bundle.getString("ok");
  }

  public static String on()
  {
    return m_bundle.getString("on");
  }

  public static String onBreak()
  {
    return m_bundle.getString("onBreak");
  }

  public static String perform()
  {
    return m_bundle.getString("perform");
  }

  public static String plus()
  {
    return m_bundle.getString("plus");
  }

  public static String prev()
  {
    return m_bundle.getString("prev");
  }

  public static String properties()
  {
    return m_bundle.getString("properties");
  }

  /**
   * prtt, ptt and rtt are three distinct keys. An exact lookup gives no fallback between them, so
   * each needs its own entry.
   */
  public static String prtt()
  {
    return m_bundle.getString("prtt");
  }

  public static String ptt()
  {
    return m_bundle.getString("ptt");
  }

  public static String reject()
  {
    return m_bundle.getString("reject");
  }

  public static String reset()
  {
    return m_bundle.getString("reset");
  }
  
  public static String remove()
  {
    return m_bundle.getString("remove");
  }

  public static String routestats()
  {
    return m_bundle.getString("routestats");
  }

  public static String rtt()
  {
    return m_bundle.getString("rtt");
  }

  public static String save()
  {
    return m_bundle.getString("save");
  }

  public static String select()
  {
    return m_bundle.getString("select");
  }

  public static String send()
  {
    return m_bundle.getString("send");
  }

  public static String skip()
  {
    return m_bundle.getString("skip");
  }

  /**
   * skip and skipped read separate keys. A locale file that translates only one of them gets the
   * other from the base file through the parent chain.
   */
  public static String skipped()
  {
    return m_bundle.getString("skipped");
  }

  public static String standard()
  {
    return m_bundle.getString("standard");
  }

  public static String submit()
  {
    return m_bundle.getString("submit");
  }

  public static String tripStatus()
  {
    return m_bundle.getString("tripStatus");
  }

  public static String truncated()
  {
    return m_bundle.getString("truncated");
  }

  public static String up()
  {
    return m_bundle.getString("up");
  }

  public static String vehicle()
  {
    return m_bundle.getString("vehicle");
  }

  public static String view()
  {
    return m_bundle.getString("view");
  }

  public static String yes()
  {
    return m_bundle.getString("yes");
  }

  /**
   * The getters from systemInfo to the end sit outside the alphabetical run above. Lookup is by
   * key only, so where a getter sits in the class has no effect on which text it returns.
   */
  public static String systemInfo()
  {
    return m_bundle.getString("systemInfo");
  }

  public static String optIn()
  {
    return m_bundle.getString("optIn");
  }

  public static String optOut()
  {
    return m_bundle.getString("optOut");
  }

  public static String logoff()
  {
    return m_bundle.getString("logoff");
  }

  public static String shortTurn()
  {
    // As with every getter here, the returned String is the bundle's value at the time of the
    // call. Text already shown on a button does not change when updateBundle later loads another
    // locale; the caller has to fetch the caption again.
    return m_bundle.getString("shortTurn");
  }
}
/* End of ButtonText.java */
