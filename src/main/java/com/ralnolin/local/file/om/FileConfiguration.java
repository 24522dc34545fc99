package com.ralnolin.local.file.om;

/**
 * Plain holder for the local file service settings; the int fields default to 0 and the strings to
 * null until a setter runs, and nothing here checks ranges or emptiness.
 */
public class FileConfiguration {
	private String serviceName;
	private int pollInterval;
	private int retries;
	/**
	 * Kept apart from pollInterval, so the two values can differ; nothing in this class ties one
	 * to the other.
	 */
	private int defaultPollInterval;
	/**
	 * Has no getter or setter, so callers outside the class can never read or change it.
	 */
	private String location;
	/**
	 * Public as well as exposed through its accessors, so it can change without going through the
	 * setter.
	 */
	public String log4jPropertyFile;
	private String localFileFolder;

	/**
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @param retries the retries to set
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @return the defaultPollInterval
	 */
	public int getDefaultPollInterval() {
		return defaultPollInterval;
	}

	/**
	 * @param defaultPollInterval the defaultPollInterval to set
	 */
	public void setDefaultPollInterval(int defaultPollInterval) {
		this.defaultPollInterval = defaultPollInterval;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the pollInterval
	 */
	public int getPollInterval() {
		return pollInterval;
	}

	/**
	 * @param pollInterval the pollInterval to set
	 */
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	/**
	 * @return the log4jPropertyFile
	 */
	public String getLog4jPropertyFile() {
		return log4jPropertyFile;
	}

	/**
	 * @param log4jPropertyFile the log4jPropertyFile to set
	 */
	public void setLog4jPropertyFile(String log4jPropertyFile) {
		this.log4jPropertyFile = log4jPropertyFile;
	}

	/**
	 * @return the localFileFolder
	 */
	public String getLocalFileFolder() {
		return localFileFolder;
	}

	/**
	 * @param localFileFolder the localFileFolder to set
	 */
	public void setLocalFileFolder(String localFileFolder) {
		this.localFileFolder = localFileFolder;
	}

}
