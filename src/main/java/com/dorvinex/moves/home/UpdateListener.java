/*
 * Callback UpdateChecker uses to report an update record passing its version check.
 */
package com.dorvinex.moves.home;

import com.dorvinex.moves.pojo.UpdatePojo;

public interface UpdateListener {
    void onUpdateAvailable(UpdatePojo update);
}
