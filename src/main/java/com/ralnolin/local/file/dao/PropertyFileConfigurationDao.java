/*
 * Backs the file module's settings with a properties file read through Commons Configuration. A
 * file-changed reloading strategy lets callers poll whether the file was edited.
 * setPropertyFilename must be called first, because it creates the configuration and the strategy
 * that load, isUpdated and saveFileConfiguration all use. load copies five keys into a new
 * FileConfiguration and marks the reload as handled; saveFileConfiguration writes the same five
 * keys back to the file.
 */
package com.ralnolin.local.file.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.file.config.LocalFileProperties;
import com.ralnolin.local.file.om.FileConfiguration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class PropertyFileConfigurationDao implements FileConfigurationDao {

	private final static String CFG_FILE_LOG_PROPERTY_FILE = "ralnolin.localfile.log.properties.file";
	private final static String CFG_FILE_SERVICE_NAME = "ralnolin.localfile.service.name";
	private final static String CFG_LOCAL_FILE_FOLDER = "ralnolin.localfile.file.folder";
	private String propertyFilename;
	
	private PropertiesConfiguration configuration;

	private FileChangedReloadingStrategy reloadingStrategy;
	
	@Override
	public void setPropertyFilename(String propertyFilename) throws LocalServiceException
	{
		this.propertyFilename = propertyFilename;
		
		try {
			configuration = new PropertiesConfiguration(this.propertyFilename);
			
			reloadingStrategy = new FileChangedReloadingStrategy();
			// The file's modification time is rechecked at most every 500 ms, so isUpdated can lag
			// an edit by up to that long.
			reloadingStrategy.setRefreshDelay(500);
			configuration.setReloadingStrategy(reloadingStrategy);
			reloadingStrategy.setConfiguration(configuration);
		} catch (ConfigurationException e) {
			throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
		}
	}

	PropertyFileConfigurationDao() {
	}
	@Override
	public boolean isUpdated() {
		return reloadingStrategy.reloadingRequired();
	}

	@Override
	public FileConfiguration load() {
		FileConfiguration fileConfiguration = new FileConfiguration();
		// Missing keys fall back to defaults: an empty string for the three text settings, 30 for
		// the poll interval (used as seconds by the application) and 3 for retries.
		fileConfiguration.setLog4jPropertyFile(configuration.getString(CFG_FILE_LOG_PROPERTY_FILE, ""));
		fileConfiguration.setServiceName(configuration.getString(CFG_FILE_SERVICE_NAME, ""));
		fileConfiguration.setPollInterval(configuration.getInt(LocalFileProperties.CFG_JOB_POLL_INTERVAL, 30));
		fileConfiguration.setRetries(configuration.getInt(LocalFileProperties.CFG_JOB_RETRY_TIMES, 3));
		fileConfiguration.setLocalFileFolder(configuration.getString(CFG_LOCAL_FILE_FOLDER, ""));

		// Clears the pending-change state, so a later isUpdated reports only edits made after this
		// load.
		reloadingStrategy.reloadingPerformed();
		return fileConfiguration;
	}

	@Override
	public void saveFileConfiguration(FileConfiguration fileConfiguration) throws LocalServiceException {
		configuration.setProperty(CFG_FILE_LOG_PROPERTY_FILE, fileConfiguration.getLog4jPropertyFile());
		configuration.setProperty(CFG_FILE_SERVICE_NAME, fileConfiguration.getServiceName());
		configuration.setProperty(LocalFileProperties.CFG_JOB_POLL_INTERVAL, fileConfiguration.getPollInterval());
		configuration.setProperty(LocalFileProperties.CFG_JOB_RETRY_TIMES, fileConfiguration.getRetries());
		configuration.setProperty(CFG_LOCAL_FILE_FOLDER, fileConfiguration.getLocalFileFolder());

		try {
			configuration.save();
		} catch (ConfigurationException e) {
			throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
		}		
	}


}
