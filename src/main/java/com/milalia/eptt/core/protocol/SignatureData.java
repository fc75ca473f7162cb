/*
 * Mutable holder for one signature's index, IV, MAC, data, offset and length.
 */
package com.milalia.eptt.core.protocol;

/**
 * Structure holding signature data.
 */
 public final class SignatureData {
        public int index;
        public byte[] iv;
        public int length;
        public int offset;
        public byte[] mac;
        public byte[] data;
}
