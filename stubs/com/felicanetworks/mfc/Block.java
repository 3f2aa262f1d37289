/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): one block of a service. */
package com.felicanetworks.mfc;

public class Block {
    private final int blockNo;

    public Block(int serviceCode, int blockNo) {
        this.blockNo = blockNo;
    }

    public int getBlockNo() {
        return blockNo;
    }
}
