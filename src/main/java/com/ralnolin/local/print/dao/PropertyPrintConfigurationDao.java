/*
 * Reads and writes the print service settings in a properties file through Apache Commons
 * Configuration. setPropertyFilename must run first, because it builds the configuration and its
 * file-change reloading strategy, and load, isUpdated and savePrintConfiguration all use them.
 * load copies the global keys into PrintConfiguration fields and uses getPrinter to group
 * per-printer keys by logical name. It then marks the reload as done, so isUpdated stays false
 * until the file changes again. savePrintConfiguration writes the same keys back and saves the
 * file.
 */
package com.ralnolin.local.print.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.print.om.PrintConfiguration;
import com.ralnolin.local.print.om.PrinterConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class PropertyPrintConfigurationDao implements PrintConfigurationDao{

	public static final String CFG_JOB_EXECUTE_MAX_SECONDS = "ralnolin.localprint.job.execute.maxseconds";
	public static final String CFG_JOB_RETRY_TIMES = "ralnolin.localprint.job.retry.times";
	public static final String CFG_JOB_POLL_INTERVAL = "ralnolin.localprint.job.poll.intervall";
	public static final String CFG_JOB_DEFAULT_POLL_INTERVAL = "ralnolin.localprint.job.default.poll.intervall";
	
	public static final String CFG_LOGICAL_DEFAULT_PRINTER_NAME = "ralnolin.localprint.default.printer.logical.name";
	public static final String CFG_PHYSICAL_DEFAULT_PRINTER_NAME = "ralnolin.localprint.default.printer.physical.name";
	public static final String CFG_PHYSICAL_DEFAULT_TRAY_NAME = "ralnolin.localprint.default.printer.tray.name";
	
	/**
	 * These suffixes are appended to a logical printer name to form its per-printer keys.
	 */
	public static final String CFG_LOGICAL_PRINTER_NAME_EXTENSION = ".printer.logical.name";
	public static final String CFG_PHYSICAL_PRINTER_NAME_EXTENSION = ".printer.physical.name";
	public static final String CFG_PHYSICAL_PRINTER_TRAY_EXTENSION = ".printer.physical.tray";
	public static final String CFG_PRINTER_NAME_H_MARGIN_EXTENSION = ".printer.horizontal.position";
	public static final String CFG_PRINTER_NAME_V_MARGIN_EXTENSION = ".printer.vertical.position";
	private static final String CFG_PRINT_LOG_PROPERTY_FILE = "ralnolin.localprint.log.properties.file";
	private static final String CFG_PRINT_SERVICE_NAME = "ralnolin.localprint.service.name";
	private static final String CFG_PRINT_LOCATION = "ralnolin.localprint.location";
	private static final String CFG_LOCAL_TYPE = "ralnolin.localprint.type.file";
	private static final String CFG_LOCAL_FILE_FOLDER = "ralnolin.localprint.file.folder";
	private String propertyFilename;
	private PropertiesConfiguration configuration;
	private FileChangedReloadingStrategy reloadingStrategy;

	/**
	 * Constructing PropertiesConfiguration loads the file at once, and the
	 * FileChangedReloadingStrategy is linked to it in both directions so that reads consult the
	 * strategy. Calling this again replaces both objects, so any unsaved settings held by the old
	 * configuration are lost.
	 */
	@Override
	public void setPropertyFilename(String propertyFilename) throws LocalServiceException {
		this.propertyFilename = propertyFilename;
		try {
			configuration = new PropertiesConfiguration(propertyFilename);
			reloadingStrategy = new FileChangedReloadingStrategy();
			// The file's modification time is checked at most every 500 milliseconds, so an edit
			// can go unseen for up to half a second.
			reloadingStrategy.setRefreshDelay(500);
			configuration.setReloadingStrategy(reloadingStrategy);
			reloadingStrategy.setConfiguration(configuration);
		} catch (ConfigurationException e) {
			// A file that cannot be loaded is reported as a LocalServiceException that names the
			// file.
			throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
		}

	}
	
	/**
	 * The constructor is package-private, and the instance cannot be used until
	 * setPropertyFilename has run, since every other method relies on the objects that call
	 * creates.
	 */
	PropertyPrintConfigurationDao() {
	}	

	@Override
	public boolean isUpdated() {
		// Returns true once the file has changed after the last load; load resets this through
		// reloadingPerformed.
		return reloadingStrategy.reloadingRequired();
	}	

	@Override
	public PrintConfiguration load( ) {
		PrintConfiguration printConfiguration = new PrintConfiguration();
		PrinterConfiguration printer;
		String printerName;
		Map<String, PrinterConfiguration> localPrinters = new HashMap<String, PrinterConfiguration>();
			
		// Each missing key falls back to the default shown here; for example, an absent retry key
		// gives 3 retries and an absent poll key gives 30.
		printConfiguration.setLog4jPropertyFile(configuration.getString(CFG_PRINT_LOG_PROPERTY_FILE, ""));
		printConfiguration.setPollInterval(configuration.getInt(CFG_JOB_POLL_INTERVAL, 30));
		printConfiguration.setServiceName(configuration.getString(CFG_PRINT_SERVICE_NAME, "Local Print"));
		printConfiguration.setLocation(configuration.getString(CFG_PRINT_LOCATION, "Default Office"));
		printConfiguration.setRetries(configuration.getInt(CFG_JOB_RETRY_TIMES, 3));
		printConfiguration.setFile(configuration.getBoolean(CFG_LOCAL_TYPE, false));
		printConfiguration.setLocalFileFolder(configuration.getString(CFG_LOCAL_FILE_FOLDER, ""));

		// Per-printer keys have the form <logicalName>.printer.<attribute>
		for (String printerAttrname : configuration.getLayout().getKeys()) {
				// getPrinter adds the map entry the first time it sees a key for that printer, so
				// a printer still appears if none of its keys matches a branch below, for example
				// one with only a logical.name key.
				printer = getPrinter(printerAttrname, localPrinters);
				if (printer != null) {
					// Keys are matched by their ending, and an attribute with none of these
					// endings is ignored.
					if(printerAttrname.endsWith("printer.physical.name")) {	
						printerName = configuration.getString(printerAttrname);
						printer.setPhysicalName(printerName);
					} else if(printerAttrname.endsWith("printer.physical.tray")) {	
						printerName = configuration.getString(printerAttrname);
						printer.setTrayName(printerName);
					} else if(printerAttrname.endsWith("printer.horizontal.margin")) {	
						int printerHorizontalMargin = configuration.getInt(printerAttrname);
						printer.setHorizontalMargin(printerHorizontalMargin);
					} else if(printerAttrname.endsWith("printer.vertical.margin")) {	
						int printerVerticalMargin = configuration.getInt(printerAttrname);
						printer.setVerticalMargin(printerVerticalMargin);
					} else if(printerAttrname.endsWith("printer.scale")) {	
						double scale = configuration.getDouble(printerAttrname);
						printer.setScale(scale);
					}
				}

		}
		
		printConfiguration.setLocalPrinters(localPrinters);
		// This clears the changed flag, so isUpdated reports false until the file is modified
		// again.
		reloadingStrategy.reloadingPerformed();
		return printConfiguration;
	}
	
	/**
	 * Returns the printer that owns a per-printer key, creating it and adding it to the map if
	 * absent, or null for any other key. The logical name is the text before the first dot:
	 * "lobby.printer.physical.tray" yields "lobby", and "a.b.printer.scale" yields "a".
	 */
	PrinterConfiguration getPrinter(String printerAttributeName, Map<String, PrinterConfiguration> printerConfigurations) {
		// The service's own keys, such as the default printer's, belong to no logical printer
		if (printerAttributeName.contains(".printer.") && !printerAttributeName.startsWith("ralnolin.localprint.")) {
			String logicalPrinterName = printerAttributeName.substring(0, printerAttributeName.indexOf('.'));
			PrinterConfiguration printer = printerConfigurations.get(logicalPrinterName);
			if (printer == null) {
				printer = new PrinterConfiguration();
				printer.setLogicalName(logicalPrinterName);
				printerConfigurations.put(logicalPrinterName, printer);
			}
			return printer;
		} else {
			return null;
		}
	}


	@Override
	public void savePrintConfiguration(PrintConfiguration printConfiguration) throws LocalServiceException {
		
		configuration.setProperty(CFG_PRINT_LOG_PROPERTY_FILE, printConfiguration.getLog4jPropertyFile());
		configuration.setProperty(CFG_PRINT_SERVICE_NAME, printConfiguration.getServiceName());
		configuration.setProperty(CFG_JOB_RETRY_TIMES, printConfiguration.getRetries());
		configuration.setProperty(CFG_PRINT_LOCATION, printConfiguration.getLocation());
		configuration.setProperty(CFG_LOCAL_TYPE, printConfiguration.isFile());
		configuration.setProperty(CFG_LOCAL_FILE_FOLDER, printConfiguration.getLocalFileFolder());
		
		String key;
		PrinterConfiguration printerConfiguration;
		for (Map.Entry<String, PrinterConfiguration>printerEntry : printConfiguration.getLocalPrinters().entrySet()) {
			printerConfiguration = printerEntry.getValue();
			key = printerConfiguration.getLogicalName() + CFG_PHYSICAL_PRINTER_NAME_EXTENSION;
			configuration.setProperty(key, printerConfiguration.getPhysicalName());	
			key = printerConfiguration.getLogicalName() + CFG_PHYSICAL_PRINTER_TRAY_EXTENSION;
			configuration.setProperty(key, printerConfiguration.getTrayName());	
			// These literal suffixes match the endings load looks for, so a saved margin or scale
			// is read back on the next load.
			key = printerConfiguration.getLogicalName() + ".printer.horizontal.margin";
			configuration.setProperty(key, printerConfiguration.getHorizontalMargin());	
			key = printerConfiguration.getLogicalName() + ".printer.vertical.margin";
			configuration.setProperty(key, printerConfiguration.getVerticalMargin());
			key = printerConfiguration.getLogicalName() + ".printer.scale";
			configuration.setProperty(key, printerConfiguration.getScale());
		}
		
		try {
			// Called with no argument, save writes back to the file the configuration was loaded
			// from.
			configuration.save();
		} catch (ConfigurationException e) {
			throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
		}
		
	}

}
