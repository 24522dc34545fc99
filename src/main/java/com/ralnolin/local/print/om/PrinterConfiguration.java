package com.ralnolin.local.print.om;

/**
 * Settings of one logical printer: the physical printer and tray it prints on, its margins and
 * scale, and what the service knows of it (id, description, format, location).
 */
public class PrinterConfiguration {
	/**
	 * Empty until addLocalPrinter writes back the id the server assigned. Update, delete and the
	 * usage check all send this id.
	 */
	private String id;
	private String logicalName;
	private String physicalName;
	private String trayName;
	private String description;
	/**
	 * On update a null format goes out as "PDF", but addLocalPrinter sends it unchanged.
	 */
	private String format;
	private String location;
	private int horizontalMargin;
	private int verticalMargin;
	/**
	 * A fraction where 1.0 is full size, so a printer with no stored scale prints at full size.
	 */
	private double scale = 1.0;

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
	public String getPhysicalName() {
		return physicalName;
	}
	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}
	public String getTrayName() {
		return trayName;
	}
	public void setTrayName(String trayName) {
		this.trayName = trayName;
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
	public int getHorizontalMargin() {
		return horizontalMargin;
	}
	public void setHorizontalMargin(int horizontalMargin) {
		this.horizontalMargin = horizontalMargin;
	}
	public int getVerticalMargin() {
		return verticalMargin;
	}
	public void setVerticalMargin(int verticalMargin) {
		this.verticalMargin = verticalMargin;
	}
	public double getScale() {
		return scale;
	}
	public void setScale(double scale) {
		this.scale = scale;
	}
}
