/*
 * Records performance-monitor events as CSV lines in a file under a given directory, and hands
 * finished files to an application-supplied Observer for upload on a background thread. While
 * enabled, event opens a file if none is open and appends the event's CSV line. Once more than
 * uploadPeriod milliseconds have passed since lastUploadTime, it closes the file, starts an
 * Uploader for it and opens a fresh one. The synchronized methods share the output stream, the
 * current file name and the timing fields. Username, platform id and software version should be
 * set before a file opens, because they go into its name and header.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.PerformanceMonitorEvent;
import com.milalia.eptt.core.platform.PerformanceMonitoring;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class RealPerfMon implements PerformanceMonitoring {

    private static final String TAG = "RPM";

    private static final String PM_FILENAME_PREFIX = "debug-pm-";
    private static final String PM_UPLOAD_PATH = "pmUpload.php";

    // All interface to the application goes here
    public interface Observer {
        public String upload(String url, File file);
        public String stripServerUrl(String url);
    };

    /**
     * Runs on its own thread. The URL is the observer-stripped server URL plus "/pmUpload.php",
     * read when the thread runs, and the string the observer returns is ignored.
     */
    private class Uploader implements Runnable {
        private String filename;

        public Uploader(String filename) {
            this.filename = filename;
        }

        public void run() {
            String url = observer.stripServerUrl(serverUrl) + "/" + PM_UPLOAD_PATH;
            observer.upload(url, new File(filename));
        }
    }

    private Observer observer;

    private boolean enabled = false;

    private String directory;
    private String currentDebugFile;

    private PrintStream fout;

    private String serverUrl;
    private String username;

    private String softwareVersion;
    private int platformId;

    /**
     * Default of one hour: 60 * 60 * 1000 = 3,600,000 ms between uploads.
     */
    private long uploadPeriod = 60 * 60 * 1000;
    /**
     * Set whenever a file opens or monitoring is enabled; the upload period is measured from this
     * moment.
     */
    private long lastUploadTime = 0;

    public RealPerfMon(String directory, Observer observer) {
        this.observer = observer;

        this.directory = directory;
        // A null directory skips the cleanup below, and the instance is left without a usable
        // directory.
        if (directory == null) {
            Debugger.w(TAG, "Fail directory null");
            return;
        }
        File d = new File(directory);
        // mkdirs creates any missing parents; exists() then tells whether the directory is there,
        // whether it was just created or already existed.
        d.mkdirs();
        if (d.exists()) {
            String[] files = d.list();
            // remove performance monitor files left from earlier runs
            for (String file : files) {
                String name = file;
                // Only names with the debug-pm- prefix are deleted, so other files in the same
                // directory are kept.
                if (name.startsWith(PM_FILENAME_PREFIX)) {
                    File f = new File(d, name);
                    f.delete();
                }
            }
        } else {
            Debugger.w(TAG, "Fail invalid directory");
            return;
        }    
    }

    @Override
    public synchronized void event(PerformanceMonitorEvent event) {
        if (!enabled)
            return;

        // A file is opened lazily on the first event after construction, after monitoring was
        // disabled, or after an earlier open failed.
        if (fout == null)
            openNewFile();

        if (fout != null) {
            try {
                String data = event.getCsvString() + "\n";
                fout.write(data.getBytes());
                fout.flush();
                Debugger.i(TAG, "logged event");
            } catch (IOException e) {
                Debugger.e(TAG, "fout.write failure");
            }
            // Checked after the line is written, so the triggering event lands in the file being
            // uploaded. For example, with the default period an event 3,600,001 ms after
            // lastUploadTime triggers an upload.
            if(System.currentTimeMillis() - lastUploadTime > uploadPeriod) {
                Debugger.i(TAG, "time to upload pm data");
                upload(); 
            }
        }
    }

    private synchronized void openNewFile() {
        Debugger.i(TAG, "openNewFile");

        lastUploadTime = System.currentTimeMillis();
        // The name is directory/debug-pm-<username>-<open time in ms>, the same prefix the
        // constructor deletes at start-up.
        currentDebugFile = directory + "/" + PM_FILENAME_PREFIX + username + "-" + Long.toString(lastUploadTime);
        File f = new File(currentDebugFile);
        try {
            if (fout != null) {
                fout.close();
            }
            fout = new PrintStream(new FileOutputStream(f, false));
            // Header line holding the username, the platform id in hex (255 becomes "ff") and the
            // software version.
            String header = username + "," + Integer.toHexString(platformId) + "," + softwareVersion + "\n";
            fout.write(header.getBytes());
        } catch (FileNotFoundException e) {
            Debugger.e(TAG, "FAILURE OPENING NEW FILE: " + f);
        } catch (IOException e) {
            Debugger.e(TAG, "fout.write failure");
        }
    }

    private synchronized void upload() {
        // The stream is closed before the uploader thread starts, so the file is complete on disk
        // when it is read.
        fout.close();
        fout = null;

        // Create a thread to upload, so that this fails independent of the main call processing thread
        Thread t = new Thread(new Uploader(currentDebugFile));
        t.start();

        // Open new file.
        openNewFile();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUploadPeriod(long uploadPeriod) {
        this.uploadPeriod = uploadPeriod;
    }

    public long getUploadPeriod() {
        return uploadPeriod;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            // Enabling restarts the upload period from now. Disabling closes the file, so the next
            // event after re-enabling starts a new one.
            if (enabled)
                lastUploadTime = System.currentTimeMillis();
            else {
                if (fout != null) {
                    fout.close();
                    fout = null;
                }
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }
    
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int id) {
        platformId = id;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
