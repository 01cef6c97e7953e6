package com.norlabex.systemProperties;

import org.w3c.dom.Element;

/**
 * an individual property of a group, read from a &lt;Property&gt; element
 * such as <code>&lt;Property defaultValue="${DIR_HOME}/logs"&gt;DIR_LOGS&lt;/Property&gt;</code>
 */
public class SystemProperty {

    String name;

    String defaultValue;

    String description;

    boolean requiresRestart;

    /** The list this property is an entry of, or "" for a single property. */
    String list;

    String groupName;
    
    /** Constructor, takes a element that represents a Property in the Systems data.
     * 
     * @param propertyElement
     * @param groupName the name of the group holding the property
     */
    public SystemProperty(Element propertyElement, String groupName) {
        this.name = propertyElement.getTextContent().trim();
        this.defaultValue = propertyElement.getAttribute("defaultValue");
        this.description = propertyElement.getAttribute("description");
        this.requiresRestart = Boolean.valueOf(propertyElement
                .getAttribute("requiresRestart"))
                .booleanValue();
        this.list = propertyElement.getAttribute("list");
        this.groupName = groupName;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getDefaultValue() {
        return this.defaultValue;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public boolean isRequiresRestart() {
        return this.requiresRestart;
    }
    
    public String getList() {
        return this.list;
    }
}
