/*
 * Deletes backup files from the configured copy folder once they are older than the configured
 * number of days, running as a polling loop on its own thread. The configuration is loaded from
 * the upload configuration service at start. Another thread can hand in a replacement through
 * setNewConfig, which the loop copies and adopts after its sleep. While verify has set
 * errorInConfiguration, the loop does not scan the folder.
 */
package com.ralnolin.local.upload.backup;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.upload.service.UploadConfigurationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Cleaner implements Runnable {

	private static Log log = LogFactory.getLog(Cleaner.class);

	private UploadConfiguration config;
	private volatile UploadConfiguration newConfig = null;

	private UploadConfigurationService uploadConfigurationService;

	private boolean errorInConfiguration = false;

	public Cleaner() {

	}


	public void setUploadConfigurationService(UploadConfigurationService uploadConfigurationService) {
		this.uploadConfigurationService = uploadConfigurationService;
	}

	public void initialize() {

	}

	public synchronized void setNewConfig(UploadConfiguration newConfig) {
		this.newConfig= newConfig;
	}

	/**
	 * When copying is disabled this returns true and leaves errorInConfiguration unchanged.
	 * Otherwise a missing folder is created, including parents, and any failure sets the flag.
	 */
	public boolean verify() {

		UploadConfiguration config = uploadConfigurationService.load();

		if(config.copyEnabled==false) {
			// unless copy is enabled there is nothing to clean.
			return true;
		}

		if (config == null || config.getCopyFolder()==null) {
			errorInConfiguration = true;
			log.error("Cleaner: Backup Folder not specified");
			return false;
		}

		File backupDirectory = new File(config.getCopyFolder());

		if (!backupDirectory.exists()) {
			if (!backupDirectory.mkdirs()) {
				errorInConfiguration = true;
				log.error("Cleaner: Backup Folder does not exist");
				return false;
			}
		} else {
			if (!backupDirectory.isDirectory()) {
				errorInConfiguration = true;
				log.error("Cleaner: Backup Folder is not a directory");
				return false;
			}
		}

		errorInConfiguration = false;
		return true;
	}

	@Override
	public void run() {

		// errorInConfiguration starts false, so the loop scans at once unless verify has already
		// failed.
		config= uploadConfigurationService.load();

		log.info("Cleaner started in folder '" + config.getCopyFolder());
		log.info("Keeping files for " + String.valueOf(config.getKeepCopyDays())+ " days");

		try {
			while (true) {
				try {
					if(!errorInConfiguration) {
						File pollDirectory = new File(config.getCopyFolder());
						String[] files = pollDirectory.list();
						log.info("Polling '" + config.getCopyFolder() + "'");
						pollDirectory = null;
						if (files != null && files.length > 0) {
							process(files, config);
						}
						// The interval is in seconds: a value of 60 sleeps for 60000 ms.
						Thread.sleep(config.getCopyPollInterval() * 1000);
					}
					// newConfig is volatile, so another thread's update is seen here; one set
					// between the copy and the clear below is still lost.
					if(newConfig!=null) {
						config = new UploadConfiguration(newConfig);
						// verify reloads the configuration from the service rather than checking
						// the copy just made, and its result only sets the error flag.
						verify();
						setNewConfig(null);
						if (config!=null) {
							log.info("Cleaner updated. Folder "+config.getCopyFolder()+" Days "+config.getKeepCopyDays());
						}
					}
				} catch (LocalServiceException t) {
					// An exception from process skips both the sleep and the new-configuration
					// check, so the next pass starts at once.
					log.error("LocalService exception: ", t);
				}
			}
		} catch (InterruptedException e) {
			// Fall through and exit method
		}
	}

	private void process(String[] files, UploadConfiguration config) throws LocalServiceException {

		for (int i = 0; i < files.length; i++) {
			log.debug("Found '"+files[i]);
			String fullPath = config.getCopyFolder() + File.separator + files[i];
			File file = new File(fullPath);

			Date currentTime = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(file.lastModified());
			// The expiry time is the modification time plus keepCopyDays days. With 7 days, a file
			// modified at time T becomes eligible once the clock passes T plus 7 days.
			cal.add(Calendar.DAY_OF_YEAR, config.getKeepCopyDays());

			if (file.isFile() && file.canRead()&& file.canWrite()) {
				if ( cal.getTimeInMillis()<currentTime.getTime()) {

					FileOutputStream outStream = null;
					try {
						// Opening the file for writing truncates it to zero length. If it cannot
						// be opened, it is treated as locked and left for a later pass.
						outStream = new FileOutputStream(file);
						outStream.close();
					}
					catch(FileNotFoundException e) {
						// This is OK
						log.debug("File "+files[i]+" is locked. Skipping");
						continue;
					}
					catch(IOException e) {
						// This is OK
						log.error("I/O Exception when trying to lock "+files[i]+". Skipping.", e);
						continue;
					}


					// A failed delete stops this pass, so later names in the list wait for the
					// next poll.
					if (!file.delete()) {
						throw new LocalServiceException("Failed to delete file in import directory. File:" + fullPath);
					}
					log.info("Deleted backup file "+files[i]);

				}
			}
		}

	}

}
