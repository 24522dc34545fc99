/*
 * Contract for loading, saving and checking updates to the file configuration, and for deciding
 * whether a change calls for reconnecting.
 */
package com.ralnolin.local.file.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.file.om.FileConfiguration;

public interface FileConfigurationService {
	public FileConfiguration load();
	public boolean isUpdated();
	public void save(FileConfiguration fileConfiguration) throws LocalServiceException;
	public boolean reConnectNeeded(FileConfiguration oldConfiguration,FileConfiguration newConfiguration);
}
