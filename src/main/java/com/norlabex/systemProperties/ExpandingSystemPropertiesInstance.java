package com.norlabex.systemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is used to wrap an instance of ISystemProperties, except that all the
 * calls that return values as strings will first look up the value with the
 * non-expanding instance and then apply property value expansion to the value
 * if required and then return the expanded value. If the value is to be further
 * converted to boolean/int etc then the conversion will occur after the
 * expansion.
 */
public class ExpandingSystemPropertiesInstance implements ISystemProperties,
        IOnChangeListener {
    
    /**
     * Store the delegated instance to which most calls are forwarded directly.
     */
    private final ISystemProperties delegatedSystemProperties;
    
    public abstract static class PropertyValue {
        
        public boolean booleanValue() {
            return SystemPropertiesUtil.convertToBoolean(stringValue());
        }
        
        abstract public String stringValue();
        
        /**
         * Overridden by sub-classes whose value is already an int.
         */
        public int intValue() {
            return SystemPropertiesUtil.convertToInt(stringValue());
        }
        
        /**
         * Overridden by sub-classes whose value is already a long.
         */
        public long longValue() {
            return SystemPropertiesUtil.convertToLong(stringValue());
        }
    }
    
    public static class BooleanPropertyValue extends PropertyValue {
        private final boolean value;
        
        public BooleanPropertyValue(boolean value) {
            this.value = value;
        }
        
        public boolean booleanValue() {
            return this.value;
        }
        
        public String stringValue() {
            return Boolean.toString(this.value);
        }
    }
    
    public static class StringPropertyValue extends PropertyValue {
        private final String value;
        
        public StringPropertyValue(String value) {
            this.value = value;
        }
        
        public String stringValue() {
            return this.value;
        }
    }
    
    public class IntPropertyValue extends PropertyValue {
        private final int value;
        
        public IntPropertyValue(int value) {
            this.value = value;
        }
        
        public int intValue() {
            return this.value;
        }
        
        public String stringValue() {
            return Integer.toString(this.value);
        }
    }
    
    public class LongPropertyValue extends PropertyValue {
        private final long value;
        
        public LongPropertyValue(long value) {
            this.value = value;
        }
        
        public long longValue() {
            return this.value;
        }
        
        public String stringValue() {
            return Long.toString(this.value);
        }
    }
    
    /**
     * Caches the property values so that we don't have to expand the
     * value everytime.
     */
    private final Map<String, PropertyValue> cache = Collections
            .synchronizedMap(new HashMap<String, PropertyValue>());
    
    public ExpandingSystemPropertiesInstance(
            final SystemPropertiesInstance systemProperties) {
        systemProperties.registerOnChangeListener(this);
        this.delegatedSystemProperties = systemProperties;
    }
    
    public String getDefaultValue(final String propertyName) {
        return this.delegatedSystemProperties.getDefaultValue(propertyName);
    }
    
    public String getDefaultValueFromList(final String listName,
            final String propertyName) {
        return this.delegatedSystemProperties.getDefaultValueFromList(listName,
                propertyName);
    }
    
    public String getDescription(final String propertyName) {
        return this.delegatedSystemProperties.getDescription(propertyName);
    }
    
    public URL getOverridesURL() {
        return this.delegatedSystemProperties.getOverridesURL();
    }
    
    /**
     * Returns the property map with the property value expansion applied to the
     * values.
     */
    public Map<String, String> getPropertyMap(final String listName) {
        Map<String, String> propertyMap = this.delegatedSystemProperties
                .getPropertyMap(listName);
        
        if (propertyMap != null) {
            propertyMap = this.expandPropertyMapValues(listName, propertyMap);
        }
        return propertyMap;
    }
    
    /**
     * Returns a map with property value expansion applied to the values.
     */
    @SuppressWarnings("unchecked")
    private Map expandPropertyMapValues(final String listName,
            final Map<String, String> originalMap) {
        final Map map = new HashMap();
        
        final Iterator<Map.Entry<String, String>> iter = originalMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, String> entry = iter.next();
            final String propertyName = entry.getKey();
            String propertyValue = entry.getValue();
            
            if (shouldExpandValue(propertyValue)) {
                propertyValue = expandPropertyValue(listName, propertyValue,
                        new HashSet());
            }
            
            map.put(propertyName, propertyValue);
        }
        
        return map;
    }
    
    public SystemObject getSystemObject() {
        return this.delegatedSystemProperties.getSystemObject();
    }
    
    public String getValue(final String propertyName) {
        PropertyValue propertyValue;
        
        if (null == (propertyValue = cacheGet(propertyName))) {
            final String value = getExpandedValue(propertyName);
            cacheAdd(propertyName, propertyValue = new StringPropertyValue(
                    value));
        }
        return propertyValue.stringValue();
    }
    
    /**
     * Gets a value and applies property value expansion to the value. Typically
     * the value of the property will be ${propertyName} where <tt>propertyName</tt>
     * is the name of a property. The non-expanding instance is checked first
     * for the raw value and if this isn't found then the Java system properties
     * are checked. If the value contains a cyclic reference to the
     * property then the Java system property
     * {@link System#getProperty(java.lang.String)} will be used instead.
     *
     * @param propertyName the name of the property whose value is to be
     * retrieved.
     * @return the expanded value.
     */
    private String getExpandedValue(final String propertyName) {
        return getValue(propertyName, new HashSet());
    }
    
    private String getValue(final String propertyName, final Set namesBeingExpanded) {
        String value = this.delegatedSystemProperties.getValue(propertyName);
        if (null == value) {
            value = System.getProperty(propertyName);
        }
        if (shouldExpandValue(value)) {
            value = expandPropertyValue(propertyName, value, namesBeingExpanded);
        }
        return value;
    }
    
    public boolean getValueAsBoolean(final String propertyName) {
        PropertyValue propertyValue;
        
        if (null == (propertyValue = cacheGet(propertyName))) {
            final String value = getExpandedValue(propertyName);
            cacheAdd(propertyName, propertyValue = new BooleanPropertyValue(
                    SystemPropertiesUtil.convertToBoolean(value)));
        }
        return propertyValue.booleanValue();
    }
    
    private void cacheAdd(final String propertyName, final PropertyValue propertyValue) {
        this.cache.put(propertyName, propertyValue);
    }
    
    private PropertyValue cacheGet(final String propertyName) {
        return this.cache.get(propertyName);
    }
    
    public int getValueAsInt(final String propertyName) {
        PropertyValue propertyValue;
        
        if (null == (propertyValue = cacheGet(propertyName))) {
            final String value = getExpandedValue(propertyName);
            cacheAdd(propertyName, propertyValue = new IntPropertyValue(
                    SystemPropertiesUtil.convertToInt(value)));
        }
        return propertyValue.intValue();
    }
    
    public long getValueAsLong(final String propertyName) {
        PropertyValue propertyValue;
        
        if (null == (propertyValue = cacheGet(propertyName))) {
            final String value = getExpandedValue(propertyName);
            cacheAdd(propertyName, propertyValue = new LongPropertyValue(
                    SystemPropertiesUtil.convertToLong(value)));
        }
        return propertyValue.longValue();
    }
    
    public String getValueFromList(final String propertyListName,
            final String propertyName) {
        final String listPropertyName = propertyListName + ":" + propertyName;
        
        PropertyValue propertyValue;
        if (null == (propertyValue = cacheGet(listPropertyName))) {
            String value = this.delegatedSystemProperties.getValueFromList(
                    propertyListName, propertyName);
            
            if (shouldExpandValue(value)) {
                value = expandPropertyValue(propertyListName, value,
                        new HashSet());
            }
            cacheAdd(listPropertyName, propertyValue = new StringPropertyValue(
                    value));
        }
        return propertyValue.stringValue();
    }
    
    public void loadProperties(final InputStream in) throws IOException {
        this.delegatedSystemProperties.loadProperties(in);
    }
    
    public void removeListProperty(final String listName,
            final String listPropertyName) {
        this.delegatedSystemProperties.removeListProperty(listName,
                listPropertyName);
    }
    
    public boolean requiresRestart(final String propertyName) {
        return this.delegatedSystemProperties.requiresRestart(propertyName);
    }
    
    public void saveOverrideProperties(final IPropertyChangeSet changes) {
        this.delegatedSystemProperties.saveOverrideProperties(changes);
    }
    
    public void saveProperties(final OutputStream out) throws IOException {
        this.delegatedSystemProperties.saveProperties(out);
    }
    
    public void setDefaultValue(final String propertyName,
            final String propertyValue) {
        this.delegatedSystemProperties
                .setDefaultValue(propertyName, propertyValue);
    }
    
    public void onChange() {
        /*
         * We can't really work out precisely what has changed and therefore
         * what needs to be removed so just clear the whole cache.
         */
        this.cache.clear();
    }
    
    public void setDefaultValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue) {
        this.delegatedSystemProperties.setDefaultValueOnList(propertyListName,
                propertyName, propertyValue);
    }
    
    public void setDescription(final String propertyName, final String description) {
        this.delegatedSystemProperties.setDescription(propertyName, description);
    }
    
    public boolean setOverrideValue(final String propertyName,
            final String propertyValue) {
        return this.delegatedSystemProperties.setOverrideValue(propertyName,
                propertyValue);
    }
    
    public boolean setOverrideValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue) {
        return this.delegatedSystemProperties.setOverrideValueOnList(
                propertyListName, propertyName, propertyValue);
    }
    
    public boolean hasProperty(final String propertyName) {
        return this.delegatedSystemProperties.hasProperty(propertyName);
    }
    
    public boolean isListProperty(final String propertyName) {
        return this.delegatedSystemProperties.isListProperty(propertyName);
    }
    
    private boolean shouldExpandValue(final String value) {
        return null != value && -1 != value.indexOf('$');
    }
    
    /**
     * Expand a system property value. This looks for ${SOME_PROPERTY} style
     * property references, and replaces those with referenced values. A system
     * property value should generally be left unexpanded, so that it will
     * inherit changes made to other values, e.g. ${DIR_HOME}\bar
     * where ${DIR_HOME} is defined as c:\somethingElse => c:\somethingElse\bar
     *
     * @param namesBeingExpanded This is used as a way of tracking the configuration
     * properties that are now being expanded on entry to this method as there
     * may be other recursive callers of this method currently on the stack that
     * will also be expanding property values. Thus we can't simply use a field
     * in this class to hold this value. It is left unchanged when this method
     * returns.
     * 
     * @see #getExpandedValue(String)
     */
    private String expandPropertyValue(final String systemPropertyName, 
            final String systemPropertyValue, final Set namesBeingExpanded) {
        
        // if a property is already being expanded, return the java system
        //   property, this avoids circular definitions like
        //   <Property defaultValue="${foo}">foo</Property>
        
        if (namesBeingExpanded.contains(systemPropertyName))
            return System.getProperty(systemPropertyName);
        
        namesBeingExpanded.add(systemPropertyName);
        
        // this is the regex for ${anything_like_this}
        final String patternString = "(\\$\\{(.*?)\\})";
        
        // this is the regex for extracting the parts
        final Pattern pattern = Pattern.compile(patternString);
        final Matcher matcher = pattern.matcher(systemPropertyValue);
        final StringBuffer expandedValue = new StringBuffer();
        
        // pretty much a standard implementation
        while (matcher.find()) {
            final String referencedPropertyName = matcher.group(2);
            
            // get the system/java property to replace this
            String replacementValue = getSystemOrJavaPropertyValue(
                    referencedPropertyName, namesBeingExpanded);
            
            // replace this ${value} with the original, unexpanded to avoid
            //   side effects like replacing the var with 'null'
            if (replacementValue == null) {
                replacementValue = matcher.group(1);
            }
            
            /* makes expansion robust in the case that replacement contains
            *  reg. expr. elements like back slashes */

            replacementValue = replacementValue.replace("\\", "\\\\");
            replacementValue = replacementValue.replace("$", "\\$");
            
            matcher.appendReplacement(expandedValue, replacementValue);
        }
        
        // need to add the tail to cover the unmatched bit in the orig string
        matcher.appendTail(expandedValue);
        
        namesBeingExpanded.remove(systemPropertyName);
        
        return expandedValue.toString();
    }
    
    /**
     * Check that the property is a known configuration property and if it isn't
     * then look up the property as an ordinary Java system property. The
     * assumption that is being made is that there isn't going to be a
     * configuration property that happens to have the same name as a Java system
     * property. If there is then the results of this method may surprise the
     * unwary. List properties can't be expanded and yield <code>null</code>.
     * 
     * @param propertyName the name of the property whose value is to be
     * retrieved.
     * @return the value for the property; may be <code>null</code>.
     */
    private String getSystemOrJavaPropertyValue(final String propertyName,
            final Set namesBeingExpanded) {
        String propertyValue = null;
        
        if (hasProperty(propertyName)) {
            if (!isListProperty(propertyName)) {
                propertyValue = getValue(propertyName, namesBeingExpanded);
            }
        } else {
            propertyValue = System.getProperty(propertyName);
        }
        
        return propertyValue;
    }
}
