package com.ralnolin.local.file.config;

import com.ralnolin.local.core.config.Properties;
import com.ralnolin.local.core.controller.LocalServiceException;

/*
 * Local file properties.
 */
public class LocalFileProperties extends Properties {

	public static final String CFG_JOB_EXECUTE_MAX_SECONDS = "job.execute.maxseconds";
	public static final String CFG_JOB_RETRY_TIMES = "job.retry.times";
	/**
	 * The key is spelled "intervall" and must match the key used in the property files.
	 */
	public static final String CFG_JOB_POLL_INTERVAL = "job.poll.intervall";
	public static final String CFG_JOB_DEFAULT_POLL_INTERVAL = "job.default.poll.intervall";
	/**
	 * Marker value for a property that has no meaningful value.
	 */
	public static final String CFG_UNDEFINED_VALUE = "<undefined>";

	public static final String CFG_SMOCK_LOGIN_SERVICE_URL = "smock.service.login.url";
	public static final String CFG_SMOCK_SERVICE_URL = "smock.service.url";
	public static final String CFG_SMOCK_SERVICE_USER = "smock.service.user";
	public static final String CFG_SMOCK_SERVICE_PWD = "smock.service.pwd";
	public static final String CFG_LOG_PROPERTY_FILE = "localfile.log.properties.file";
	public static final String CFG_PROPERTY_FILE_NAME = "localfile.properties.file";
	public static final String CFG_LOCAL_FILE_SERVICE_NAME = "localfile.service.name";
	
	// The current instance of the <code>LocalFileProperties</code>
	private static LocalFileProperties instance;

	/**
	 * Constructor, sets up all default values.
	 */
	protected LocalFileProperties() throws LocalServiceException {
		super();
		
		setDefaults();
	}

	/**
	 * Sets up this classes instance.
	 *
	 * @param properties the instance to use as this class's instance
	 */
	public static synchronized void setInstance (LocalFileProperties properties)
	{
		instance = properties;
	}

	/**
	 * Returns the instance of LocalFileProperties.  If no instance has been created,
	 * a NullPointerException is thrown.
	 */
	public static synchronized LocalFileProperties getInstance ()
	{
		// Callers must call initialize() or setInstance() first.
		if (instance == null)
			throw new NullPointerException ("LocalPrintProperties has not been initialzed.");

		return instance;
	}

	/**
	 * Create an instance. Should be called first in the application
	 * 
	 * @throws LocalServiceException
	 */
	public static synchronized void initialize () throws LocalServiceException {
		// Repeated calls keep the first instance, so the defaults are built only once.
		if (instance == null) {
			setInstance (new LocalFileProperties ());
		}
	}

	/**
	 * Returns a Properties object with the default values.
	 */
	protected Properties makeDefaults ()
	{
		// Defaults here only cover the retry count. Other keys fall back to what the caller
		// supplies.
		Properties props = new Properties ();
		props.setProperty(CFG_JOB_RETRY_TIMES, "1");
		return props;	
	}

	/**
	 * Sets up the default properties.
	 */
	private void setDefaults ()
	{
		setDefaults(makeDefaults ());
	}
}
