/*
 * Defines presence states as int codes and converts between each code and its name. Codes 0 to 8
 * are the plain states and 9 to 17 their OFFSHIFT_ forms. getName turns a code into text and
 * parseString turns text back, so parseString(getName(v)) returns v for every v from 0 to 17.
 */
package com.milalia.eptt.core.common;

public final class Presence {

  public static final int UNAVAILABLE = 0;
  public static final int AVAILABLE   = 1;
  public static final int IN_CALL     = 2;
  public static final int DND         = 3;
  public static final int NOT_RESPONDING  = 4;
  public static final int SILENT      = 5;
  public static final int URGENT_COMM_ONLY  = 6;
  public static final int CIRCUIT_CALL  = 7;

  public static final int SIGNED_OUT  = 8;

  /**
   * Each OFFSHIFT_ code is its plain counterpart plus 9. For example, DND 3 becomes OFFSHIFT_DND
   * 12, and SIGNED_OUT 8 becomes OFFSHIFT_SIGNED_OUT 17.
   */
  public static final int OFFSHIFT_UNAVAILABLE = 9;
  public static final int OFFSHIFT_AVAILABLE  = 10;
  public static final int OFFSHIFT_IN_CALL  = 11;
  public static final int OFFSHIFT_DND    = 12;
  public static final int OFFSHIFT_NOT_RESPONDING = 13;
  public static final int OFFSHIFT_SILENT   = 14;
  public static final int OFFSHIFT_URGENT_COMM_ONLY = 15;
  public static final int OFFSHIFT_CIRCUIT_CALL = 16;
  
  public static final int OFFSHIFT_SIGNED_OUT  = 17;

  /**
   * PRESENCE_MAX is one above the highest code, 17, so it equals the number of states and is not a
   * state itself; getName returns "UNKNOWN" for it.
   */
  public static final int PRESENCE_MAX   = 18;

  /**
   * Returns the constant's own name, or "UNKNOWN" for any other int, including negatives and
   * PRESENCE_MAX.
   */
  public static String getName(final int v) {
    switch(v) {
      case UNAVAILABLE: return "UNAVAILABLE";
      case AVAILABLE: return "AVAILABLE";
      case IN_CALL: return "IN_CALL";
      case DND: return "DND";
      case NOT_RESPONDING: return "NOT_RESPONDING";
      case SILENT: return "SILENT";
      case URGENT_COMM_ONLY: return "URGENT_COMM_ONLY";
      case CIRCUIT_CALL: return "CIRCUIT_CALL";
      case SIGNED_OUT: return "SIGNED_OUT";
      case OFFSHIFT_UNAVAILABLE: return "OFFSHIFT_UNAVAILABLE";
      case OFFSHIFT_AVAILABLE: return "OFFSHIFT_AVAILABLE";
      case OFFSHIFT_IN_CALL: return "OFFSHIFT_IN_CALL";
      case OFFSHIFT_DND: return "OFFSHIFT_DND";
      case OFFSHIFT_NOT_RESPONDING: return "OFFSHIFT_NOT_RESPONDING";
      case OFFSHIFT_SILENT: return "OFFSHIFT_SILENT";
      case OFFSHIFT_URGENT_COMM_ONLY: return "OFFSHIFT_URGENT_COMM_ONLY";
      case OFFSHIFT_CIRCUIT_CALL: return "OFFSHIFT_CIRCUIT_CALL";
      case OFFSHIFT_SIGNED_OUT: return "OFFSHIFT_SIGNED_OUT";
    }
    return "UNKNOWN";
  }

  /**
   * Matches only the exact, case-sensitive name, so "dnd" or " DND" give -1. A null argument
   * throws NullPointerException from the String switch.
   */
  public static int parseString(String str) {
    switch(str) {
      case "UNAVAILABLE": return UNAVAILABLE;
      case "AVAILABLE": return AVAILABLE;
      case "IN_CALL": return IN_CALL;
      case "DND": return DND;
      case "NOT_RESPONDING": return NOT_RESPONDING;
      case "SILENT": return SILENT;
      case "URGENT_COMM_ONLY": return URGENT_COMM_ONLY;
      case "CIRCUIT_CALL": return CIRCUIT_CALL;
      case "SIGNED_OUT": return SIGNED_OUT;
      case "OFFSHIFT_UNAVAILABLE": return OFFSHIFT_UNAVAILABLE;
      case "OFFSHIFT_AVAILABLE": return OFFSHIFT_AVAILABLE;
      case "OFFSHIFT_IN_CALL": return OFFSHIFT_IN_CALL;
      case "OFFSHIFT_DND": return OFFSHIFT_DND;
      case "OFFSHIFT_NOT_RESPONDING": return OFFSHIFT_NOT_RESPONDING;
      case "OFFSHIFT_SILENT": return OFFSHIFT_SILENT;
      case "OFFSHIFT_URGENT_COMM_ONLY": return OFFSHIFT_URGENT_COMM_ONLY;
      case "OFFSHIFT_CIRCUIT_CALL": return OFFSHIFT_CIRCUIT_CALL;
      case "OFFSHIFT_SIGNED_OUT": return OFFSHIFT_SIGNED_OUT;
    }
    // -1 lies outside 0..17, so passing it back to getName gives "UNKNOWN".
    return -1;
  }

}
