/*
 * Contract for loading, change-checking and saving the file module's settings, bound to a property
 * file by setPropertyFilename.
 */
package com.ralnolin.local.file.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.file.om.FileConfiguration;

public interface FileConfigurationDao {
	public FileConfiguration load();
	
	public boolean isUpdated();
	
	public void setPropertyFilename(String filename) throws LocalServiceException;
	
	public void saveFileConfiguration(FileConfiguration fileConfiguration) throws LocalServiceException;
}
