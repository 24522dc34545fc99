package com.ralnolin.local.upload;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;
import com.ralnolin.local.upload.dao.UploadConfigurationDao;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.upload.service.Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DirectoryUploadApp {

	private static Log logger = LogFactory.getLog(DirectoryUploadApp.class);

	private static final int DEFAULT_POLL_INTERVAL = 3000;

	private String folder;

	private static final String USAGE = "Usage java -jar smock-local-upload.jar [-p <local upload property file>]";

	public DirectoryUploadApp() {

	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public static void main(String[] args) {


		try {

			logger.info("Starting local upload service");

			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyHost", "127.0.0.1");

			System.setProperty("http.proxyPort", "8888");
			System.setProperty("https.proxyPort", "8888");


			String propertyFile = null;
			// Only the argument count is checked; args[1] is used as the property file whatever
			// args[0] holds.
			if (args.length != 2) {
				System.out.println("Missing -p parameter");
				return;
			}
			propertyFile = args[1];

			Uploader uploader = null;
			try {
				ApplicationContext context = new ClassPathXmlApplicationContext(
						new String[] {
								"spring/upload-context.xml",
								"spring/core-context.xml"
								});

				uploader = (Uploader) context.getBean("uploader");

				ConnectionConfigurationDao connectionConfigurationDao = (ConnectionConfigurationDao) context.getBean("connectionConfigurationDao");
				connectionConfigurationDao.setPropertyFilename(propertyFile);

				// The name of the upload property file is read from the connection configuration
				// DAO only after its property file has been set.
				String localUploadPropertyFile = connectionConfigurationDao.getLocalUploadPropertyFile();

				UploadConfigurationDao uploadConfigurationDao = (UploadConfigurationDao) context.getBean("uploadConfigurationDao");
				uploadConfigurationDao.setPropertyFilename(localUploadPropertyFile);
			} catch (LocalServiceException e) {
				System.out.println("Failed to initialize");
				e.printStackTrace();
				return;
			}




			boolean error = false;

			UploadConfiguration config = uploader.init(args);
			// An incomplete configuration is only flagged on the uploader; startup still goes on
			// to the cleaner and polling.
			if (!uploader.verify(config)) {
				logger.info("Local Upload configuration is incomplete.");
				uploader.setErrorInConfig(true);
			}

			uploader.startCleaner(config);

			uploader.poll();

			while(true) {
				//just do something to not finish for now
			}

		} catch (Throwable t) {
			// Any failure, including an unchecked one from the Spring setup or from the uploader,
			// is logged and then ends main here.
			logger.error("Unknown exception caught, can not continue. Stack trace: ", t);
			logger.info("Local print service is closing down.");
			return;
		}

	}

	private void readPropertyFile() {

	}

	/**
	 * Returns false when the folder is missing and cannot be created, or when it exists but is not
	 * a directory. Creating the folder, including missing parents, counts as success.
	 */
	private boolean verify() {
		boolean ret = true;
		File pollDirectory = new File(folder);

		if (!pollDirectory.exists()) {
			if (!pollDirectory.mkdirs()) {
				ret = false;
			}
		} else {
			if (!pollDirectory.isDirectory()) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Lists the folder every 3000 ms and processes any entries. A LocalServiceException doubles
	 * the wait to 6000 ms before the next pass, and an interrupt during either sleep ends the
	 * method.
	 */
	public void poll() throws LocalServiceException {
		try {
			while (true) {
				try {
					File pollDirectory = new File(folder);
					String[] files = pollDirectory.list();
					pollDirectory = null;
					if (files.length > 0) {
						process(files);
					}

					Thread.sleep(DEFAULT_POLL_INTERVAL);

				} catch (LocalServiceException t) {
					logger.error("LocalService exception: ", t);
					// Sleep a little longer in case errors are persistent.
					Thread.sleep(DEFAULT_POLL_INTERVAL * 2);
				}
			}
		} catch (InterruptedException e) {
			// Fall through and exit method
		}
	}

	private void process(String[] files) throws LocalServiceException {
		try {

			for (int i = 0; i < files.length; i++) {
				String fullPath = folder + File.separator + files[i];
				File file = new File(fullPath);

				Date currentTime = new Date();

				// Only readable regular files last modified more than 10 seconds ago are removed.
				// A file modified at time T ms is skipped until the clock passes T + 10000.
				if (file.isFile() && file.canRead()) {
					if (file.lastModified() < (currentTime.getTime() - 10000)) {
						// Opening the file fails while it is still locked by another process
						FileInputStream theStream = new FileInputStream(file);
						theStream.close();

						// A failed delete ends this pass, so later entries wait for the next poll.
						if (!file.delete()) {
							throw new LocalServiceException("Failed to delete file in import directory. File:" + fullPath);
						}

					}
				}
			}

		} catch (IOException e) {
			// Also covers a failure of the open above, since FileNotFoundException is an
			// IOException.
			throw new LocalServiceException("I/O error while reading file in import directory.", e);
		}
	}
}
