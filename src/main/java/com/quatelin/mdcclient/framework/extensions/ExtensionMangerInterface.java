/*
 * Contract for tracking downloaded and installed extension objects and exposing the shared logger.
 */
package com.quatelin.mdcclient.framework.extensions;

import java.util.List;

public  interface ExtensionMangerInterface
{
    List<ExtensionObjectInterface> getAllDownloadedExtensions();
    List<ExtensionObjectInterface> getAllInstalledExtensions();


    ExtensionLoggerInterface getLogger();
}
