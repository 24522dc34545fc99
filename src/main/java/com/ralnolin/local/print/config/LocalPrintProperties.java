/*
 * Holds the configuration key names of the local print service and one shared settings object that
 * carries them. Callers run initialize() once. It builds the object, fills its defaults from
 * makeDefaults() and stores it. getInstance() then hands that same object to every caller, and it
 * throws until initialize() or setInstance() has run. Per-printer keys are built by joining a
 * printer name with one of the extension suffixes below.
 */
package com.ralnolin.local.print.config;

import com.ralnolin.local.core.config.Properties;
import com.ralnolin.local.core.controller.LocalServiceException;

public class LocalPrintProperties extends Properties{
	/**
	 * Each key string is the literal name read from the properties file, so renaming one leaves
	 * values already stored under the old spelling unread.
	 */
	public static final String CFG_JOB_EXECUTE_MAX_SECONDS = "job.execute.maxseconds";
	public static final String CFG_JOB_RETRY_TIMES = "job.retry.times";
	public static final String CFG_JOB_POLL_INTERVAL = "job.poll.intervall";
	public static final String CFG_JOB_DEFAULT_POLL_INTERVAL = "job.default.poll.intervall";
	public static final String CFG_LOGICAL_DEFAULT_PRINTER_NAME = "default.printer.logical.name";
	public static final String CFG_PHYSICAL_DEFAULT_PRINTER_NAME = "default.printer.physical.name";
	public static final String CFG_PHYSICAL_DEFAULT_TRAY_NAME = "default.printer.tray.name";
	
	/*
	 * Logical printer properties have form:
	 * <Logical_printer_name with blanks replaced with underscore> + '.' + <property name extension>
	 */
	public static final String CFG_LOGICAL_PRINTER_NAME_EXTENSION = ".printer.logical.name";
	/**
	 * Each extension starts with a dot, so a printer prefix plus an extension gives keys such as
	 * Front_Desk.printer.physical.name.
	 */
	public static final String CFG_PHYSICAL_PRINTER_NAME_EXTENSION = ".printer.physical.name";
	public static final String CFG_PHYSICAL_PRINTER_TRAY_EXTENSION = ".printer.physical.tray";
	public static final String CFG_PRINTER_NAME_H_MARGIN_EXTENSION = ".printer.horizontal.margin";
	public static final String CFG_PRINTER_NAME_V_MARGIN_EXTENSION = ".printer.vertical.margin";
	public static final String CFG_PRINTER_SCALE =".printer.scale";
	
	/**
	 * Used in makeDefaults() as the default value of the default logical printer, physical printer
	 * and tray keys.
	 */
	public static final String CFG_UNDEFINED_VALUE = "<undefined>";
	
	public static final String CFG_INTERACTIVE_MODE = "interactive.mode";
	
	public static final String CFG_SMOCK_LOGIN_SERVICE_URL = "smock.service.login.url";
	public static final String CFG_SMOCK_SERVICE_URL = "smock.service.url";
	
	public static final String CFG_SMOCK_SERVICE_USER = "smock.service.user";
	public static final String CFG_SMOCK_SERVICE_PWD = "smock.service.pwd";
	
	public static final String CFG_LOG_PROPERTY_FILE = "localprint.log.properties.file";
	
	public static final String CFG_PROPERTY_FILE_NAME = "localprint.properties.file";


	public static final String CFG_LOCAL_PRINT_LOCATION = "localprint.location";


	public static final String CFG_LOCAL_PRINT_SERVICE_NAME = "localprint.service.name";
	
	/**
	 * The shared object, read and written only inside the synchronized static methods below.
	 */
	private static LocalPrintProperties instance;
	
	/**
	 * Protected, so instances come from initialize() or a subclass. The defaults are set right
	 * after super(), before the object can be stored or handed out.
	 */
	protected LocalPrintProperties() throws LocalServiceException{
		super();
		setDefaults();
	}
	
	public static synchronized void setInstance(LocalPrintProperties instance){
		LocalPrintProperties.instance = instance;
	}
	
	/**
	 * Method used to get instance of this class
	 * @return
	 */
	public static synchronized LocalPrintProperties getInstance(){
		
		// Does not build the object lazily, so a caller that runs before initialize() gets this
		// exception.
		if (instance == null){
			throw new NullPointerException("LocalPrintProperties has not been initialzed.");
		}
		return instance;
	}

	/**
	 * Method used to initialize the configuration properties. It is assumed that this method will be called
	 * during initialization of Smock Local Print Service
	 * @throws LocalServiceException
	 */
	public static synchronized void initialize() throws LocalServiceException {
		// Only the first call builds an object. Later calls keep the existing one, including one
		// placed by setInstance().
		if (instance == null){
			// Initialize Local Print Configuration
			LocalPrintProperties.setInstance(new LocalPrintProperties());
		}
		
	}
	
	@Override
	protected Properties makeDefaults() {
		// Only the retry count, the default printer and tray names, interactive mode and location
		// get defaults here. Keys such as the poll interval, maximum seconds or service URLs have
		// none.
		Properties defaults = new Properties();
		
		defaults.setProperty(CFG_JOB_RETRY_TIMES, "1");

		defaults.setProperty(CFG_LOGICAL_DEFAULT_PRINTER_NAME, CFG_UNDEFINED_VALUE);
		defaults.setProperty(CFG_PHYSICAL_DEFAULT_TRAY_NAME, CFG_UNDEFINED_VALUE);
		defaults.setProperty(CFG_PHYSICAL_DEFAULT_PRINTER_NAME, CFG_UNDEFINED_VALUE);

		defaults.setProperty(CFG_INTERACTIVE_MODE, "yes");
		defaults.setProperty(CFG_LOCAL_PRINT_LOCATION, "default office");
		return defaults;
	}
	
	/**
	 * Called from the constructor, so an override of makeDefaults() in a subclass runs before that
	 * subclass's own field initializers.
	 */
	private void setDefaults(){
		setDefaults(makeDefaults());
	}

}
