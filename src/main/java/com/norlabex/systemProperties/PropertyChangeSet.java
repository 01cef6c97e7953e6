package com.norlabex.systemProperties;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A container class for representing a set of configuration properties that need to
 * changed and persisted.
 */
public class PropertyChangeSet implements IPropertyChangeSet {

    /** If true, indicates that a restart is needed for the changes to
     * take effect.*/
    private boolean restartRequired;

    /** A map of property names mapped to their changed values. */
    private HashMap changedProperties;

    /**
     * Flag representing whether this change set has been successfully persisted.
     */
    private boolean m_saved = false;

    /** Constructs a new PropertyChangeSet instance. */
    public PropertyChangeSet() {
        this.changedProperties = new HashMap();
    }

    /** 
     * Gets the value of restartRequired
     * @return the value of restartRequired
     */
    public boolean isRestartRequired() {
        return this.restartRequired;
    }

    /**
     * Sets the value of restartRequired
     */
    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * Adds a property name and new value to the changed properties map.
     *
     * @param name property name
     * @param value new property value
     */
    public void addChangedProperty(String name, String value) {
        this.changedProperties.put(name, value);
    }

    /**
     * Gets the number of changed properties in this change set.
     * @return number of changed properties
     */
    public int getNumChangedProperties() {
        return this.changedProperties.size();
    }

    /**
     * Gets the new value for a property name.
     * @param name property name
     * @return new value for property
     */
    public String getChangedPropertyValue(String name) {
        return (String)this.changedProperties.get(name);
    }

    /**
     * Gets an iterator for the changed property names.
     * @return iterator for property names
     */
    public Iterator getChangedPropertyNames() {
        return this.changedProperties.keySet().iterator();
    }
    
    public boolean isSaved() {
        return this.m_saved;
    }
    
    public void setSaved() {
        this.m_saved = true;
    }
}
