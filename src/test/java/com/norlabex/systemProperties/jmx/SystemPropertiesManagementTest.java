/*
 * Drives the management bean through a real MBean server. It checks that operations invoked by
 * name change the same values the static facade reports, and that saving writes the overrides
 * file. configure from the core test supplies the files, here with an empty overrides file.
 */
package com.norlabex.systemProperties.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norlabex.systemProperties.SystemProperties;
import com.norlabex.systemProperties.SystemPropertiesTest;

public class SystemPropertiesManagementTest {
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    @Test
    public void operationsThroughTheServer() throws Exception {
        SystemPropertiesTest.configure(this.folder.getRoot(), "");
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("com.norlabex:" + SystemPropertiesManagementMBean.REGISTRATION_NAME);
        server.registerMBean(new SystemPropertiesManagement(), name);
        // invoke needs each operation's parameter types as class names; these arrays are the
        // signatures for one, two and three String parameters.
        String[] one = { String.class.getName() };
        String[] two = { String.class.getName(), String.class.getName() };
        String[] three = { String.class.getName(), String.class.getName(), String.class.getName() };
        
        assertEquals("/opt/app/logs", SystemProperties.getValue("DIR_LOGS"));
        // Boolean results come back boxed as Object, so they are compared with a boxed true.
        assertEquals(true, server.invoke(name, "setOverrideValue", new Object[] { "DIR_HOME", "/jmx" }, two));
        assertEquals("/jmx", server.invoke(name, "getCurrentValue", new Object[] { "DIR_HOME" }, one));
        assertEquals("/opt/app", server.invoke(name, "getDefaultValue", new Object[] { "DIR_HOME" }, one));
        assertEquals("/jmx/logs", SystemProperties.getValue("DIR_LOGS"));
        assertEquals(true, server.invoke(name, "setOverrideValueOnList",
                new Object[] { "MAIL_HOSTS", "backup", "mx.example" }, three));
        // Saving happens before the override is cleared, so the file still holds /jmx although the
        // live value has reverted.
        server.invoke(name, "saveProperties", new Object[0], new String[0]);
        assertEquals(true, server.invoke(name, "clearOverrideValue", new Object[] { "DIR_HOME" }, one));
        assertEquals("/opt/app/logs", SystemProperties.getValue("DIR_LOGS"));
        
        Properties saved = new Properties();
        saved.load(Files.newInputStream(new File(this.folder.getRoot(), "overrides.properties").toPath()));
        assertEquals("/jmx", saved.getProperty("DIR_HOME"));
        // store escapes the colon in the list key, and Properties.load reads it back as
        // MAIL_HOSTS:backup.
        assertEquals("mx.example", saved.getProperty("MAIL_HOSTS:backup"));
        assertTrue(SystemProperties.getNonExpandingInstance().getOverridesURL().toString().endsWith("overrides.properties"));
    }
}
