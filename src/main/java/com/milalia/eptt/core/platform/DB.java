/*
 * Describes persistent storage: an int token is stored and read directly, but loadFile returns
 * only a boolean, so loaded bytes reach the caller solely through the registered Observer, which
 * must be set first and also receives completions and Observer.Error codes with a context string.
 */
package com.milalia.eptt.core.platform;

public interface DB {
    interface Observer {
        void storeFileComplete();

        void loadFileComplete(byte[] data);

        void error(int errno, String context);

        final class Error {
            public static final int ERROR_GENERAL = 0;
            public static final int ERROR_FILESYSTEM_FULL = 1;
            public static final int ERROR_FILE_DOES_NOT_EXIST = 2;
        }
    }

    boolean storeToken(int token);

    int getToken();

    boolean storeFile(String filename, byte[] data);

    boolean loadFile(String filename);

    void deleteFile(String filename);

    void deleteAllFilesWithPrefix(String prefix);

    void registerObserver(Observer listener);
}
