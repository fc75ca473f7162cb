/*
 * Unchecked exception that only carries a message, so callers need not declare it.
 */
package com.milalia.eptt.core.voiceprivacy;

public class KeyInvalidException extends RuntimeException {
    public KeyInvalidException(String msg) {
        super(msg);
    }
}
