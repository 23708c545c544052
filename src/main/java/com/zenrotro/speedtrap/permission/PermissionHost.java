package com.zenrotro.speedtrap.permission;

/**
 * Interface that resembles an Activity able to request permissions
 */

public interface PermissionHost {

    /**
     * The rationale dialog casts its activity to this interface, so any activity that shows it
     * must implement it.
     */
    PermissionHelper getPermissionHelper();

}
