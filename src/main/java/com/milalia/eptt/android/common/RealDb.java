/*
 * Stores app data as private files in the app's internal storage: a 16-bit token that is read and
 * written at once, whole data files, and bulk deletion for reset. Each whole-file load or store
 * runs on a new background thread, and only one load or store may run at a time. The reader and
 * writer fields mark that busy state under the object's monitor. Results arrive later through the
 * registered Observer, which must be set before loadFile or storeFile because the background tasks
 * call it without a null check. Storage-permission failures on writes also go to the Listener.
 */
package com.milalia.eptt.android.common;

import android.content.Context;

import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public final class RealDb implements DB {
    private static final String TAG = "RDB";
    private static final String TOKEN_FILE = "token-v2.txt";

    private Listener listener = null;
    private Observer observer = null;
    private Context ctx = null;
    /**
     * Non-null while a background load runs. Together with writer it is the busy flag that
     * loadFile and storeFile test, and readComplete clears it before the observer hears the
     * result.
     */
    private Reader reader = null;
    private Writer writer = null;

    public RealDb(Context context) {
        ctx = context;
    }

    /**
     * Receives the insufficient-privileges code when a token or file write throws
     * SecurityException, alongside any observer error.
     */
    public interface Listener {
        final class Error {
            public static final int ERROR_INSUFFICIENT_PRIVILEGES = 0;
        }
        public void error(int code, String message);
    }

    public void registerListener(Listener listener) {
        this.listener = listener;
    }

    public void reset()
    {
        // Delete all stored data files
        deleteFile(TOKEN_FILE);
        // Removes the numbered files 0.txt through 510.txt; the platform delete returns false for
        // a missing file rather than throwing, so absent files are passed over.
        for (int i = 0; i < 511; i++) {
            deleteFile(i + ".txt");
        }
        deleteFile("contacts.txt");
        deleteFile("groups.txt");
        deleteAllFilesWithPrefix("members-");
    }

    public void registerObserver(Observer obs) {
        observer = obs;
    }

    /**
     * Returns a value from 0 to 65535. A missing or unreadable file yields 0, so callers cannot
     * tell an absent token from a stored 0.
     */
    public int getToken() {
        int ret = 0;
        FileInputStream fis = null;

        try {
            fis = ctx.openFileInput(TOKEN_FILE);

            if (fis != null) {
                DataInputStream dis = new DataInputStream(fis);
                try {
                    // Only two bytes are read and storeToken keeps the low 16 bits, so storing
                    // 70000 reads back as 4464 (70000 - 65536), and storing -1 reads back as
                    // 65535.
                    ret = dis.readUnsignedShort();
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            Debugger.w(TAG, "DB: getToken: " + e.toString());
        }

        Debugger.i(TAG, "DB: ReadToken: " + Integer.toString(ret));

        return ret;
    }

    /**
     * Overwrites the token file with the token's low 16 bits. The result is true in every case, so
     * a failed write shows only in the log, in Debug.exception and, for SecurityException, in the
     * Listener.
     */
    public boolean storeToken(int token) {
        Debugger.i(TAG, "DB: WriteToken: " + Integer.toString(token) + " to " + TOKEN_FILE);

        try {
            FileOutputStream fos = ctx.openFileOutput(TOKEN_FILE, Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            try {
                dos.writeShort(token);
            } finally {
                dos.close();
            }
        } catch (Exception e) {
            Debugger.w(TAG, "DB: storeToken: " + e.toString());
            Debug.exception(e);
            if (e instanceof SecurityException) {
                if (listener != null) {
                    listener.error(Listener.Error.ERROR_INSUFFICIENT_PRIVILEGES, e.toString());
                }
            }
        }

        return true;
    }

    /**
     * Starts a background read of the whole file and returns true, or returns false at once if a
     * load or store is already running. The bytes or an error arrive later through the observer.
     */
    public synchronized boolean loadFile(String fileName) {
        if (reader != null || writer != null) {
            Debugger.i(TAG, "DB: Busy: " + reader + ", " + writer);
            return false;
        }

        reader = new Reader(this, fileName);

        Thread readerThread = new Thread(reader);
        readerThread.start();

        return true;
    }

    /**
     * The data array is kept by reference for the writer thread, so the caller should not change
     * it until storeFileComplete or error arrives.
     */
    public synchronized boolean storeFile(String fileName, byte[] data) {
        if (reader != null || writer != null) {
            Debugger.i(TAG, "DB: Busy: " + reader + ", " + writer);
            return false;
        }

        writer = new Writer(this, fileName, data);

        Thread writerThread = new Thread(writer);
        writerThread.start();

        return true;
    }

    public void deleteFile(String fileName) {
        try {
            ctx.deleteFile(fileName);
        } catch (Exception exception) {
            /* Ignored */
        }
    }

    /**
     * listFiles returns null when the files directory cannot be listed, hence the check. A match
     * that fails to delete is left in place without notice.
     */
    public void deleteAllFilesWithPrefix(final String prefix) {
        File rootDir = ctx.getFilesDir();
        File[] list = rootDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                list[i].delete();
            }
        }
    }

    /**
     * Runs on the worker thread but shares the monitor with loadFile and storeFile, so the next
     * caller sees the cleared busy flag.
     */
    private synchronized void readComplete() {
        reader = null;
    }

    private synchronized void writeComplete() {
        writer = null;
    }

    private final class Reader implements Runnable {
        private RealDb db = null;
        private String fileName = null;

        public Reader(RealDb db, String fileName) {
            this.db = db;
            this.fileName = fileName;
        }

        public void run() {
            FileInputStream fis = null;
            byte[] data = null;
            try {
                fis = ctx.openFileInput(fileName);
            } catch (Exception e) {
                Debugger.w(TAG, "DB: Fail Reader.run: Connector.open: " + e.toString());
                // The busy flag is cleared before the observer is notified, so the observer may
                // start another load or store from inside its callback.
                db.readComplete();
                db.observer.error(Observer.Error.ERROR_FILE_DOES_NOT_EXIST, e.toString());
                return;
            }

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Reads one byte per call until end of stream (-1) and buffers the whole file in
                // memory.
                for (int r = fis.read(); r >= 0; r = fis.read()) {
                    baos.write(r);
                }

                fis.close();
                data = baos.toByteArray();
            } catch (Exception exception) {
                Debugger.w(TAG, "DB: Fail Reader.run: file.read: " + exception.toString());
                Debug.exception(exception);

                try {
                    fis.close();
                } catch (Exception exception2) {
                }

                db.readComplete();
                db.observer.error(Observer.Error.ERROR_GENERAL, exception.toString());
                return;
            }

            db.readComplete();
            db.observer.loadFileComplete(data);
        }
    }

    private final class Writer implements Runnable {
        private RealDb db = null;
        private String fileName = null;
        private byte[] data = null;

        public Writer(RealDb db, String fileName, byte[] data) {
            this.db = db;
            this.fileName = fileName;
            this.data = data;
        }

        public void run() {
            FileOutputStream fos = null;

            try {
                fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            } catch (Exception exception) {
                Debugger.w(TAG, "DB: Writer.run: open: " + fileName + ": " + exception.toString());
                Debug.exception(exception);
                db.writeComplete();
                db.observer.error(Observer.Error.ERROR_GENERAL, exception.toString());
                if (exception instanceof SecurityException && listener != null) {
                    db.listener.error(Listener.Error.ERROR_INSUFFICIENT_PRIVILEGES, exception.toString());
                } else if (exception instanceof IOException) {
                    Debugger.w(TAG, "DB: Writer.run: open: IOException");
                }
                return;
            }

            try {
                fos.write(data);
                fos.close();
            } catch (Exception exception) {
                Debugger.w(TAG, "DB: Writer.run: write: " + fileName + ": " + exception.toString());
                Debug.exception(exception);

                try {
                    fos.close();
                } catch (Exception exception2) {
                }

                db.writeComplete();
                // Any failure during write or close is reported as filesystem full, whatever its
                // actual cause.
                db.observer.error(Observer.Error.ERROR_FILESYSTEM_FULL, exception.toString());
                return;
            }

            db.writeComplete();
            db.observer.storeFileComplete();
        }
    }
}
