/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): a chip or card error. */
package com.felicanetworks.mfc;

public class FelicaException extends Exception {
    private final int id;
    private final int statusFlag1;
    private final int statusFlag2;

    public FelicaException(int id, int statusFlag1, int statusFlag2) {
        super("FeliCa error " + id + " status " + statusFlag1 + "/" + statusFlag2);
        this.id = id;
        this.statusFlag1 = statusFlag1 & 0xff;
        this.statusFlag2 = statusFlag2 & 0xff;
    }

    public int getID() {
        return id;
    }

    public int getStatusFlag1() {
        return statusFlag1;
    }

    public int getStatusFlag2() {
        return statusFlag2;
    }
}
