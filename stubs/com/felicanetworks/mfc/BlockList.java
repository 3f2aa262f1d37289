/* Stand-in for the FeliCa device library (com.felicanetworks.mfc, not served): blocks to read. */
package com.felicanetworks.mfc;

import java.util.ArrayList;

public class BlockList extends ArrayList<Block> {
}
