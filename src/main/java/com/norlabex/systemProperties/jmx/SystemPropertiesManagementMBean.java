/*
 * Declares the management interface whose six methods SystemPropertiesManagement forwards to the
 * shared system properties.
 */
package com.norlabex.systemProperties.jmx;

public interface SystemPropertiesManagementMBean {
	/**
	 * A key-property string in ObjectName form rather than a full name; it carries no domain.
	 */
	public static final String REGISTRATION_NAME = "type=SystemProperties";

	public boolean setOverrideValue(String propertyName, String propertyValue);

	public String getCurrentValue(String propertyName);

	public void saveProperties();

	public String getDefaultValue(String propertyName);

	public boolean clearOverrideValue(String propertyName);

	public boolean setOverrideValueOnList(String propertyListName, String propertyName, String propertyValue);
}
