package com.norlabex.systemProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The implementation of {@link ISystemProperties} that does *not* do property
 * expansion. The property definitions are read from the system properties
 * document named by the Java system property
 * <code>com.kana.systemProperties.url</code> and the override values from the
 * properties file named by <code>com.kana.overrides.url</code>.
 * <p>
 * An entry of a list is keyed <code>LIST:NAME</code> wherever a single
 * property is keyed by its name: among the defaults, the descriptions, the
 * restart flags and the overrides.
 */
public class SystemPropertiesInstance implements ISystemProperties {
    
    /**
     * Names the URI of the system properties document. It is handed straight to
     * DocumentBuilder.parse, so it must be a URI, not a plain file path.
     */
    private static final String SYSTEMPROPERTIESURLPROPERTY = "com.kana.systemProperties.url";
    
    /**
     * Names the URL of the overrides file. Saving writes to this URL's decoded path, so only a
     * file: URL can be saved to.
     */
    private static final String OVERRIDESURLPROPERTY = "com.kana.overrides.url";
    
    /** The &lt;System&gt; object of the system properties document. */
    private final SystemObject systemObject;
    
    /** The URL of the overrides file, or null. */
    private URL overridesURL = null;
    
    /** The default values, keyed by property name or LIST:NAME. */
    private final Map<String, String> defaultValues = new HashMap<String, String>();
    
    /** The descriptions, keyed by property name or LIST:NAME. */
    private final Map<String, String> descriptions = new HashMap<String, String>();
    
    /** The properties that require a restart, by property name or LIST:NAME. */
    private final Set<String> restartProperties = new HashSet<String>();
    
    /** The entry names of each list property. */
    private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();
    
    /** The override values, keyed by property name or LIST:NAME. */
    private final Properties overrides = new Properties();
    
    /**
     * Listeners are called in registration order on every change, and a listener registered twice
     * is called twice.
     */
    private final List<IOnChangeListener> onChangeListeners = new ArrayList<IOnChangeListener>();
    
    /**
     * Reads the system properties document and then the overrides file, if
     * it exists. A file that can't be read is reported on System.err and the
     * instance starts without it.
     */
    public SystemPropertiesInstance() {
        // Stays null when the property is unset or parsing fails; a missing document leaves no
        // groups and no properties.
        Document document = null;
        String documentURL = System.getProperty(SYSTEMPROPERTIESURLPROPERTY);
        if (null != documentURL) {
            try {
                document = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().parse(documentURL);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace(System.err);
            }
        }
        this.systemObject = new SystemObject(document);
        // The definitions must be read before the overrides, because setOverride drops every key
        // that has no default yet.
        addGroups(this.systemObject.getGroups());
        
        String overridesFile = System.getProperty(OVERRIDESURLPROPERTY);
        if (null != overridesFile) {
            try {
                // The URL is kept even when the file does not exist yet, so that a first save can
                // create it.
                this.overridesURL = new URL(overridesFile);
                try (InputStream in = this.overridesURL.openStream()) {
                    loadProperties(in);
                }
            } catch (FileNotFoundException e) {
                // no overrides have been saved yet
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }
        }
    }
    
    /** Adds the properties of the groups and of all their subgroups. */
    private void addGroups(final List groups) {
        // Raw lists: any element that is not a SystemGroup or SystemProperty fails the cast with
        // ClassCastException.
        for (Object group : groups) {
            for (Object property : ((SystemGroup) group).getProperties()) {
                SystemProperty systemProperty = (SystemProperty) property;
                String key = systemProperty.getName();
                // A list entry is keyed LIST:NAME, so the same name can sit in several lists and
                // also as a plain property. A later definition of the same key replaces its
                // default and description, but a restart flag, once set, stays.
                if (!systemProperty.getList().isEmpty()) {
                    key = listKey(systemProperty.getList(), key);
                    addListEntry(systemProperty.getList(), systemProperty.getName());
                }
                this.defaultValues.put(key, systemProperty.getDefaultValue());
                this.descriptions.put(key, systemProperty.getDescription());
                if (systemProperty.isRequiresRestart()) {
                    this.restartProperties.add(key);
                }
            }
            // Depth first: a subgroup is read after its parent's properties, so on a duplicate key
            // the subgroup's definition wins.
            addGroups(((SystemGroup) group).getSubGroups());
        }
    }
    
    private static String listKey(final String listName, final String propertyName) {
        // For example, "MAIL_HOSTS" and "backup" give "MAIL_HOSTS:backup".
        return listName + ":" + propertyName;
    }
    
    private void addListEntry(final String listName, final String propertyName) {
        Set<String> entries = this.lists.get(listName);
        if (null == entries) {
            // Keeps entries in the order they were first added; adding a name again changes
            // nothing.
            this.lists.put(listName, entries = new LinkedHashSet<String>());
        }
        entries.add(propertyName);
    }
    
    /**
     * Registers a listener that is called whenever a value, a default, a
     * description or a list changes.
     */
    void registerOnChangeListener(final IOnChangeListener listener) {
        this.onChangeListeners.add(listener);
    }
    
    private void fireOnChange() {
        for (IOnChangeListener listener : this.onChangeListeners) {
            listener.onChange();
        }
    }
    
    public String getDefaultValue(final String propertyName) {
        return this.defaultValues.get(propertyName);
    }
    
    public String getDefaultValueFromList(final String listName,
            final String propertyName) {
        return getDefaultValue(listKey(listName, propertyName));
    }
    
    /**
     * @return the override value where one is set, else the default value;
     * null for an unknown property.
     */
    public String getValue(final String propertyName) {
        // An existing override wins even when it is the empty string.
        return this.overrides.getProperty(propertyName,
                getDefaultValue(propertyName));
    }
    
    public long getValueAsLong(final String propertyName) {
        return SystemPropertiesUtil.convertToLong(getValue(propertyName));
    }
    
    public boolean getValueAsBoolean(final String propertyName) {
        return SystemPropertiesUtil.convertToBoolean(getValue(propertyName));
    }
    
    public int getValueAsInt(final String propertyName) {
        return SystemPropertiesUtil.convertToInt(getValue(propertyName));
    }
    
    public String getValueFromList(final String propertyListName,
            final String propertyName) {
        return getValue(listKey(propertyListName, propertyName));
    }
    
    public String getDescription(final String propertyName) {
        return this.descriptions.get(propertyName);
    }
    
    public void setDefaultValue(final String propertyName,
            final String propertyValue) {
        // Accepts any name, so it can define a new property, after which overrides for that
        // property are accepted. Listeners fire even when the value is unchanged.
        this.defaultValues.put(propertyName, propertyValue);
        fireOnChange();
    }
    
    /**
     * Sets the override value of a property, or clears it when the value is
     * null.
     *
     * @param key the property name or LIST:NAME
     * @return false for an unknown property, true otherwise.
     */
    private boolean setOverride(final String key, final String propertyValue) {
        // Overrides never create properties, so stale keys in an overrides file or change set are
        // dropped.
        if (!this.defaultValues.containsKey(key)) {
            return false;
        }
        if (null == propertyValue) {
            // Null means clear: Properties cannot hold a null value.
            this.overrides.remove(key);
        } else {
            this.overrides.setProperty(key, propertyValue);
        }
        fireOnChange();
        return true;
    }
    
    public boolean setOverrideValue(final String propertyName,
            final String propertyValue) {
        return setOverride(propertyName, propertyValue);
    }
    
    public void setDefaultValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue) {
        // The entry is registered first so that getPropertyMap lists it; this creates the list
        // when it is absent.
        addListEntry(propertyListName, propertyName);
        setDefaultValue(listKey(propertyListName, propertyName), propertyValue);
    }
    
    public boolean setOverrideValueOnList(final String propertyListName,
            final String propertyName, final String propertyValue) {
        // Adds no entry, so the entry must already have a default.
        return setOverride(listKey(propertyListName, propertyName), propertyValue);
    }
    
    public void setDescription(final String propertyName,
            final String description) {
        this.descriptions.put(propertyName, description);
        fireOnChange();
    }
    
    /**
     * @return a new map of the list's entry names to their values, or null
     * for an unknown list.
     */
    public Map<String, String> getPropertyMap(final String listName) {
        Set<String> entries = this.lists.get(listName);
        if (null == entries) {
            return null;
        }
        // A HashMap does not keep the entries' order.
        Map<String, String> propertyMap = new HashMap<String, String>();
        for (String propertyName : entries) {
            propertyMap.put(propertyName, getValueFromList(listName, propertyName));
        }
        return propertyMap;
    }
    
    /**
     * Loads override values: a key NAME sets the property NAME, a key
     * LIST:NAME the entry NAME of list LIST. Keys of unknown properties are
     * ignored.
     */
    public void loadProperties(final InputStream in) throws IOException {
        Properties properties = new Properties();
        // Properties.load unescapes keys, so a stored "MAIL_HOSTS\:backup" comes back as
        // MAIL_HOSTS:backup.
        properties.load(in);
        for (String key : properties.stringPropertyNames()) {
            // Listeners fire once per accepted key.
            setOverride(key, properties.getProperty(key));
        }
    }
    
    /**
     * Saves all the override values, keyed as {@link #loadProperties(InputStream)}
     * reads them.
     */
    public void saveProperties(final OutputStream out) throws IOException {
        // Properties.store escapes the ':' of a LIST:NAME key and writes a timestamp comment line
        // first.
        this.overrides.store(out, null);
    }
    
    public SystemObject getSystemObject() {
        return this.systemObject;
    }
    
    public boolean requiresRestart(final String propertyName) {
        return this.restartProperties.contains(propertyName);
    }
    
    public void removeListProperty(final String listName,
            final String listPropertyName) {
        Set<String> entries = this.lists.get(listName);
        if (null != entries) {
            // An emptied list stays known, so isListProperty still returns true for it.
            entries.remove(listPropertyName);
        }
        String key = listKey(listName, listPropertyName);
        this.defaultValues.remove(key);
        // The override goes too, so the next save no longer writes it.
        this.overrides.remove(key);
        fireOnChange();
    }
    
    /**
     * Applies the changed properties of a {@link PropertyChangeSet} as
     * overrides, keyed as {@link #loadProperties(InputStream)} reads them,
     * then writes all the overrides to the overrides file.
     */
    public void saveOverrideProperties(final IPropertyChangeSet changes) {
        // Changes in other IPropertyChangeSet implementations are not applied, but the overrides
        // are still written and the set is marked saved.
        if (changes instanceof PropertyChangeSet) {
            PropertyChangeSet changeSet = (PropertyChangeSet) changes;
            Iterator names = changeSet.getChangedPropertyNames();
            while (names.hasNext()) {
                String key = (String) names.next();
                // Unknown keys are dropped without notice. The restart check uses the full key, so
                // a LIST:NAME entry can require a restart too.
                setOverride(key, changeSet.getChangedPropertyValue(key));
                if (requiresRestart(key)) {
                    changeSet.setRestartRequired(true);
                }
            }
        }
        // The changes are already applied in memory here, but the set is left unsaved.
        if (null == this.overridesURL) {
            System.err.println("No overrides saved: " + OVERRIDESURLPROPERTY
                    + " is not set");
            return;
        }
        // the path decoded as URL.openStream reads it: %XX, but a '+' stays
        String path = URLDecoder.decode(this.overridesURL.getPath()
                .replace("+", "%2B"), StandardCharsets.UTF_8);
        // For example, ".../over+rides%201/overrides.properties" becomes ".../over+rides
        // 1/overrides.properties". A plain URLDecoder would turn the '+' into a space.
        try (OutputStream out = new FileOutputStream(path)) {
            saveProperties(out);
            // Reached only when store returned without an exception.
            changes.setSaved();
        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
        }
    }
    
    public URL getOverridesURL() {
        return this.overridesURL;
    }
    
    public boolean hasProperty(final String propertyName) {
        // A list name counts as a property even though it has no value of its own.
        return this.defaultValues.containsKey(propertyName)
                || isListProperty(propertyName);
    }
    
    public boolean isListProperty(final String propertyName) {
        return this.lists.containsKey(propertyName);
    }
}
