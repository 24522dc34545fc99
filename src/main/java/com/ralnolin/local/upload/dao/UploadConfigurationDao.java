/*
 * Contract for a store of upload settings: point it at a file, check that it loaded, then load,
 * save, and poll for outside changes.
 */
package com.ralnolin.local.upload.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.om.UploadConfiguration;

public interface UploadConfigurationDao {
	UploadConfiguration load();
	boolean isUpdated();
	void saveUploadConfiguration(	UploadConfiguration args) throws LocalServiceException;

	void setPropertyFilename(String filename) throws LocalServiceException;

	boolean isInstalled();

	
	
}
