/*
 * Mutable result of a preprocessing step: the file to upload, an optional list of files to delete,
 * and a map of extra files to upload. filesToDelete starts null.
 */
package com.ralnolin.local.upload.service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultPreprocessResult implements PreprocessResult {
	
	private File uploadFile=null;
	private List<String> filesToDelete = null;
	/**
	 * There is no setter; callers add entries through the live map that getExtraFilesToUpload
	 * returns.
	 */
	private Map<String, String> extraFilesToUpload = new HashMap<String, String>();
	
	
	@Override
	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}

	@Override
	public File getUploadFile() {
		return uploadFile;
	}
	
	@Override
	public List<String> getFilesToDelete() {
		return filesToDelete;
	}
	@Override
	public void setFilesToDelete(List<String> filesToDelete) {
		this.filesToDelete = filesToDelete;
	}
	
	@Override
	public Map<String, String> getExtraFilesToUpload() {
		return extraFilesToUpload;
	}

}
