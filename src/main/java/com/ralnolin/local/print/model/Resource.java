package com.ralnolin.local.print.model;

/**
 * A file kept by the service, downloaded by its id.
 */
public class Resource {
	/**
	 * Filled from a spool file's printFileResource entry. The id comes from the server, while the
	 * MIME type is set by the parser.
	 */
	private String id;
	private String name;
	private String mimeType;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
