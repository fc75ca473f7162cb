package com.quatelin.mdcclient.framework.extensions;

/*
* All Extension Objects should implement this interface.
* */


public interface ExtensionObjectInterface
{

   /**
    * This is the only call into an extension. The result is Object, so callers must cast it.
    */
   Object dispatcher(int command, String method, String key, Object value);

   /**
    * MyExtensionManager writes this ID into its log lines to tell instances apart.
    */
   String getInstanceID();

}
