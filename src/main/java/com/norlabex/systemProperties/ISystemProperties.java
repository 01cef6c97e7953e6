package com.norlabex.systemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * The interface to system properties.
 * <p>
 * This is the interface that should be programmed against for retrieving system
 * property values. There are two implementations of this interface namely:
 * <ul>
 * <li>
 * {@link SystemPropertiesInstance}</li>
 * <li>
 * {@link ExpandingSystemPropertiesInstance}</li>
 * </ul>
 * This interface is obtained using {@link SystemProperties#getInstance()}
 */
public interface ISystemProperties {
    
    // <editor-fold defaultstate="collapsed" desc="Getter Methods">
    /** 
     * Retrieve a property's default value from the system.
     *
     * @param propertyName The name of the property to retrieve.
     * @return a string specifying the property's default value.
     */
    public String getDefaultValue(final String propertyName);
    
    /**
     * Retrieve a property's value from the system. This differs from getDefaultValue, which reads
     * only the default; a value can be set through either setDefaultValue or setOverrideValue.
     */
    public String getValue(final String propertyName);
    
    /**
     * Retrieve a property's value as a long. This interface does not fix how a missing or
     * non-numeric value is reported, so callers should not rely on a particular result for one.
     */
    public long getValueAsLong(final String propertyName);
    
    /**
     * Retrieve a property's value as a boolean. This interface does not fix which strings count as
     * true, nor the result for a missing property.
     */
    public boolean getValueAsBoolean(String propertyName);
    
    /**
     * Retrieve a property's value as an int. As with getValueAsLong, the result for a missing,
     * non-numeric or out-of-range value is not fixed here.
     */
    public int getValueAsInt(final String propertyName);
    
    /**
     * Retrieve the value of a property within a named list. The list name and property name form
     * the same pair used by setDefaultValueOnList and setOverrideValueOnList, while
     * getDefaultValueFromList reads only the default side of that pair.
     */
    public String getValueFromList(final String propertyListName,
            final String propertyName);
    
    /**
     * Retrieve the description of a property, as set by setDescription.
     */
    public String getDescription(final String propertyName);
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Setter Methods">
    /**
     * Sets the default value for a property on the system.
     *
     * @param propertyName The name of the property to be set
     * @param propertyValue The defaultValue for the property to be set
     */
    public void setDefaultValue(final String propertyName,
            final String propertyValue);
    
    /**
     * This method will update the system properties with the new value for the property.
     *
     * @param propertyName The name of the property to be set
     * @param propertyValue The override value for this property.
     */
    public boolean setOverrideValue(final String propertyName,
            final String propertyValue);
    
    /** 
     * Sets the default value for property built of one list an one key.
     *
     * @param propertyListName The name of the list property/group element
     * @param propertyName The name of the property within that group
     * @param propertyValue The value to be set for this property
     */
    public void setDefaultValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue);
    
    /**
     * This method will update the system properties with the new
     * value for the property of a property name that goes with
     * a list name.
     *
     * @param propertyListName The name of the list to use.
     * @param propertyName The name of the property to be set.
     * @param propertyValue The override value for this property.
     */
    public boolean setOverrideValueOnList(final String propertyListName,
            final String propertyName,
            final String propertyValue);
    
    /**
     * Setter for the description of a property.
     * 
     * @param propertyName the name of the property who's description is to be set.
     * @param description the property's description.
     */
    public void setDescription(final String propertyName,
            final String description);
    // </editor-fold>
    
    public Map<String, String> getPropertyMap(final String listName);
    
    /**
     * Retrieve the default value of a property within a named list.
     */
    public String getDefaultValueFromList(final String listName,
            final String propertyName);
    
    /**
     * Load properties from the specified stream
     *
     * @param in The InputStream to load properties from
     * @exception IOException if an error occurs reading from the stream
     */
    public void loadProperties(final InputStream in) throws IOException;
    
    /**
     * Save the properties to the specified stream
     *
     * @param out The stream to save the properties to
     * @exception IOException if an error occurs writing to the stream
     */
    public void saveProperties(final OutputStream out) throws IOException;
    
    /**
     * Return the entire &lt;System&gt; object.
     *
     * @return SystemObject The SystemObject representing the &lt;System&gt; object
     */
    public SystemObject getSystemObject();
    
    /**
     * @return true if the named property requires a restart in order to take effect.
     */
    public boolean requiresRestart(String propertyName);
    
    /**
     * Removes the given property from the named list.
     *
     */
    public void removeListProperty(String listName, String listPropertyName);
    
    /**
     * Saves the override properties.
     *
     * @param changes A PropertyChangeSet representing all the changes needed
     * to be made to update the override properties.
     */
    public void saveOverrideProperties(final IPropertyChangeSet changes);
    
    /**
     * Get the URL of the overrides property file.
     * 
     * @return URL of the overrides
     */
    public URL getOverridesURL();
    
    /**
     * Determine if the named property is known to the system properties.
     *
     * @param propertyName The name of the property
     */
    public boolean hasProperty(String propertyName);
    
    /**
     * Get whether the named property is a list one or not.
     *
     * @param propertyName The name of the property
     */
    public boolean isListProperty(String propertyName);
    
}
