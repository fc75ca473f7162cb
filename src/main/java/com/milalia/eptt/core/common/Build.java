/*
 * Holds the client build version as a public static, non-final string field.
 */
package com.milalia.eptt.core.common;

public class Build {
    public static String VERSION = "2.1.2.1003";
}
