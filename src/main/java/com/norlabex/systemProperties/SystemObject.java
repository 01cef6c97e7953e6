/*
 * Builds the top of the property tree from a parsed document: it finds the first System element
 * and wraps each of its direct Group children in a SystemGroup, which then reads its own subtree.
 */
package com.norlabex.systemProperties;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This encapsulates the groups of the &lt;System&gt; element of a system
 * properties document.
 */
public class SystemObject {

    List groups = new ArrayList();
    
    public SystemObject(Document doc) {
        if (doc != null) {
            NodeList systemElements = doc.getElementsByTagName("System");
            // Later System elements are ignored; if none exists, item(0) is null and the group
            // list stays empty.
            Node rootNode = systemElements.item(0);
            if (rootNode != null) {
                NodeList systemChildren = rootNode.getChildNodes();
                int numChildren = systemChildren.getLength();
                for (int i = 0; i < numChildren; i++) {
                    Node systemChild = systemChildren.item(i);
                    String nodeName = systemChild.getNodeName();
                    if (nodeName.equals("Group")) {
                        // A null parent keeps top-level group names undotted.
                        SystemGroup systemGroup = new SystemGroup(
                                (Element) systemChildren.item(i), null);
                        this.groups.add(systemGroup);
                    }
                }
            }
        }
    }
    
    public List getGroups() {
        return this.groups;
    }
}
