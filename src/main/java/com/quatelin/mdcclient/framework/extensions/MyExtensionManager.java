package com.quatelin.mdcclient.framework.extensions;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.framework.extensions.msginterceptor.AbstractMessageInterceptor;

import java.util.LinkedList;
import java.util.List;

/**

 The extension manager provides books keeping type of information for Extensions that have been downloaded and installed.
 It also keeps a record of any 'fall-back' interceptors and of interceptors to be installed.

 */

public class MyExtensionManager implements ExtensionMangerInterface {


    private ExtensionLoggerInterface m_Logger;
    /**
     * Changed only through setFallbackInterceptorsInstalled. It is not worked out from whether A
     * and B are set.
     */
    private boolean m_FallbackInterceptorsInstalled = false;

    private AbstractMessageInterceptor m_FallBackInterceptorA;
    private AbstractMessageInterceptor m_FallBackInterceptorB;

    /**
     * These are pending interceptors for positions A and B, kept apart from the fallback pair.
     * resetDownloadManagerState clears both pairs.
     */
    private AbstractMessageInterceptor m_InterceptorToBeInstalledAtA;
    private AbstractMessageInterceptor m_InterceptorToBeInstalledAtB;

    /**
     * This list will contain the installed extensions.
     */
    private List<ExtensionObjectInterface> m_InstalledExtensions;
    /**
     * This list will contain the instances of all downloaded extensions.
     */
    private List<ExtensionObjectInterface> m_AllDownloadedExtensions;

    /**
     * This list will contain the names of installed extensions.
     */
    private List<String> m_InstalledExtensionNames;
      

    /**
     * All three lists start empty. The logger must be non-null, because adds, lookups and reset
     * all read its flags.
     */
    public MyExtensionManager(MainAnchorPoint ap, ExtensionLoggerInterface opLogger) {

        this.m_Logger = opLogger;
        this.m_InstalledExtensions = new LinkedList<ExtensionObjectInterface>();
        this.m_AllDownloadedExtensions = new LinkedList<ExtensionObjectInterface>();
        this.m_InstalledExtensionNames = new LinkedList<String>();
    }

    /**
     * This is the live list. Changes the caller makes show up here, and reset empties it in place.
     */
    public List<ExtensionObjectInterface> getAllDownloadedExtensions() {
        return this.m_AllDownloadedExtensions;
    }

    public List<ExtensionObjectInterface> getAllInstalledExtensions() {
        return this.m_InstalledExtensions;
    }

    public ExtensionLoggerInterface getLogger() {
        return this.m_Logger;
    }

    /**
     * No duplicate check: adding the same instance twice counts it twice.
     */
    public void addDownloadedExtension(ExtensionObjectInterface opExtensionObjectInterface) {
        this.m_AllDownloadedExtensions.add(opExtensionObjectInterface);
        if ((m_Logger.getLogFlags() & ExtensionLoggerInterface.DEBUG_CAT_INFO) != 0) {
            this.m_Logger.log(this, opExtensionObjectInterface.getClass().getName() + " with instanceID: " + opExtensionObjectInterface.getInstanceID() + " is now a 'managed' extension, making total number of extensions: " + this.m_AllDownloadedExtensions.size(), ExtensionLoggerInterface.DEBUG_CAT_INFO);
        }
    }

    /**
     * This list is separate from the name list. isBinaryObjectInstalled only sees names given to
     * addInstalledExtensionName.
     */
    public void addInstalledExtension(ExtensionObjectInterface opExtensionObjectInterface) {
        this.m_InstalledExtensions.add(opExtensionObjectInterface);
        if ((m_Logger.getLogFlags() & ExtensionLoggerInterface.DEBUG_CAT_INFO) != 0) {
            this.m_Logger.log(this, opExtensionObjectInterface.getClass().getName() + " with instanceID: " + opExtensionObjectInterface.getInstanceID() + " is now a 'managed' installed extension, making total number of extensions: " + this.m_InstalledExtensions.size(), ExtensionLoggerInterface.DEBUG_CAT_INFO);
        }
    }


    /**
     * @return true if interceptors A and B have been installed, false otherwise
     */
    public boolean areFallbackInterceptorsInstalled() {
        return m_FallbackInterceptorsInstalled;
    }

    public void setFallbackInterceptorsInstalled(boolean fallbackInterceptorsInstalled) {
        this.m_FallbackInterceptorsInstalled = fallbackInterceptorsInstalled;
    }

    /**
     *
     * @return fallBackInterceptorA
     */
    public AbstractMessageInterceptor getFallBackInterceptorA() {
        return m_FallBackInterceptorA;
    }

    public void setFallBackInterceptorA(AbstractMessageInterceptor m_FallBackInterceptorA) {
        this.m_FallBackInterceptorA = m_FallBackInterceptorA;
    }

    /**
     *
     * @return m_FallbackInterceptorB
     */
    public AbstractMessageInterceptor getFallBackInterceptorB() {
        return m_FallBackInterceptorB;
    }

    public void setFallBackInterceptorB(AbstractMessageInterceptor m_FallBackInterceptorB) {
        this.m_FallBackInterceptorB = m_FallBackInterceptorB;
    }

    /**
     * synchronized so that the check for an already installed extension works across threads.
     * @param objectName : name of the object (extension)
     */
    synchronized public void addInstalledExtensionName(String objectName) {
        // Duplicates are kept. A name added twice needs two removals before
        // isBinaryObjectInstalled returns false.
        this.m_InstalledExtensionNames.add(objectName);
    }


    /**
      synchronized on name. Hence if we are running same logic in parallel threads, the logic to ensure
     * that same extension is not downloaded again will work.
     * @param objectName : name of the object (extension)
     */
    synchronized public boolean isBinaryObjectInstalled(String objectName) {
        // The lock covers only this lookup. A caller that checks here and then calls
        // addInstalledExtensionName makes two separately locked calls.
        boolean ret = false;

        for (String installExtenstionObjectName : m_InstalledExtensionNames) {
            // Match is exact and case-sensitive. A null objectName matches nothing, and a null
            // entry in the list would throw here.
            if (installExtenstionObjectName.equals(objectName)) {
                if ((m_Logger.getLogFlags() & ExtensionLoggerInterface.DEBUG_CAT_INFO) != 0) {
                    this.m_Logger.log(this, "Extension object: " + installExtenstionObjectName + " is installed.", ExtensionLoggerInterface.DEBUG_CAT_INFO);
                }
                ret = true;
                return ret;
            }
        }

        if ((m_Logger.getLogFlags() & ExtensionLoggerInterface.DEBUG_CAT_INFO) != 0) {
            this.m_Logger.log(this, "Extension object: " + objectName + " is NOT installed.", ExtensionLoggerInterface.DEBUG_CAT_INFO);
        }


        return ret;
    }

    /**
     * @param objectName : the name of the extension to be removed.
     * @return : boolean of whether the extension exists in the list and was successfully removed.
     */
    synchronized public boolean removeBinaryObjectInstalled(String objectName)
    {

        // Removes only the first matching name and returns false when there is none.
        return this.m_InstalledExtensionNames.remove(objectName);

    }

    /**
     *
     * @return interceptorToBeInstalledAtA
     */
     public AbstractMessageInterceptor getInterceptorToBeInstalledAtA() {
        return m_InterceptorToBeInstalledAtA;
    }

    /**
     * Sets the interceptor to be installed at location 'a' in the pipeline
     * @param m_InterceptorToBeInstalledAtA
     */
    public void setInterceptorToBeInstalledAtA(AbstractMessageInterceptor m_InterceptorToBeInstalledAtA) {
        this.m_InterceptorToBeInstalledAtA = m_InterceptorToBeInstalledAtA;
    }
    /**
     *
     * @return interceptorToBeInstalledAtB
     */
    public AbstractMessageInterceptor getInterceptorToBeInstalledAtB() {
        return m_InterceptorToBeInstalledAtB;
    }
    /**
     * Sets the interceptor to be installed at location 'b' in the pipeline
     * @param m_InterceptorToBeInstalledAtB
     */
    public void setInterceptorToBeInstalledAtB(AbstractMessageInterceptor m_InterceptorToBeInstalledAtB) {
        this.m_InterceptorToBeInstalledAtB = m_InterceptorToBeInstalledAtB;
    }

    /**
     * Resets the whole state of downloaded and installed extensions and interceptors.
     */
    public void resetDownloadManagerState()
    {
        if ((m_Logger.getLogFlags() & ExtensionLoggerInterface.DEBUG_CAT_INFO) != 0) {
             m_Logger.log(this, "Reseting download manager.", ExtensionLoggerInterface.DEBUG_CAT_INFO);
        }

        // The lists are cleared in place, so lists already returned by the getters become empty
        // too.
        this.m_AllDownloadedExtensions.clear();
        this.m_InstalledExtensions.clear();
        this.m_InstalledExtensionNames.clear();

        // The flag is reset along with A and B, so it never reports installed while both
        // references are null.
        this.m_FallbackInterceptorsInstalled = false;
        this.m_FallBackInterceptorA = null;
        this.m_FallBackInterceptorB = null;

        this.m_InterceptorToBeInstalledAtA = null;
        this.m_InterceptorToBeInstalledAtB = null;
    }

}
