package com.milalia.eptt.android.common;

import android.os.Build;

/**
 * Every check trims Build.MANUFACTURER and Build.MODEL and ignores case, so "LGE " still matches
 * "lge".
 */
public final class AndroidDevice {

  //@formatter:off
  /**
   * Returns true if this is a Samsung mobile device.
   * @return true if this is a Samsung mobile device.
   */
  public static final boolean isSamsung() { return Build.MANUFACTURER.trim().equalsIgnoreCase("samsung"); }

  /**
   * Returns true if this is a Casio Commando 4G device
   * @return true if this is a Casio Commando 4G device.
   */
  public static final boolean isCasioCommando4G() { return Build.MANUFACTURER.trim().equalsIgnoreCase("casio") && Build.MODEL.trim().equalsIgnoreCase("C811 4G"); }

  /**
   * Returns true if this is a Kyocera HydroXtrm,
   * @return true if this is a Kyocera HydroXtrm,
   */
  public static final boolean isKyoceraHydroXtrm() { return Build.MANUFACTURER.trim().equalsIgnoreCase("kyocera") && Build.MODEL.trim().equalsIgnoreCase("C6522"); }

  /**
   * Returns true if this is a Kyocera HydroLife,
   * @return true if this is a Kyocera HydroLife,
   */
  public static final boolean isKyoceraHydroLife() { return Build.MANUFACTURER.trim().equalsIgnoreCase("kyocera") && Build.MODEL.trim().equalsIgnoreCase("C6530"); }

  /**
   * Returns true if this is a Kyocera Brigadier,
   * @return true if this is a Kyocera Brigadier,
   */
  public static final boolean isKyoceraBrigadier() { return Build.MANUFACTURER.trim().equalsIgnoreCase("kyocera") && Build.MODEL.trim().equalsIgnoreCase("E6782"); }

  /**
   * Returns true if this is an LG mobile device.
   * @return true if this is an LG mobile device.
   */
  public static final boolean isLg() { return Build.MANUFACTURER.trim().equalsIgnoreCase("lge"); }

  /**
   * Returns true if this is an LG Optimus device.
   * @return true if this is an LG Optimus device.
   */
  public static final boolean isLgOptimus() { return Build.MANUFACTURER.trim().equalsIgnoreCase("lge") && Build.MODEL.trim().equalsIgnoreCase("LGMS323"); }

  /**
   * Returns true if this is an LG G3 device.
   * @return true if this is an LG G3 device.
   */
  public static final boolean isLgG3() { return Build.MANUFACTURER.trim().equalsIgnoreCase("lge") && Build.MODEL.trim().equalsIgnoreCase("LGLS885"); }

  /**
   * Returns true if the device is a Sonim phone.
   */
  public static final boolean isSonim() { return Build.MANUFACTURER.trim().equalsIgnoreCase("sonimtech"); }

  /**
   * Needs the sonimtech manufacturer as well as the model, so the model name alone is not enough.
   */
  public static final boolean isSonimXP5700() {
    return isSonim() && Build.MODEL.trim().equalsIgnoreCase("xp5700");
  }

  public static final boolean isSonimXP6700() {
    return isSonim() && Build.MODEL.trim().equalsIgnoreCase("xp6700");
  }

  /**
   * True for either of the two models above. Any other Sonim model returns false.
   */
  public static final boolean isSonimXPSmallScreen() {
    return isSonimXP5700() || isSonimXP6700();
  }

  /**
   * Devices may report either manufacturer name, and both count as Zebra. Build.MODEL is not
   * checked.
   */
  public static final boolean isZebra() {
    return Build.MANUFACTURER.trim().equalsIgnoreCase("Motorola Solutions") ||
        Build.MANUFACTURER.trim().equalsIgnoreCase("Zebra Technologies");
  }
  //@formatter:on
}
