/*
 * Callback pair for choosing an index and being told it changed.
 */
package com.dorvinex.common.ui;

public interface IndexListener {
    void onIndexSelected(int plyIndex);

    void onIndexChanged(int index);
}
