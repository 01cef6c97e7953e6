/*
 * Turns one Group element of the system properties XML into a tree. Its direct Property children
 * become SystemProperty objects, and its direct Group children become nested SystemGroup objects
 * built by this same constructor, so the whole subtree is read recursively. Each level passes its
 * dotted name down.
 */
package com.norlabex.systemProperties;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * an individual grouping of properties
 */
public class SystemGroup {

    String displayName = "";

    String groupName = "";

    /**
     * Starts true, but a parsed element overrides it: only a hidden attribute reading "true", in
     * any letter case, keeps it true.
     */
    boolean hidden = true;

    List subGroups = new ArrayList();

    List properties = new ArrayList();
    
    /** Constructor, takes a element that represents a Group in the Systems data.
     * 
     * @param groupElement
     * @param parentGroup
     */
    public SystemGroup(Element groupElement, String parentGroup) {
        // With a null element the object keeps its defaults: empty names, hidden, and no children.
        if (groupElement != null) {
            this.displayName = groupElement.getAttribute("displayName");
            this.groupName = groupElement.getAttribute("name");
            if (parentGroup != null) {
                // Qualifies the name by its ancestors, e.g. parent "net" and name "proxy" give
                // "net.proxy", which nested groups extend further.
                this.groupName =parentGroup+"."+this.groupName;
            }
            this.hidden = Boolean.valueOf(groupElement
                    .getAttribute("hidden"))
                    .booleanValue();

            NodeList groupChildren = groupElement.getChildNodes();
            int numChildren = groupChildren.getLength();
            for (int i = 0; i < numChildren; i++) {
                Node groupChild = groupChildren.item(i);
                String nodeName = groupChild.getNodeName();
                // Only direct children are examined; text nodes and other element names are
                // skipped.
                if (nodeName.equals("Property")) {
                    SystemProperty systemProperty = new SystemProperty((Element)groupChild, this.groupName);
                    this.properties.add(systemProperty);
                } else if (nodeName.equals("Group")) {
                    SystemGroup childSystemGroup = new SystemGroup((Element) groupChild, this.groupName);
                    this.subGroups.add(childSystemGroup);                    
                }
            }
        }
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    public String toString() {
        return this.groupName;
    }
    
    public boolean isHidden() {
        return this.hidden;
    }
    
    /**
     * Returns the internal list itself, so callers share it with this group.
     */
    public List getSubGroups() {
        return this.subGroups;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public List getProperties() {
        return this.properties;
    }
}
