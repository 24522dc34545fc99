package com.ralnolin.local.core.config;

import com.ralnolin.local.core.controller.LocalServiceException;

/*
 * Local service properties.
 */
public class LocalServiceProperties extends Properties {

	// The current instance of the <code>LocalServiceProperties</code>
	private static LocalServiceProperties instance;

	protected LocalServiceProperties() throws LocalServiceException {
		super();
		// makeDefaults is not overridden in this class, so the inherited one gives no defaults.
		setDefaults(makeDefaults());
	}

	/**
	 * Returns the instance of LocalServiceProperties. If no instance has been created, a
	 * NullPointerException is thrown.
	 */
	public static synchronized LocalServiceProperties getInstance() {
		if (instance == null)
			throw new NullPointerException("LocalServiceProperties has not been initialzed.");

		return instance;
	}

	/**
	 * Create an instance. Should be called first in the application
	 */
	public static synchronized void initialize() throws LocalServiceException {
		// Later calls keep the first instance; synchronized with getInstance so only one is ever
		// created.
		if (instance == null) {
			instance = new LocalServiceProperties();
		}
	}
}
