package com.quatelin.mdcclient.debug;

/**
 * Classes whose log messages should not be echoed implement this.
 */
public interface EchoDebugIgnore
{
}
