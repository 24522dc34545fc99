/*
 * Plain holder of one print job: its id, status, the printer it targets and the resource to
 * download; nothing is checked, so any field stays null until set.
 */
package com.ralnolin.local.print.model;

/**
 * A document waiting at the service to be printed on a logical printer.
 */
public class LocalPrintSpoolFile {
	private String id;
	private String status;
	/**
	 * Holds the whole printer object rather than its name.
	 */
	private LocalPrinter localPrinter;
	private Resource resource;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public LocalPrinter getLocalPrinter() {
		return localPrinter;
	}
	public void setLocalPrinter(LocalPrinter localPrinter) {
		this.localPrinter = localPrinter;
	}
	public Resource getResource() {
		return resource;
	}
	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
