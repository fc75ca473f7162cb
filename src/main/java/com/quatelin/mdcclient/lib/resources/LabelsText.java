/*
 * Provides localized label strings from the "resources.labels.labels" bundle through a static
 * ResourceBundle that updateBundle replaces for the requested locale. Each getter performs one
 * getString lookup. In most the key equals the method name, but enableEditExpectedPayment reads
 * "editExpectedPayment" and pttActivationCode reads "pttActivation", so renaming a method or a key
 * must keep these pairs in step. Until updateBundle has loaded a bundle, any getter throws
 * NullPointerException. A key missing along the whole fallback chain raises
 * MissingResourceException when the label is requested, not at load time.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public class LabelsText
{
  /**
   * One bundle serves the whole class and all its callers. A later updateBundle swaps it, so
   * labels read afterwards come from the new locale while strings already fetched keep the old
   * text.
   */
  private static ResourceBundle m_bundle;
  /**
   * Holds the last base name given to setBundle. It is assigned before the load, so it reflects
   * the request even when getBundle throws.
   */
  private static String m_path = null;
  
  private static void setBundle(String bundleStr, Locale locale)
  {
    m_path = bundleStr;
    // With Locale.FRENCH the search is resources/labels/labels_fr, then the default locale if no
    // French file exists, then the base resources/labels/labels. The files found are chained as
    // parents, so a label untranslated in labels_fr is served from the base file. A complete miss
    // throws MissingResourceException, and the old bundle stays in the field.
    m_bundle = ResourceBundle.getBundle(m_path, locale);
  }
  
  public static void updateBundle(Locale locale)
  {
    // Must be called before the first getter, and again after any locale change. ResourceBundle
    // caches loaded bundles, so repeating the call with an unchanged locale returns the cached
    // instance.
    setBundle("resources.labels.labels", locale);
  }
  
  /**
   * The key is the plural animals. ButtonText.animal reads the singular from the buttons bundle,
   * so the two are separate entries in separate files.
   */
  public static String animals()
  {
    return m_bundle.getString("animals");
  }

  public static String actual()
  {
    return m_bundle.getString("actual");
  }

  public static String application()
  {
    return m_bundle.getString("application");
  }

  public static String appointment()
  {
    return m_bundle.getString("appointment");
  }

  public static String assistance()
  {
    return m_bundle.getString("assistance");
  }
  
  /**
   * vehicleNamePrompt and vehicle, further down, are distinct keys; an exact match on one never
   * returns the other's text.
   */
  public static String vehicleNamePrompt()
  {
    return m_bundle.getString("vehicleNamePrompt");
  }
  
  public static String attendants()
  {
    return m_bundle.getString("attendants");
  }

  public static String appVer()
  {
    return m_bundle.getString("appVer");
  }

  public static String bypassGPS()
  {
    return m_bundle.getString("bypassGPS");
  }

  public static String clients()
  {
    return m_bundle.getString("clients");
  }

  public static String codeVer()
  {
    return m_bundle.getString("codeVer");
  }

  public static String comments()
  {
    return m_bundle.getString("comments");
  }

  public static String cubic()
  {
    return m_bundle.getString("cubic");
  }

  /**
   * dbreak is matched verbatim and case-sensitively, like every key here, so the properties entry
   * must use this exact spelling.
   */
  public static String dbreak()
  {
    return m_bundle.getString("dbreak");
  }

  public static String debugBits()
  {
    return m_bundle.getString("debugBits");
  }

  public static String debugToFile()
  {
    return m_bundle.getString("debugToFile");
  }

  public static String debugProp()
  {
    return m_bundle.getString("debugProp");
  }

  public static String deviceID()
  {
    return m_bundle.getString("deviceID");
  }

  public static String deviceProp()
  {
    return m_bundle.getString("deviceProp");
  }

  public static String deviceTest()
  {
    return m_bundle.getString("deviceTest");
  }

  public static String disclaimer()
  {
    return m_bundle.getString("disclaimer");
  }

  public static String driverID()
  {
    return m_bundle.getString("driverID");
  }

  public static String drop()
  {
    return m_bundle.getString("drop");
  }

  public static String emergencyMode()
  {
    return m_bundle.getString("emergencyMode");
  }

  public static String emergencyQuestion()
  {
    return m_bundle.getString("emergencyQuestion");
  }

  public static String enableEditExpectedPayment()
  {
    // The key differs from the method name. The properties files must hold editExpectedPayment,
    // not enableEditExpectedPayment, or this call throws MissingResourceException.
    return m_bundle.getString("editExpectedPayment");
  }
    
  public static String enableHHV()
  {
    return m_bundle.getString("enableHHV");
  }

  public static String enableExtGPS()
  {
    return m_bundle.getString("enableExtGPS");
  }

  public static String enableIntGPS()
  {
    return m_bundle.getString("enableIntGPS");
  }

  public static String emulateGPS()
  {
    return m_bundle.getString("emulateGPS");
  }  

  public static String enableWVA()
  {
    return m_bundle.getString("enableWVA");
  }

  public static String encrypt()
  {
    return m_bundle.getString("encrypt");
  }

  public static String eventTime()
  {
    return m_bundle.getString("eventTime");
  }

  public static String expected()
  {
    return m_bundle.getString("expected");
  }

  public static String fallback()
  {
    return m_bundle.getString("fallback");
  }

  public static String farereport()
  {
    return m_bundle.getString("farereport");
  }

  public static String funding()
  {
    return m_bundle.getString("funding");
  }

  public static String guests()
  {
    return m_bundle.getString("guests");
  }

  public static String id()
  {
    return m_bundle.getString("id");
  }

  public static String in()
  {
    return m_bundle.getString("in");
  }

  public static String inMotion()
  {
    return m_bundle.getString("inMotion");
  }

  public static String ip()
  {
    return m_bundle.getString("ip");
  }

  public static String latSeed()
  {
    return m_bundle.getString("latSeed");
  }

  public static String locale()
  {
    return m_bundle.getString("locale");
  }

  public static String lockScreen()
  {
    return m_bundle.getString("lockScreen");
  }

  /**
   * loggingInfo starts a run of getters whose keys each carry the logging prefix. Adding such a
   * label means adding a method here and a matching key, at least in the base file that the other
   * locales fall back to.
   */
  public static String loggingInfo()
  {
    return m_bundle.getString("loggingInfo");
  }

  public static String loggingError()
  {
    return m_bundle.getString("loggingError");
  }

  public static String loggingWarn()
  {
    return m_bundle.getString("loggingWarn");
  }

  public static String loggingFlow()
  {
    return m_bundle.getString("loggingFlow");
  }

  public static String loggingGPS()
  {
    return m_bundle.getString("loggingGPS");
  }

  public static String loggingIncoming()
  {
    return m_bundle.getString("loggingIncoming");
  }

  public static String loggingOutgoing()
  {
    return m_bundle.getString("loggingOutgoing");
  }

  public static String loggingUI()
  {
    return m_bundle.getString("loggingUI");
  }

  public static String loggingMUWTree()
  {
    return m_bundle.getString("loggingMUWTree");
  }

  public static String loggingRAWGPS()
  {
    return m_bundle.getString("loggingRAWGPS");
  }

  public static String loggingDev()
  {
    return m_bundle.getString("loggingDev");
  }

  public static String loggingACK()
  {
    return m_bundle.getString("loggingACK");
  }

  public static String loggingTargetAnalysis()
  {
    return m_bundle.getString("loggingTargetAnalysis");
  }
  
  public static String loggingGPSAnalysis()
  {
    return m_bundle.getString("loggingGPSAnalysis");
  }
  
  public static String loggingAPC()
  {
    return m_bundle.getString("loggingAPC");
  }

  public static String loggingPeripherals()
  {
    return m_bundle.getString("loggingPeripherals");
  }

  public static String loggingLocation()
  {
    return m_bundle.getString("loggingLocation");
  }
  
  public static String loggingNMEAParser()
  {
    return m_bundle.getString("loggingNMEAParser");
  }
  
  /**
   * loggingJ17, loggingJ17Out, loggingJ17In and loggingJ17Detail are four separate keys. Because
   * each lookup is exact, a shared prefix gives no fallback from one to another.
   */
  public static String loggingJ17()
  {
    return m_bundle.getString("loggingJ17");
  }
  
  public static String loggingJ17Out()
  {
    return m_bundle.getString("loggingJ17Out");
  }
  
  public static String loggingJ17In()
  {
    return m_bundle.getString("loggingJ17In");
  }
  
  public static String loggingThreadTiming()
  {
    return m_bundle.getString("loggingThreadTiming");
  }
  
  public static String loggingTargetDetail()
  {
    return m_bundle.getString("loggingTargetDetail");
  }
  
  public static String loggingJ17Detail()
  {
    return m_bundle.getString("loggingJ17Detail");
  }
  
  public static String loggingADB()
  {
    return m_bundle.getString("loggingADB");
  }
  
  public static String loggingSystem()
  {
    return m_bundle.getString("loggingSystem");
  }
  
  public static String loggingNoBufferedLog()
  {
    return m_bundle.getString("loggingNoBufferedLog");
  }
  
  public static String loggingMemory()
  {
    return m_bundle.getString("loggingMemory");
  }
  
  public static String loggingPTT()
  {
    return m_bundle.getString("loggingPTT");
  }
  
  public static String loggingBinary()
  {
    return m_bundle.getString("loggingBinary");
  }
  
  public static String loggingCallFlow()
  {
    return m_bundle.getString("loggingCallFlow");
  }
  
  /**
   * This key is logFlushToFile, without the logging prefix used by the run above, so a search for
   * logging keys will not find it.
   */
  public static String logFlushToFile()
  {
    return m_bundle.getString("logFlushToFile");
  }

  public static String lonSeed()
  {
    return m_bundle.getString("lonSeed");
  }

  public static String syviViaBTDemo()
  {
    return m_bundle.getString("syviViaBTDemo");
  }

  public static String mapDisable()
  {
    return m_bundle.getString("mapDisable");
  }

  public static String mapDisabled()
  {
    return m_bundle.getString("mapDisabled");
  }

  public static String max()
  {
    return m_bundle.getString("max");
  }

  public static String mobility()
  {
    return m_bundle.getString("mobility");
  }

  public static String money()
  {
    return m_bundle.getString("money");
  }

  public static String muws()
  {
    return m_bundle.getString("muws");
  }

  public static String nmeaIP()
  {
    return m_bundle.getString("nmeaIP");
  }

  public static String nmeaPort()
  {
    return m_bundle.getString("nmeaPort");
  }

  public static String newVima()
  {
    return m_bundle.getString("newVima");
  }

  public static String notifyOthers()
  {
    return m_bundle.getString("notifyOthers");
  }
  
  public static String odometer()
  {
    return m_bundle.getString("odometer");
  }

  /**
   * odometerKM and odometerMiles are separate keys, and callers choose between them. These getters
   * only return stored text and do no unit conversion.
   */
  public static String odometerKM()
  {
    return m_bundle.getString("odometerKM");
  }

  public static String odometerMiles()
  {
    return m_bundle.getString("odometerMiles");
  }

  public static String odometerOverride()
  {
    return m_bundle.getString("odometerOverride");
  }

  /**
   * The key is the shortened odoTrunc, not odometer-based like its neighbours, and must appear in
   * the files spelt exactly that way.
   */
  public static String odoTrunc()
  {
    return m_bundle.getString("odoTrunc");
  }

  public static String onBreak()
  {
    return m_bundle.getString("onBreak");
  }
  
  public static String out()
  {
    return m_bundle.getString("out");
  }

  public static String passengerreport()
  {
    return m_bundle.getString("passengerreport");
  }

  public static String password()
  {
    return m_bundle.getString("password");
  }

  public static String payment()
  {
    return m_bundle.getString("payment");
  }

  public static String pick()
  {
    return m_bundle.getString("pick");
  }

  public static String pin()
  {
    return m_bundle.getString("pin");
  }

  public static String platform()
  {
    return m_bundle.getString("platform");
  }

  public static String port()
  {
    return m_bundle.getString("port");
  }

  public static String previousOdo()
  {
    return m_bundle.getString("previousOdo");
  }

  public static String ptt()
  {
    return m_bundle.getString("ptt");
  }

  public static String purgeOutboundMessagesBeforeLogin()
  {
    // This long key must match the properties entry character for character. A single case
    // difference makes the lookup miss and throw.
    return m_bundle.getString("purgeOutboundMessagesBeforeLogin");
  }

  public static String retry()
  {
    return m_bundle.getString("retry");
  }

  public static String revisionNum()
  {
    return m_bundle.getString("revisionNum");
  }
  
  public static String stat()
  {
    return m_bundle.getString("stat");
  }

  public static String status()
  {
    return m_bundle.getString("status");
  }
  
  public static String sygicDefault()
  {
    return m_bundle.getString("sygicDefault");
  }
  
  public static String time()
  {
    return m_bundle.getString("time");
  }
  
  public static String timeDisp()
  {
    return m_bundle.getString("timeDisp");
  }
  
  public static String timeFormat()
  {
    // Returns whatever text is stored under timeFormat. No date formatting is applied here, so any
    // pattern the caller expects must be written into each locale file.
    return m_bundle.getString("timeFormat");
  }

  public static String toastGPS()
  {
    return m_bundle.getString("toastGPS");
  }

  public static String total()
  {
    return m_bundle.getString("total");
  }

  public static String tripID()
  {
    return m_bundle.getString("tripID");
  }

  public static String ttl()
  {
    return m_bundle.getString("ttl");
  }

  public static String type()
  {
    return m_bundle.getString("type");
  }

  public static String units()
  {
    return m_bundle.getString("units");
  }

  public static String updatingManifest()
  {
    return m_bundle.getString("updatingManifest");
  }

  public static String vehicle()
  {
    return m_bundle.getString("vehicle");
  }
  
  public static String automaticPayment()
  {
    return m_bundle.getString("automaticPayment");
  }
  
  public static String externalNFCReader()
  {
    return m_bundle.getString("externalNFCReader");
  }
  
  public static String vluPresent()
  {
    return m_bundle.getString("vluPresent");
  }

  public static String gpsRecording()
  {
    return m_bundle.getString("gpsRecording");
  }

  public static String gpsReading()
  {
    return m_bundle.getString("gpsReading");
  }
  
  public static String autoArriveDepart() 
  {
    return m_bundle.getString("autoArriveDepart");
  }
  
  public static String stopRadius()
  {
    return m_bundle.getString("stopRadius");
  }
  
  public static String pttActivationCode()
  {
    // The key is pttActivation, which is shorter than the method name. Renaming the key to match
    // the method would break lookups against existing properties files.
    return m_bundle.getString("pttActivation");
  }
  
  public static String wvaIP()
  {
    return m_bundle.getString("wvaIP");
  }
  
  public static String wazeDefault()
  {
    return m_bundle.getString("wazeDefault");
  }
  
  public static String navigationDefault()
  {
    // This is the last label getter. Its key, like any new one added below, must exist somewhere
    // on the fallback chain, since a missing entry fails only when this method is called.
    return m_bundle.getString("navigationDefault");
  }
  
}
/* End of LabelsText.java */
