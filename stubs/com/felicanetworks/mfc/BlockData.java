/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): a block and what to write to it. */
package com.felicanetworks.mfc;

public class BlockData {
    private final Block block;
    private final RandomData data;

    public BlockData(Block block, RandomData data) {
        this.block = block;
        this.data = data;
    }

    public Block getBlock() {
        return block;
    }

    public RandomData getData() {
        return data;
    }
}
