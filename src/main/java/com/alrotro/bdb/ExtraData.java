/*
 * Contract pairing a byte-array producer with a byte-array consumer; DataBuffer stores the
 * produced bytes.
 */
package com.alrotro.bdb;

public interface ExtraData {
    byte[] getBytes();
    void readBytes(byte[] data);
}
