/*
 * Plain holder for the upload settings, with public fields and matching accessors. The DAO fills a
 * new instance key by key on load and reads it back field by field on save. The copy constructor
 * duplicates every field of another instance; strings are shared references, which is harmless
 * because String is immutable, and primitives are copied by value.
 */
package com.ralnolin.local.upload.om;

public class UploadConfiguration {
	public int pollInterval;
	public int defaultPollInterval;
	public String folder;
	public String batchType;
	public boolean copyEnabled;
	public String copyFolder;
	public int keepCopyDays;
	public int copyPollInterval;
	/**
	 * Written out by the DAO on save but not filled in by load.
	 */
	public String uploadServiceName;
	public String log4jPropertyFile;
	
	/**
	 * Set false explicitly; the other booleans get the same false from Java's defaults.
	 */
	public boolean filterFiles=false;
	public String matchPattern;
	public String noMatchDirectory;
	public boolean moveNomatch = false;

	/**
	 * Copies all fourteen fields; a null oldConfig throws NullPointerException on the first read.
	 */
	public UploadConfiguration(UploadConfiguration oldConfig) {
		pollInterval 		= oldConfig.pollInterval;
		defaultPollInterval = oldConfig.defaultPollInterval;
		folder				= oldConfig.folder;
		batchType			= oldConfig.batchType;
		copyEnabled			= oldConfig.copyEnabled;
		copyFolder			= oldConfig.copyFolder;
		keepCopyDays		= oldConfig.keepCopyDays;
		copyPollInterval	= oldConfig.copyPollInterval;
		uploadServiceName	= oldConfig.uploadServiceName;
		log4jPropertyFile	= oldConfig.log4jPropertyFile;
		filterFiles			= oldConfig.filterFiles;
		matchPattern		= oldConfig.matchPattern;
		noMatchDirectory	= oldConfig.noMatchDirectory;
		moveNomatch			= oldConfig.moveNomatch;
	}

	/**
	 * Leaves ints at 0, strings null and booleans false until setters run.
	 */
	public UploadConfiguration() {
		
	}

	/**
	 * Uses a get prefix rather than is, and the DAO calls it under this name, so a rename must be
	 * applied there too.
	 */
	public boolean getMoveNomatch() {
		return moveNomatch;
	}
	public void setMoveNomatch(boolean moveNomatch) {
		this.moveNomatch = moveNomatch;
	}
	public boolean isFilterFiles() {
		return filterFiles;
	}
	public void setFilterFiles(boolean filterFiles) {
		this.filterFiles = filterFiles;
	}
	public String getMatchPattern() {
		return matchPattern;
	}
	
	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public String getNoMatchDirectory() {
		return noMatchDirectory;
	}
	
	public void setNoMatchDirectory(String noMatchDirectory) {
		this.noMatchDirectory = noMatchDirectory;
	}

	public String getLog4jPropertyFile() {
		return log4jPropertyFile;
	}
	public void setLog4jPropertyFile(String log4jPropertyFile) {
		this.log4jPropertyFile = log4jPropertyFile;
	}
	public int getPollInterval() {
		return pollInterval;
	}
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public int getDefaultPollInterval() {
		return defaultPollInterval;
	}
	public void setDefaultPollInterval(int defaultPollInterval) {
		this.defaultPollInterval = defaultPollInterval;
	}
	public String getFolder() {
		return folder;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getBatchType() {
		return batchType;
	}
	public void setBatchType(String batchType) {
		this.batchType = batchType;
	}
	public boolean isCopyEnabled() {
		return copyEnabled;
	}
	public void setCopyEnabled(boolean copyEnabled) {
		this.copyEnabled = copyEnabled;
	}
	public String getCopyFolder() {
		return copyFolder;
	}
	public void setCopyFolder(String copyFolder) {
		this.copyFolder = copyFolder;
	}
	public int getKeepCopyDays() {
		return keepCopyDays;
	}
	public void setKeepCopyDays(int keepCopyDays) {
		this.keepCopyDays = keepCopyDays;
	}
	public int getCopyPollInterval() {
		return copyPollInterval;
	}
	public void setCopyPollInterval(int copyPollInterval) {
		this.copyPollInterval = copyPollInterval;
	}
	public String getUploadServiceName() {
		return uploadServiceName;
	}
	public void setUploadServiceName(String uploadServiceName) {
		this.uploadServiceName = uploadServiceName;
	}
	
}
