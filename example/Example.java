/*
 * Prints one property's value, another read as an int plus one, a property map and the whole group
 * tree, then registers the management bean on the platform MBean server. Through that bean it
 * overrides DIR_HOME, prints DIR_LOGS again and saves the overrides. printGroup walks the tree
 * depth first.
 */
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.norlabex.systemProperties.SystemGroup;
import com.norlabex.systemProperties.SystemProperties;
import com.norlabex.systemProperties.SystemProperty;
import com.norlabex.systemProperties.jmx.SystemPropertiesManagement;
import com.norlabex.systemProperties.jmx.SystemPropertiesManagementMBean;

/**
 * Shows the library at work: expanded and typed values, a list, the group
 * tree, and an override set and saved through the management bean.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println("DIR_LOGS = " + SystemProperties.getValue("DIR_LOGS"));
        System.out.println("PORT + 1 = " + (SystemProperties.getValueAsInt("PORT") + 1));
        System.out.println("MAIL_HOSTS = " + SystemProperties.getPropertyMap("MAIL_HOSTS"));
        for (Object group : SystemProperties.getInstance().getSystemObject().getGroups()) {
            // Elements come back as Object, so each is cast to SystemGroup before printing.
            printGroup((SystemGroup) group, "");
        }

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The object name joins the domain with the bean's registration-name constant. The same
        // name is then used for every invoke.
        ObjectName name = new ObjectName("com.norlabex:" + SystemPropertiesManagementMBean.REGISTRATION_NAME);
        server.registerMBean(new SystemPropertiesManagement(), name);
        // The signature array names one String type per argument, so the two-argument
        // setOverrideValue operation is selected.
        server.invoke(name, "setOverrideValue", new Object[] { "DIR_HOME", "/srv/demo" },
                new String[] { String.class.getName(), String.class.getName() });
        // Printed again after the override so it can be compared with the first output.
        System.out.println("DIR_LOGS = " + SystemProperties.getValue("DIR_LOGS"));
        server.invoke(name, "saveProperties", new Object[0], new String[0]);
        System.out.println("overrides saved to " + SystemProperties.getInstance().getOverridesURL());
    }

    private static void printGroup(SystemGroup group, String indent) {
        System.out.println(indent + group.getGroupName() + " (" + group.getDisplayName() + ")");
        for (Object property : group.getProperties()) {
            SystemProperty systemProperty = (SystemProperty) property;
            // The list suffix is added only for list entries, since a single property has an empty
            // list.
            System.out.println(indent + "  " + systemProperty.getName()
                    + (systemProperty.getList().isEmpty() ? "" : " in " + systemProperty.getList())
                    + (systemProperty.isRequiresRestart() ? ", restart required" : ""));
        }
        // Each nesting level adds two spaces of indent.
        for (Object subGroup : group.getSubGroups()) {
            printGroup((SystemGroup) subGroup, indent + "  ");
        }
    }
}
