package com.norlabex.systemProperties;

/**
 * Used to listen for changes to the system properties.
 */
interface IOnChangeListener {
    
    /**
     * Called when the system properties are changed.
     */
    public void onChange();
    
}
