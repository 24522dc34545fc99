package com.ralnolin.local.core.config;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings read from a properties file, backed by defaults that subclasses make in
 * makeDefaults().
 */
public class Properties {

	private java.util.Properties defaults = new java.util.Properties();
	/**
	 * values falls back to this same defaults object, so setDefaults, which refills it in place,
	 * changes later lookups.
	 */
	private java.util.Properties values = new java.util.Properties(defaults);

	/**
	 * Returns the default values; this base class has none.
	 */
	protected Properties makeDefaults() {
		return new Properties();
	}

	/**
	 * Takes the values of the given properties as the defaults of this one.
	 */
	protected void setDefaults(Properties defaultProperties) {
		defaults.clear();
		// Only the given object's own values are copied, not its defaults.
		defaults.putAll(defaultProperties.values);
	}

	public String getProperty(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	/**
	 * Returns the value, or the default value, of the key; null when it has neither, unless the
	 * key is required.
	 */
	public String getProperty(String key, boolean required) throws LocalServiceException {
		String value = values.getProperty(key);
		if (value == null && required) {
			throw new LocalServiceException("Missing property " + key);
		}
		return value;
	}

	public void setProperty(String key, String value) {
		values.setProperty(key, value);
	}

	/**
	 * Removes the key and returns the value it had, or null.
	 */
	public String deleteProperty(String key) {
		// Only the set value is removed; a default with the same key is still returned afterwards.
		return (String) values.remove(key);
	}

	public void load(InputStream inputStream) throws IOException {
		try {
			values.load(inputStream);
		} finally {
			// The stream is closed even when loading fails, so callers must not reuse it.
			inputStream.close();
		}
	}

	/**
	 * Writes the values that were set or loaded; defaults are not written.
	 */
	public void store(OutputStream outputStream, String comments) throws IOException {
		try {
			values.store(outputStream, comments);
		} finally {
			outputStream.close();
		}
	}
}
