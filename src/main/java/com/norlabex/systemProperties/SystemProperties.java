package com.norlabex.systemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * This is a utility class providing static methods to instantiate and retrieve
 * the shared {@link ISystemProperties} instances.
 * 
 * The instances are created on first use. This is not limited to the first
 * call to getInstance. That is, other static methods in this class call the
 * same logic to create the instances if they do not exist.
 */
public class SystemProperties {
    
    private static final String KANAPROPERTIESURLPROPERTY = "com.kana.properties.url";
    
    /** The singleton instance of ISystemProperties that does property expansion.  */
    private static ISystemProperties instance = null;
    
    /**
     * The singleton instance of ISystemProperties that does *not* do property
     * expansion. This instance should only be used directly where the values
     * read, just for display purposes, must not have property expansion
     * applied. Values read from it will not be expanded and may appear to
     * look wrong.
     */
    private static ISystemProperties nonExpandingInstance = null;
    
    // <editor-fold defaultstate="collapsed" desc="Property Instance">
    /**
     * Retrieve the same instance of the Properties object. This instance has
     * property expansion applied to its properties.
     * 
     * @see SystemProperties#getNonExpandingInstance()
     */
    public static ISystemProperties getInstance() {
        if (null == instance) {
            initialiseInstances();
        }
        return instance;
    }
    
    /**
     * Retrieve the same instance of the Properties object. This instance does
     * not have property expansion applied to its properties. Developers should
     * be wary of using this instance as it may produce incorrect behaviour when
     * the expanded value is expected.
     * 
     * @see SystemProperties#getInstance()
     */
    public static ISystemProperties getNonExpandingInstance() {
        if (null == nonExpandingInstance) {
            initialiseInstances();
        }
        return nonExpandingInstance;
    }
    
    /**
     * This method allows tests to use their own implementation. This can cause problems if there
     * is more than one test harness (e.g. org.junit.runner.JUnitCore) running 
     * concurrently.
     * 
     * @param newInstance an instance of the test implementation of {@link ISystemProperties}
     * @return the previous singleton instance
     */
    public static synchronized ISystemProperties setTestInstance(final ISystemProperties newInstance) {
        ISystemProperties oldInstance = instance;
        
        instance = newInstance;
        nonExpandingInstance = newInstance;
        
        return oldInstance;
    }
    
    /**
     * Atomically set the shared instances to ensure that the expanding
     * property instance has its delegate assigned.
     */
    private static synchronized void initialiseInstances() {
        if (instance == null) {
            // Read the configuration properties first.
            loadConfigurationProperties();
            
            SystemPropertiesInstance systemPropertiesInstance = new SystemPropertiesInstance();
            
            nonExpandingInstance = systemPropertiesInstance;
            instance = new ExpandingSystemPropertiesInstance(
                    systemPropertiesInstance);
        }
    }
    
    /**
     * For testing only: nulls out the expanding instance so that it is
     * created again on next use.
     */
    public static void clearInstance() {
        instance = null;
        
    }
    
    /** 
     * get the default value of a single property.
     * For Properties within a list please look at getValueFromList method.
     *
     * @return the default value for a given Property
     * @see #getValueFromList(String, String)
     */
    public static String getDefaultValue(final String propertyName) {
        return getInstance().getDefaultValue(propertyName);
    }
    
    /**
     * get the current (override) value for a given property key.
     *
     * @return a string representation of the current value for a given property key,
     * or null if not found.
     */
    public static String getValue(final String propertyName) {
        return getInstance().getValue(propertyName);
    }
    
    public static long getValueAsLong(final String propertyName) {
        return getInstance().getValueAsLong(propertyName);
    }
    
    public static boolean getValueAsBoolean(final String propertyName) {
        return getInstance().getValueAsBoolean(propertyName);
    }
    
    public static Map getPropertyMap(final String propertyListName) {
        return getInstance().getPropertyMap(propertyListName);
    }
    
    public static int getValueAsInt(final String propertyName) {
        return getInstance().getValueAsInt(propertyName);
    }
    
    /**
     * Get the value for a Property that belongs to a particular list.
     *
     * @param propertyListName - The name of the list
     * @param propertyName - The property name within the list
     * @return the value for the requested key.
     */
    public static String getValueFromList(final String propertyListName,
            final String propertyName) {
        return getInstance().getValueFromList(propertyListName, propertyName);
    }
    
    /**
     * @return The description for a given property.
     */
    public static String getDescription(final String propertyName) {
        return getInstance().getDescription(propertyName);
    }
    
    /**
     * Set the override (current) value for a given key.
     * 
     * @param propertyName property name
     * @param propertyValue the string representation of the property value
     *
     * @see #setOverrideValueOnList(String, String, String)
     */
    public static boolean setOverrideValue(final String propertyName,
            final String propertyValue) {
        return getInstance().setOverrideValue(propertyName, propertyValue);
    }
    
    /**
     * Set the override (current) value for a given list name and a given property.
     *
     * @param propertyListName list name of the property
     * @param propertyName property name
     * @param propertyValue the string representation of the property value
     */
    public static boolean setOverrideValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue) {
        return getInstance().setOverrideValueOnList(propertyListName,
                propertyName, propertyValue);
    }
    
    private static void loadConfigurationProperties() {
        Properties properties = new Properties();
        FileInputStream input = null;
        try {
            String propertiesFile = System
                    .getProperty(KANAPROPERTIESURLPROPERTY);
            
            if (null != propertiesFile && !propertiesFile.isEmpty()) {
                URI uri = new URI(propertiesFile);
                
                input = new FileInputStream(new File(uri));
                properties.load(input);
                
                // copy every loaded entry into the Java system properties
                Enumeration propertyNames = properties.propertyNames();
                while (propertyNames.hasMoreElements()) {
                    String key = (String) propertyNames.nextElement();
                    System.setProperty(key, properties.getProperty(key));
                }
            }
            
        }
        
        catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        }
        
        catch (IOException ioe) {
            ioe.printStackTrace(System.err);
        }
        
        catch (URISyntaxException urise) {
            urise.printStackTrace(System.err);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    // </editor-fold>
    
}
