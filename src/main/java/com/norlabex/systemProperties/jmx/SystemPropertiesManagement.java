/*
 * Exposes the shared non-expanding system-properties instance over JMX as a management bean. Each
 * operation looks up that instance through getSystemPropertyInstance, forwards its arguments and
 * returns the result unchanged. The bean holds no state of its own, so every call sees whatever
 * the shared instance currently holds. getMBeanInfo replaces the introspected description with a
 * hand-built one that lists six operations and nothing else.
 */
package com.norlabex.systemProperties.jmx;

import com.norlabex.systemProperties.IPropertyChangeSet;
import com.norlabex.systemProperties.ISystemProperties;
import com.norlabex.systemProperties.PropertyChangeSet;
import com.norlabex.systemProperties.SystemProperties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class SystemPropertiesManagement extends StandardMBean implements SystemPropertiesManagementMBean {
	/**
	 * The interface class passed to StandardMBean becomes the management interface; construction
	 * fails with NotCompliantMBeanException if this class does not implement it.
	 */
	public SystemPropertiesManagement() throws NotCompliantMBeanException {
		super(SystemPropertiesManagementMBean.class);
	}

	@Override
	public boolean setOverrideValue(String propertyName, String propertyValue) {
		return getSystemPropertyInstance().setOverrideValue(propertyName, propertyValue);
	}

	@Override
	public String getCurrentValue(String propertyName) {
		return getSystemPropertyInstance().getValue(propertyName);
	}

	@Override
	public void saveProperties() {
		// A fresh change set is created for each save and then dropped, so whatever
		// saveOverrideProperties records in it never reaches the JMX caller.
		IPropertyChangeSet changeSet = new PropertyChangeSet();
		getSystemPropertyInstance().saveOverrideProperties(changeSet);
	}

	/**
	 * The instance is looked up on every call rather than cached in a field, so the bean always
	 * forwards to whatever instance the factory currently returns.
	 */
	private ISystemProperties getSystemPropertyInstance() {
		return SystemProperties.getNonExpandingInstance();
	}

	@Override
	public boolean clearOverrideValue(String propertyName) {
		// Clearing is done by setting a null override value; the returned flag is whatever
		// setOverrideValue reports for that null.
		return this.setOverrideValue(propertyName, null);
	}

	@Override
	public String getDefaultValue(String propertyName) {
		return getSystemPropertyInstance().getDefaultValue(propertyName);
	}

	@Override
	public boolean setOverrideValueOnList(String propertyListName, String propertyName, String propertyValue) {
		return getSystemPropertyInstance().setOverrideValueOnList(propertyListName, propertyName, propertyValue);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		String classname = this.getClass().getName();
		String description = "SystemProperties Management Bean";
		// MBeanInfo accepts null arrays for attributes, constructors and notifications and reports
		// them as empty, so clients see operations only.
		MBeanAttributeInfo[] attributes = null;
		MBeanConstructorInfo[] constructors = null;

		// Each parameter description is a single space; these three parameter infos are shared by
		// every operation that takes them.
		MBeanParameterInfo propertyListNameParameterInfo = new MBeanParameterInfo("propertyListName", String.class.getName(), " ");
		MBeanParameterInfo propertyNameParameterInfo = new MBeanParameterInfo("propertyName", String.class.getName(), " ");
		MBeanParameterInfo propertyValueParameterInfo = new MBeanParameterInfo("propertyValue", String.class.getName(), " ");

		// INFO marks read-only lookups and ACTION marks operations that change state; the names
		// and parameter lists here should follow the interface methods, or clients are shown
		// operations that do not match what the bean implements.
		MBeanOperationInfo getDefaultValueOperation = new MBeanOperationInfo("getDefaultValue", "Returns the default value for a system property",
				new MBeanParameterInfo[] { propertyNameParameterInfo }, String.class.getName(), MBeanOperationInfo.INFO);

		MBeanOperationInfo queryCurrentValueOperation = new MBeanOperationInfo("getCurrentValue", "Returns the current value for a system property",
				new MBeanParameterInfo[] { propertyNameParameterInfo }, String.class.getName(), MBeanOperationInfo.INFO);

		MBeanOperationInfo clearOverrideValueOperation = new MBeanOperationInfo("clearOverrideValue", "Resets a system property to its default value",
				new MBeanParameterInfo[] { propertyNameParameterInfo }, boolean.class.getName(), MBeanOperationInfo.ACTION);

		MBeanOperationInfo savePropertiesOperation = new MBeanOperationInfo("saveProperties", "Saves the current system properties values",
				new MBeanParameterInfo[] {}, void.class.getName(), MBeanOperationInfo.ACTION);

		MBeanOperationInfo setPropertyValueOperation = new MBeanOperationInfo("setOverrideValue", "Sets a system property value", new MBeanParameterInfo[] {
				propertyNameParameterInfo, propertyValueParameterInfo }, boolean.class.getName(), MBeanOperationInfo.ACTION);

		MBeanOperationInfo setPropertyValueOnListOperation = new MBeanOperationInfo("setOverrideValueOnList", "Sets a system property value on a list",
				new MBeanParameterInfo[] { propertyListNameParameterInfo, propertyNameParameterInfo, propertyValueParameterInfo }, boolean.class.getName(),
				MBeanOperationInfo.ACTION);

		// Only the operations listed here are described to clients, so a new interface method
		// needs an entry here as well.
		MBeanOperationInfo[] operations = new MBeanOperationInfo[] { clearOverrideValueOperation, getDefaultValueOperation, queryCurrentValueOperation,
				savePropertiesOperation, setPropertyValueOperation, setPropertyValueOnListOperation };

		MBeanNotificationInfo[] notifications = null;

		return new MBeanInfo(classname, description, attributes, constructors, operations, notifications);
	}
}
