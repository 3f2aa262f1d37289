/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): 16 bytes of a block. */
package com.felicanetworks.mfc;

public class RandomData {
    private final byte[] bytes;

    public RandomData(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
