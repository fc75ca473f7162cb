/*
 * Declares a checked exception with no message and no extra state; the type alone names the
 * failure.
 */
package com.quatelin.mdcclient.ui.screens;

public class TabNotFoundException extends Exception
{
}
