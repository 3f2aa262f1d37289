/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): blocks to write. */
package com.felicanetworks.mfc;

import java.util.ArrayList;

public class BlockDataList extends ArrayList<BlockData> {
}
