package com.ralnolin.local.file.model;

import com.ralnolin.local.print.model.Resource;

/**
 * A file waiting at the service to be filed in the local folder.
 */
public class LocalFileSpoolFile {
	/**
	 * LocalFileService fills these only when id, status and resource id are non-empty; the setters
	 * themselves accept any value.
	 */
	private String id;
	private String status;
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
	public Resource getResource() {
		return resource;
	}
	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
