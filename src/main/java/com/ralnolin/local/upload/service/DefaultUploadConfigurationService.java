/*
 * Thin service over UploadConfigurationDao: load, save, isUpdated and isInstalled each pass
 * straight to the injected DAO, so setUploadConfigurationDao must be called before any of them.
 * reConnectNeeded returns false whatever the old and new configurations hold.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.dao.UploadConfigurationDao;
import com.ralnolin.local.upload.om.UploadConfiguration;

public class DefaultUploadConfigurationService implements
		UploadConfigurationService {

	private UploadConfigurationDao uploadConfigurationDao;
	
	public void setUploadConfigurationDao(
			UploadConfigurationDao uploadConfigurationDao) {
		this.uploadConfigurationDao = uploadConfigurationDao;
	}
	
	public UploadConfiguration load() {
		return uploadConfigurationDao.load();
	}

	@Override
	public void save(UploadConfiguration uploadConfiguration)
			throws LocalServiceException {
		// A LocalServiceException thrown by the DAO's save reaches the caller unchanged.
		uploadConfigurationDao.saveUploadConfiguration(uploadConfiguration);
	}
	@Override
	public boolean reConnectNeeded(UploadConfiguration oldConfiguration,
			UploadConfiguration newConfiguration) {
		return false;
	}

	@Override
	public boolean isUpdated() {
		return uploadConfigurationDao.isUpdated();
	}

	@Override
	public boolean isInstalled() {
		return 	uploadConfigurationDao.isInstalled();
	}

}
