/*
 * Reads and writes the upload settings in a properties file through Apache Commons Configuration,
 * which can reload the file when it changes on disk. setPropertyFilename must run first: it builds
 * the configuration and a file-change reloading strategy, or clears the installed flag if the file
 * cannot be loaded. load copies each key into a new UploadConfiguration and then tells the
 * strategy a reload was done, so isUpdated reports only changes made after that point.
 * saveUploadConfiguration writes the fields back and saves the file.
 */
package com.ralnolin.local.upload.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.om.UploadConfiguration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class PropertyUploadConfigurationDao implements UploadConfigurationDao {
	private static final String CFG_UPLOAD_POLL_INTERVAL = "ralnolin.upload.poll.interval";
	private static final String CFG_UPLOAD_DEFAULT_POLL_INTERVAL = "ralnolin.upload.default.poll.interval";
	private static final String CFG_UPLOAD_FOLDER = "ralnolin.upload.folder";
	private static final String CFG_UPLOAD_BATCH_TYPE = "ralnolin.upload.batch.type";
	private static final String CFG_UPLOAD_PROPERTY_FILE = "ralnolin.upload.properties.file";
	private static final String CFG_UPLOAD_LOG_PROPERTY_FILE = "ralnolin.upload.log.properties.file";
	
	private static final String CFG_UPLOAD_COPY_ENABLED = "ralnolin.upload.copy.enabled";
	private static final String CFG_UPLOAD_COPY_FOLDER = "ralnolin.upload.copy.folder";
	private static final String CFG_UPLOAD_COPY_DAYS_TO_KEEP = "ralnolin.upload.copy.days.to.keep";
	private static final String CFG_UPLOAD_COPY_POLL_INTERVAL = "ralnolin.upload.copy.poll.interval";
	/**
	 * Only saveUploadConfiguration writes this key; load does not read it, so loaded objects keep
	 * uploadServiceName null.
	 */
	private static final String CFG_UPLOAD_SERVICE_NAME = "ralnolin.upload.service.name";
	
	private static final String CFG_UPLOAD_FILTER_FILES = "ralnolin.upload.filter.files";
	private static final String CFG_UPLOAD_MATCH_PATTERN = "ralnolin.upload.match.pattern";
	private static final String CFG_UPLOAD_NOMATCH_DIRECTORY = "ralnolin.upload.nomatch.directory";
	private static final String CFG_UPLOAD_MOVE_NOMATCH = "ralnolin.upload.move.nomatch";

	private String propertyFilename;
	private PropertiesConfiguration configuration;
	private FileChangedReloadingStrategy reloadingStrategy;
	
	
	/**
	 * Starts true and becomes false only when setPropertyFilename cannot load its file, so it is
	 * still true before any filename has been set.
	 */
	private boolean isInstalled=true;
	
	
	/**
	 * If loading fails, configuration and reloadingStrategy keep their earlier values (null on the
	 * first call), so callers check isInstalled before load, isUpdated or save.
	 */
	public void setPropertyFilename(String propertyFilename) throws LocalServiceException {
		this.propertyFilename = propertyFilename;
		try {
			configuration = new PropertiesConfiguration(this.propertyFilename);
			
			//Setup the refreshStragegy
			reloadingStrategy = new FileChangedReloadingStrategy();
			// The strategy checks the file's modification time at most once per 500 ms, so an edit
			// can take up to half a second to be seen.
			reloadingStrategy.setRefreshDelay(500); //0.5 sec
			configuration.setReloadingStrategy(reloadingStrategy);
			// The link goes both ways: the configuration asks the strategy whether to reload, and
			// the strategy needs the configuration to find the file it watches.
			reloadingStrategy.setConfiguration(configuration);
			
		} catch (ConfigurationException e) {
			isInstalled=false;
		} 
	}

	/**
	 * Package-private, so only code in this package can construct the DAO directly.
	 */
	PropertyUploadConfigurationDao() { 
		
	}

	@Override
	public boolean isUpdated() {
		// True once the file's modification time is newer than the one last recorded by
		// reloadingPerformed in load.
		return reloadingStrategy.reloadingRequired();
	}

	
	public boolean isInstalled() {
		return isInstalled;
	}
	
	/**
	 * getString returns null for a missing key, while getInt and getBoolean without a default
	 * throw for a missing key, so every numeric and boolean key must be present in the file.
	 */
	public UploadConfiguration load() {
		UploadConfiguration uploadConfiguration = new UploadConfiguration();
		
		uploadConfiguration.setBatchType(configuration.getString(CFG_UPLOAD_BATCH_TYPE));
		uploadConfiguration.setLog4jPropertyFile(configuration.getString(CFG_UPLOAD_LOG_PROPERTY_FILE));
		uploadConfiguration.setCopyEnabled(configuration.getBoolean(CFG_UPLOAD_COPY_ENABLED));
		uploadConfiguration.setCopyFolder(configuration.getString(CFG_UPLOAD_COPY_FOLDER));
		uploadConfiguration.setCopyPollInterval(configuration.getInt(CFG_UPLOAD_COPY_POLL_INTERVAL));
		uploadConfiguration.setDefaultPollInterval(configuration.getInt(CFG_UPLOAD_DEFAULT_POLL_INTERVAL));
		uploadConfiguration.setFolder(configuration.getString(CFG_UPLOAD_FOLDER));
		uploadConfiguration.setBatchType(configuration.getString(CFG_UPLOAD_BATCH_TYPE));
		
		uploadConfiguration.setKeepCopyDays(configuration.getInt(CFG_UPLOAD_COPY_DAYS_TO_KEEP));
		uploadConfiguration.setPollInterval(configuration.getInt(CFG_UPLOAD_POLL_INTERVAL));
		uploadConfiguration.setFilterFiles(configuration.getBoolean(CFG_UPLOAD_FILTER_FILES));
		uploadConfiguration.setMatchPattern(configuration.getString(CFG_UPLOAD_MATCH_PATTERN));
		uploadConfiguration.setNoMatchDirectory(configuration.getString(CFG_UPLOAD_NOMATCH_DIRECTORY));
		uploadConfiguration.setMoveNomatch(configuration.getBoolean(CFG_UPLOAD_MOVE_NOMATCH));

		// Records the file's current time as handled, so isUpdated stays false until the next
		// change on disk.
		reloadingStrategy.reloadingPerformed();
		return uploadConfiguration;
	}
	/**
	 * setProperty replaces values in memory and save then rewrites the file named in
	 * setPropertyFilename; ints and booleans go through String.valueOf, for example a poll
	 * interval of 30 is stored as "30", which load's getInt reads back.
	 */
	public void saveUploadConfiguration(UploadConfiguration uploadConfiguration) throws LocalServiceException {
		configuration.setProperty(CFG_UPLOAD_BATCH_TYPE, 		uploadConfiguration.getBatchType());
		configuration.setProperty(CFG_UPLOAD_LOG_PROPERTY_FILE, uploadConfiguration.getLog4jPropertyFile());
		configuration.setProperty(CFG_UPLOAD_COPY_ENABLED, 		String.valueOf(uploadConfiguration.isCopyEnabled()));
		configuration.setProperty(CFG_UPLOAD_COPY_FOLDER, 		uploadConfiguration.getCopyFolder());
		configuration.setProperty(CFG_UPLOAD_COPY_POLL_INTERVAL,String.valueOf(uploadConfiguration.getCopyPollInterval()));
		configuration.setProperty(CFG_UPLOAD_DEFAULT_POLL_INTERVAL, String.valueOf(uploadConfiguration.getDefaultPollInterval()));
		configuration.setProperty(CFG_UPLOAD_FOLDER, 			uploadConfiguration.getFolder());
		configuration.setProperty(CFG_UPLOAD_BATCH_TYPE, 		uploadConfiguration.getBatchType());
		
		configuration.setProperty(CFG_UPLOAD_COPY_DAYS_TO_KEEP, String.valueOf(uploadConfiguration.getKeepCopyDays()));
		configuration.setProperty(CFG_UPLOAD_POLL_INTERVAL, 	String.valueOf(uploadConfiguration.getPollInterval()));
		configuration.setProperty(CFG_UPLOAD_SERVICE_NAME, 		uploadConfiguration.getUploadServiceName());
		
		configuration.setProperty(CFG_UPLOAD_FILTER_FILES,		uploadConfiguration.isFilterFiles()); 
		configuration.setProperty(CFG_UPLOAD_MATCH_PATTERN,		uploadConfiguration.getMatchPattern());
		configuration.setProperty(CFG_UPLOAD_NOMATCH_DIRECTORY,	uploadConfiguration.getNoMatchDirectory());
		configuration.setProperty(CFG_UPLOAD_MOVE_NOMATCH,		uploadConfiguration.getMoveNomatch());

		try {
			configuration.save();
		} catch (ConfigurationException e) {
			// The failure is reported with the file name so the caller can see which file failed.
			throw new LocalServiceException("Failed to read upload properties file "+propertyFilename);
		}
	}
	
}
