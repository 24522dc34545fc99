/*
 * Holds the print service settings as a plain mutable bean: global values such as poll interval,
 * retries, service name and location, a switch for file output, and printer configurations keyed
 * by logical name.
 */
package com.ralnolin.local.print.om;

import java.util.HashMap;
import java.util.Map;

public class PrintConfiguration {
	enum Type {
		print,file
	}
	/**
	 * Keyed by logical printer name; the map starts empty, so a new instance has no printers
	 * rather than null.
	 */
	private Map<String, PrinterConfiguration> localPrinters = new HashMap<String, PrinterConfiguration>();
	private String serviceName;
	private int pollInterval;
	private int retries;
	/**
	 * The property DAO's load does not set this, so it stays 0 on configurations it loads.
	 */
	private int defaultPollInterval;
	private String location;
    public String log4jPropertyFile;
    /**
     * When true, output goes to localFileFolder instead of a printer, as read from
     * "ralnolin.localprint.type.file".
     */
    private boolean isFile=false;
    private String localFileFolder;


	public int getRetries() {
		return retries;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
	public int getDefaultPollInterval() {
		return defaultPollInterval;
	}
	public void setDefaultPollInterval(int defaultPollInterval) {
		this.defaultPollInterval = defaultPollInterval;
	}
	
	/**
	 * Returns the live map, so edits made through it change this configuration.
	 */
	public Map<String, PrinterConfiguration> getLocalPrinters() {
		return localPrinters;
	}
	/**
	 * Keeps the caller's map itself, so later changes the caller makes to it show up here.
	 */
	public void setLocalPrinters(
			Map<String, PrinterConfiguration> localPrinters) {
		this.localPrinters = localPrinters;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public int getPollInterval() {
		return pollInterval;
	}
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getLog4jPropertyFile() {
		return log4jPropertyFile;
	}
	public void setLog4jPropertyFile(String log4jPropertyFile) {
		this.log4jPropertyFile = log4jPropertyFile;
	}

	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean file) {
		isFile = file;
	}

	public String getLocalFileFolder() {
		return localFileFolder;
	}

	public void setLocalFileFolder(String localFileFolder) {
		this.localFileFolder = localFileFolder;
	}
}
