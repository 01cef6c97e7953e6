package com.norlabex.systemProperties;

/**
 * The interface definition for a set of changes used to write a list of
 * properties to a file.
 */
public interface IPropertyChangeSet {
    
    /**
     * Determine if this change set has been successfully saved.
     *
     * @return true if this change set has been saved
     */
    public boolean isSaved();
    
    /**
     * Set that this change set has been successfully saved.
     */
    public void setSaved();
}
