package com.zenrotro.speedtrap;

/**
 * Interface implemented in order to receive the index once it is available.
 */

public interface AlertIndexListener {
    /**
     * Called when the index is available.
     *
     * @param index Wrapper giving access to methods to query the cameras.
     */
    void onIndexLoaded(AlertIndex index);
}
