/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): one block of a service. */
package com.felicanetworks.mfc;

public class Block {
    private final int serviceCode;
    private final int blockNo;

    public Block(int serviceCode, int blockNo) {
        this.serviceCode = serviceCode;
        this.blockNo = blockNo;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public int getBlockNo() {
        return blockNo;
    }
}
