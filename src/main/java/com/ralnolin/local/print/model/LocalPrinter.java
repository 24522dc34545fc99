/*
 * Plain holder of what the service reports about one printer: id, logical name, description,
 * format and location, all strings, with no checks.
 */
package com.ralnolin.local.print.model;

/**
 * A local printer as the service knows it.
 */
public class LocalPrinter {
	private String id;
	/**
	 * Unlike PrinterConfiguration, this holds no physical printer, tray, margins or scale, so it
	 * cannot tell how this machine prints.
	 */
	private String logicalName;
	private String description;
	private String format;
	private String location;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLogicalName() {
		return logicalName;
	}
	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
}
