/*
 * Delegates loading, saving and update checks of a FileConfiguration to a FileConfigurationDao,
 * which must be supplied through the setter before any other method is called.
 */
package com.ralnolin.local.file.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.file.dao.FileConfigurationDao;
import com.ralnolin.local.file.om.FileConfiguration;

public class DefaultFileConfigurationService implements FileConfigurationService {
	private FileConfigurationDao fileConfigurationDao;
	public void setFileConfigurationDao(FileConfigurationDao fileConfigurationDao){
		this.fileConfigurationDao=fileConfigurationDao;
	}

	/**
	 * Synchronized, so concurrent callers load one at a time.
	 */
	@Override
	public synchronized FileConfiguration load() {
		return fileConfigurationDao.load();
	}

	@Override
	public void save(FileConfiguration fileConfiguration) throws LocalServiceException {
		this.fileConfigurationDao.saveFileConfiguration(fileConfiguration);
	}

	/**
	 * Returns false for every pair of configurations.
	 */
	@Override
	public boolean reConnectNeeded(FileConfiguration oldConfiguration,FileConfiguration newConfiguration) {
		return false;
	}

	@Override
	public boolean isUpdated() {
		return fileConfigurationDao.isUpdated();
	}

}
