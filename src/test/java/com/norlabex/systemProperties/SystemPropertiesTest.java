/*
 * Tests the property service end to end. Each test writes a definitions document, an overrides
 * file and a configuration file into a temporary folder. It then reads values through the static
 * SystemProperties facade, the expanding instance and the non-expanding SystemPropertiesInstance.
 * configure calls clearInstance after writing the files, so the tests expect later calls to read
 * the files just written. The JMX test reuses configure and DOCUMENT.
 */
package com.norlabex.systemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemPropertiesTest {
    
    /**
     * The mail group is nested inside app, so addGroups must recurse to find MAIL_HOSTS and
     * DOMAIN. Defaults refer to each other with ${...}: DIR_LOGS and OWNER use DIR_HOME, and
     * TIMEOUT uses PORT. The list entry primary uses DOMAIN from the subgroup. OWNER also uses
     * test.user, which only the configuration file defines, and LOOP refers to itself.
     */
    static final String DOCUMENT = "<System>\n"
            + "<Group name=\"app\" displayName=\"Application\">\n"
            + "<Property defaultValue=\"/opt/app\">DIR_HOME</Property>\n"
            + "<Property defaultValue=\"${DIR_HOME}/logs\" description=\"Log folder\">DIR_LOGS</Property>\n"
            + "<Property defaultValue=\"${test.user}@${DIR_HOME}\">OWNER</Property>\n"
            + "<Property defaultValue=\"${LOOP}\">LOOP</Property>\n"
            + "<Property defaultValue=\"8080\" requiresRestart=\"true\">PORT</Property>\n"
            + "<Property defaultValue=\"${PORT}000\">TIMEOUT</Property>\n"
            + "<Property defaultValue=\"true\">DEBUG</Property>\n"
            + "<Group name=\"mail\" displayName=\"Mail\" hidden=\"true\">\n"
            + "<Property list=\"MAIL_HOSTS\" defaultValue=\"smtp1.${DOMAIN}\">primary</Property>\n"
            + "<Property list=\"MAIL_HOSTS\" defaultValue=\"smtp2.example\">backup</Property>\n"
            + "<Property defaultValue=\"example.org\">DOMAIN</Property>\n"
            + "</Group>\n</Group>\n</System>\n";
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * Writes the document, an overrides file with the given lines and a
     * configuration file naming both, and points com.kana.properties.url at
     * the configuration file.
     */
    public static void configure(final File folder, final String overrides) throws IOException {
        File document = new File(folder, "SystemProperties.xml");
        Files.writeString(document.toPath(), DOCUMENT);
        File overridesFile = new File(folder, "overrides.properties");
        Files.writeString(overridesFile.toPath(), overrides);
        File config = new File(folder, "config.properties");
        // The configuration file names the other two files by file URIs, which the constructor
        // hands to the XML parser and to new URL. It also adds test.user so that expansion can be
        // checked against a value that is not a defined property.
        Files.writeString(config.toPath(), "com.kana.systemProperties.url="
                + document.toURI() + "\ncom.kana.overrides.url="
                + overridesFile.toURI() + "\ntest.user=alice\n");
        System.setProperty("com.kana.properties.url", config.toURI().toString());
        SystemProperties.clearInstance();
    }
    
    /**
     * The colon in MAIL_HOSTS:backup is escaped because Properties.load would otherwise treat it
     * as the separator and read key MAIL_HOSTS with value backup=smtp3.example. The folder name
     * makes saveOverrideProperties decode %20 to a space while keeping the '+', so saving must
     * still reach this file.
     */
    @Before
    public void setUp() throws IOException {
        // a '+' and a space, which the files' URLs hold as + and %20
        configure(this.folder.newFolder("over+rides 1"), "PORT=9090\nMAIL_HOSTS\\:backup=smtp3.example\n");
    }
    
    @Test
    public void startUpLoadsDocumentAndOverrides() {
        // PORT comes from the overrides file while its default stays 8080, and getValueAsInt
        // parses the override string 9090.
        assertEquals(9090, SystemProperties.getValueAsInt("PORT"));
        assertEquals("8080", SystemProperties.getDefaultValue("PORT"));
        // The unescaped key MAIL_HOSTS:backup matches the list key built in addGroups, so
        // setOverride accepts it at load time.
        assertEquals("smtp3.example", SystemProperties.getValueFromList("MAIL_HOSTS", "backup"));
    }
    
    @Test
    public void valuesAreExpanded() {
        assertEquals("/opt/app/logs", SystemProperties.getValue("DIR_LOGS"));
        assertEquals("alice@/opt/app", SystemProperties.getValue("OWNER"));
        // TIMEOUT expands ${PORT} to the override 9090, not the default 8080, and appends 000,
        // giving 9090000.
        assertEquals(9090000L, SystemProperties.getValueAsLong("TIMEOUT"));
        assertTrue(SystemProperties.getValueAsBoolean("DEBUG"));
        // The non-expanding instance returns the raw default text.
        assertEquals("${DIR_HOME}/logs", SystemProperties.getNonExpandingInstance().getValue("DIR_LOGS"));
        // LOOP refers to itself, and the test expects a Java system property of that name to
        // supply the value. The property is cleared afterwards so other tests don't see it.
        System.setProperty("LOOP", "java");
        assertEquals("java", SystemProperties.getValue("LOOP"));
        System.clearProperty("LOOP");
    }
    
    @Test
    public void unknownOrNonNumericValues() {
        ISystemProperties properties = SystemProperties.getInstance();
        // An unknown name has no default, so getValue falls back to null.
        assertNull(properties.getValue("NOPE"));
        assertNull(properties.getDefaultValue("NOPE"));
        assertNull(properties.getPropertyMap("NOPE"));
        // setOverride refuses unknown keys before touching the overrides, and the later getValue
        // confirms nothing was stored.
        assertFalse(properties.setOverrideValue("NOPE", "1"));
        // The list exists, but the check is on the LIST:NAME key, so an unknown entry is refused
        // too.
        assertFalse(properties.setOverrideValueOnList("MAIL_HOSTS", "NOPE", "1"));
        assertNull(properties.getValue("NOPE"));
        try {
            // The value /opt/app reaches Integer.parseInt and throws NumberFormatException; the
            // AssertionError fires only if it doesn't.
            properties.getValueAsInt("DIR_HOME");
            throw new AssertionError("no NumberFormatException");
        } catch (NumberFormatException expected) {
        }
    }
    
    @Test
    public void listProperties() {
        ISystemProperties properties = SystemProperties.getInstance();
        // primary expands smtp1.${DOMAIN} with DOMAIN from the subgroup. The map comparison
        // ignores order, as getPropertyMap builds a HashMap.
        assertEquals("smtp1.example.org", properties.getValueFromList("MAIL_HOSTS", "primary"));
        assertEquals(Map.of("primary", "smtp1.example.org", "backup", "smtp3.example"),
                properties.getPropertyMap("MAIL_HOSTS"));
        
        // This replaces primary's default, which shows because primary has no override, and adds
        // spare as a new entry of the list.
        properties.setDefaultValueOnList("MAIL_HOSTS", "primary", "mx.${DOMAIN}");
        properties.setDefaultValueOnList("MAIL_HOSTS", "spare", "smtp4.example");
        assertEquals("mx.example.org", properties.getValueFromList("MAIL_HOSTS", "primary"));
        assertEquals("smtp4.example", properties.getDefaultValueFromList("MAIL_HOSTS", "spare"));
        
        // A list name absent from the document is created by its first entry.
        properties.setDefaultValueOnList("QUEUES", "in", "q1");
        assertTrue(properties.isListProperty("QUEUES"));
        
        // removeListProperty drops the entry from the list's set and removes both its default and
        // its override. So backup leaves the map and reads null, although the overrides file had
        // set it.
        properties.removeListProperty("MAIL_HOSTS", "backup");
        assertEquals(Map.of("primary", "mx.example.org", "spare", "smtp4.example"),
                properties.getPropertyMap("MAIL_HOSTS"));
        assertNull(properties.getValueFromList("MAIL_HOSTS", "backup"));
    }
    
    @Test
    public void definitions() {
        ISystemProperties properties = SystemProperties.getInstance();
        assertEquals("${DIR_HOME}/logs", properties.getDefaultValue("DIR_LOGS"));
        assertEquals("Log folder", properties.getDescription("DIR_LOGS"));
        assertTrue(properties.requiresRestart("PORT"));
        assertFalse(properties.requiresRestart("DIR_LOGS"));
        assertTrue(properties.hasProperty("DIR_LOGS"));
        // MAIL_HOSTS has no default of its own; hasProperty is true only through isListProperty.
        assertTrue(properties.hasProperty("MAIL_HOSTS"));
        assertFalse(properties.hasProperty("NOPE"));
        assertTrue(properties.isListProperty("MAIL_HOSTS"));
        assertFalse(properties.isListProperty("DIR_LOGS"));
        
        assertEquals("/opt/app/logs", properties.getValue("DIR_LOGS"));
        // Changing DIR_HOME's default changes the expanded DIR_LOGS at once, so expansion reads
        // current values rather than ones fixed at load time.
        properties.setDefaultValue("DIR_HOME", "/srv");
        properties.setDescription("DIR_LOGS", "Logs");
        assertEquals("/srv/logs", properties.getValue("DIR_LOGS"));
        assertEquals("Logs", properties.getDescription("DIR_LOGS"));
    }
    
    @Test
    public void overridesShowAtOnceAndNullClears() {
        ISystemProperties properties = SystemProperties.getInstance();
        assertEquals("/opt/app/logs", properties.getValue("DIR_LOGS"));
        // An override set on the non-expanding instance shows through the expanding one at once,
        // so the two are expected to share the same overrides.
        assertTrue(SystemProperties.getNonExpandingInstance().setOverrideValue("DIR_HOME", "/home"));
        assertEquals("/home/logs", properties.getValue("DIR_LOGS"));
        // Null removes the override and still returns true because DIR_HOME is known, so the value
        // falls back to the default.
        assertTrue(properties.setOverrideValue("DIR_HOME", null));
        assertEquals("/opt/app/logs", properties.getValue("DIR_LOGS"));
        
        // The facade's static setter reaches the same list entry, and the override text is
        // expanded like a default.
        assertTrue(SystemProperties.setOverrideValueOnList("MAIL_HOSTS", "primary", "mx.${DOMAIN}"));
        assertEquals("mx.example.org", properties.getValueFromList("MAIL_HOSTS", "primary"));
        assertTrue(properties.setOverrideValueOnList("MAIL_HOSTS", "primary", null));
        assertEquals("smtp1.example.org", properties.getValueFromList("MAIL_HOSTS", "primary"));
    }
    
    @Test
    public void savingWritesOverridesAndReadsThemBack() {
        ISystemProperties properties = SystemProperties.getInstance();
        PropertyChangeSet changes = new PropertyChangeSet();
        changes.addChangedProperty("DIR_HOME", "/var");
        properties.saveOverrideProperties(changes);
        // setSaved runs only after the file has been written. DIR_HOME doesn't require a restart,
        // so the restart flag stays false.
        assertTrue(changes.isSaved());
        assertFalse(changes.isRestartRequired());
        
        changes = new PropertyChangeSet();
        changes.addChangedProperty("PORT", "7070");
        // A change-set key of the form LIST:NAME is applied to the list entry as is. PORT is
        // marked requiresRestart in the document, which sets the flag.
        changes.addChangedProperty("MAIL_HOSTS:primary", "mx.example");
        properties.saveOverrideProperties(changes);
        assertTrue(changes.isRestartRequired());
        assertEquals("/var/logs", properties.getValue("DIR_LOGS"));
        
        // Rebuilding the instance rereads the overrides file, which holds both saves. backup keeps
        // smtp3.example because store writes every override, not only the changed ones.
        SystemProperties.clearInstance();
        properties = SystemProperties.getInstance();
        assertEquals(7070, properties.getValueAsInt("PORT"));
        assertEquals("/var", properties.getValue("DIR_HOME"));
        assertEquals("mx.example", properties.getValueFromList("MAIL_HOSTS", "primary"));
        assertEquals("smtp3.example", properties.getValueFromList("MAIL_HOSTS", "backup"));
    }
    
    @Test
    public void startsWithoutFiles() {
        // The document can't be parsed, so the error is printed and the test expects a system
        // object with no groups.
        System.setProperty("com.kana.systemProperties.url",
                new File(this.folder.getRoot(), "missing.xml").toURI().toString());
        // With no overrides property no URL is kept, so saveOverrideProperties returns before
        // writing and setSaved is never called.
        System.clearProperty("com.kana.overrides.url");
        SystemPropertiesInstance properties = new SystemPropertiesInstance();
        assertTrue(properties.getSystemObject().getGroups().isEmpty());
        assertFalse(properties.hasProperty("PORT"));
        assertNull(properties.getOverridesURL());
        PropertyChangeSet changes = new PropertyChangeSet();
        properties.saveOverrideProperties(changes);
        assertFalse(changes.isSaved());
    }
    
    @Test
    public void groupTree() {
        List groups = SystemProperties.getInstance().getSystemObject().getGroups();
        assertEquals(1, groups.size());
        SystemGroup app = (SystemGroup) groups.get(0);
        assertEquals("Application", app.getDisplayName());
        assertFalse(app.isHidden());
        // The count of seven covers only app's own properties, in document order with DIR_LOGS
        // second; the three mail properties belong to the subgroup.
        assertEquals(7, app.getProperties().size());
        assertEquals("DIR_LOGS", ((SystemProperty) app.getProperties().get(1)).getName());
        SystemGroup mail = (SystemGroup) app.getSubGroups().get(0);
        // The subgroup's name is expected to be its parent's name, a dot, and its own name, and
        // each property keeps the name of the group that holds it.
        assertEquals("app.mail", mail.getGroupName());
        assertTrue(mail.isHidden());
        SystemProperty primary = (SystemProperty) mail.getProperties().get(0);
        assertEquals("primary", primary.getName());
        assertEquals("MAIL_HOSTS", primary.getList());
        assertEquals("app.mail", primary.groupName);
    }
}
