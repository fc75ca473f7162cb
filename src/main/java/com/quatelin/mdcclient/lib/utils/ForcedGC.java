/*
 * Requests a JVM garbage collection. run logs available memory, the low-memory flag and the
 * threshold from RMMobile before and after the request when flow debugging is enabled; silent
 * makes the same request with no logging.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;

public class ForcedGC 
    {
        public static void run(String _callingMethod)
            {
                // Checking the flag bit first skips the three memory queries and the string
                // building when flow logging is off.
                if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                    {
                        RMLogger.getInstance().log(ForcedGC.class, "Before forcing GC; Android AvailMem: " + RMMobile.getInstance().getAndroidAvailMemory() + 
                                                                                        " LowMemory: " + RMMobile.getInstance().getAndroidLowMemory() +
                                                                                        " Threshold: " + RMMobile.getInstance().getAndroidMemoryThreshold(), RMLogger.DEBUG_CAT_FLOW);              
                    }
                
                // System.gc() only asks the JVM to collect, so the after figures may not differ
                // from the before figures.
                System.gc();
                
                if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0L)
                    {
                        RMLogger.getInstance().log(ForcedGC.class, "After forcing GC; Android AvailMem: " + RMMobile.getInstance().getAndroidAvailMemory() + 
                                                                                        " LowMemory: " + RMMobile.getInstance().getAndroidLowMemory() +
                                                                                        " Threshold: " + RMMobile.getInstance().getAndroidMemoryThreshold(), RMLogger.DEBUG_CAT_FLOW);              
                    }
            }
        
        public static void silent()
            {
                System.gc();
            }
    }
