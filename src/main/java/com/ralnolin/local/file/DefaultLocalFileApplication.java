/*
 * Runs a polling loop that downloads files waiting on a remote service and copies them into a
 * local folder. It loads file and connection settings and logs in through the connection service.
 * It then repeatedly asks the local file service for spool files, fetches each one's resource
 * through the resource service, copies it to the configured folder, commits the spool file and
 * deletes the temporary download. Between polls it sleeps for the configured interval and reloads
 * whichever configuration changed. A changed connection configuration or an error drops the
 * client, so the next pass logs in again.
 */
package com.ralnolin.local.file;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.file.model.LocalFileSpoolFile;
import com.ralnolin.local.file.om.FileConfiguration;
import com.ralnolin.local.file.services.FileConfigurationService;
import com.ralnolin.local.file.services.LocalFileService;
import com.ralnolin.local.print.services.ResourceService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class DefaultLocalFileApplication implements LocalFileApplication {

	private static Log logger = LogFactory.getLog(DefaultLocalFileApplication.class);

	/**
	 * All four collaborators are injected through setters and each is used by start(), so all must
	 * be set before it runs.
	 */
	private FileConfigurationService fileConfigurationService;
	private ConnectionService connectionService;

	private LocalFileService localFileService;
	private ResourceService resourceService;

	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}

	public void setLocalFileService(LocalFileService localFileService) {
		this.localFileService = localFileService;
	}
	
	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}
	
	public void setFileConfigurationService(FileConfigurationService fileConfigurationService) {
		this.fileConfigurationService = fileConfigurationService;
	}

	/**
	 * Main application.
	 */
	@Override
	public void start() {
		try {
			FileConfiguration config = fileConfigurationService.load();
			ConnectionConfiguration connectionConfiguration = connectionService.load();
		
			// Main application loop, application sleeps if no jobs are available
			HttpClient client = null;
			// After a caught exception this outer loop re-enters the inner loop with the client
			// reset to null, which forces a fresh login.
			while (true) {

				try {
					while (true) {
						if (client == null) {
							// connect may hand back null; the else branch below treats that as a
							// failed login.
							client = connectionService.connect(connectionConfiguration);
						}

						if (client != null) {
							// Once connected, keep polling until an exception or new connection
							// settings reset the connection
							while (client != null) {
								logger.info("Polling local file service");
								boolean isFirstSpoolFile = true;
								for (LocalFileSpoolFile spoolFile : localFileService.getLocalSpoolFiles(connectionConfiguration)) {
									if (isFirstSpoolFile) {
										logger.info("Found spool files for local file: " + spoolFile.getId());
										isFirstSpoolFile = false;
									} 
									logger.info("Status: " + spoolFile.getStatus());
									logger.info("Resource: " + spoolFile.getResource().getId() + ", " + spoolFile.getResource().getName() + ", " + spoolFile.getResource().getMimeType()); 
									
									File file = resourceService.getFile(spoolFile.getResource().getId(), spoolFile.getResource().getId(), connectionConfiguration);
									// A missing download is logged and skipped without committing
									// the spool file or attempting a delete.
									if (file == null) {			
										logger.error("Unable to download print file from server");
										continue;
									}
									else 
									{
										try {
											String extension;
											// The MIME type picks the extension, so resource id 42
											// with "application/zip" is written as
											// <folder>/42.zip; any type other than PDF or ZIP gets
											// ".xml".
											if(spoolFile.getResource().getMimeType().equals("application/pdf"))
												extension = ".pdf";
											else if(spoolFile.getResource().getMimeType().equals("application/zip"))
												extension = ".zip";
											else
												extension = ".xml";
											
											File targetFile = new File(config.getLocalFileFolder() + File.separator + spoolFile.getResource().getId() + extension);
											
											// The commit comes after the copy, so a spool file is
											// marked done only once its copy succeeded; a failed
											// copy or commit is logged and the temporary file is
											// still deleted below.
											FileUtils.copyFile(file, targetFile);
											// Mark the SpoolFile as added to doc folder
											localFileService.commitLocalFileSpoolFile(spoolFile, connectionConfiguration);
											logger.info(file.getName() + " downloaded to directory: " + config.getLocalFileFolder());
										}
										catch(Exception e) {
											logger.error("Failed to add file to document folder", e);
										}
									}
									// Deletion is retried once after one second; a second failure
									// is only logged.
									if (!file.delete()) {
										// Wait 1 seconds and then try again
										Thread.sleep(1000);
										if (!file.delete()) {
											logger.error("Failed to delete temporary file");
										}
									}
								}
								
								// Nothing more found, sleep before trying again
								Thread.sleep(config.getPollInterval() * 1000);
								// The sleep above multiplies the interval by 1000, so the default
								// of 30 seconds waits 30,000 ms before the configurations are
								// checked for changes.
								if (fileConfigurationService.isUpdated()) {
									config = fileConfigurationService.load();
									logger.info("File configuration refreshed");
								}
								if (connectionService.isUpdated()) {
									connectionConfiguration = connectionService.load();
									// Clearing the client ends the inner polling loop, and the
									// next pass reconnects with the newly loaded settings.
									client = null;
									logger.info("Connection configuration refreshed. Host '" + connectionConfiguration.getHost() + "'. User " + connectionConfiguration.getUser() );
								}
							}
						}
						else {
							// After a failed login the service waits one interval, then reloads
							// both configurations only if the connection settings changed.
							logger.error("Failed to login to " + connectionConfiguration.getUrl() + " Sleeping " + config.getPollInterval() + " seconds before retrying");
							Thread.sleep(config.getPollInterval() * 1000);
							if (connectionService.isUpdated()) {
								connectionConfiguration = connectionService.load();
								config = fileConfigurationService.load();
								logger.info("Connection configuration refreshed");
								if (fileConfigurationService.isUpdated()) {
									config = fileConfigurationService.load();
									logger.info("File configuration refreshed");
								}
							}
						}
					}
				} catch (LocalServiceException t) {
					// Encountered an exception. Wait a while and then try to reset/login again
					client = null;
					logger.error("LocalService exception: ", t);
					// A service error backs off for twice the poll interval, for example 60,000 ms
					// at 30 seconds.
					Thread.sleep(2 * config.getPollInterval() * 1000);
				} catch (Throwable t) {
					logger.error("Unknown exception caught. Will sleep a short time and then continue trying. Stack trace: ",
							t);
					client = null;
					logger.error("LocalService exception: ", t);
					// Any other error backs off for four times the interval, for example 120,000
					// ms at 30 seconds.
					Thread.sleep(4 * config.getPollInterval() * 1000);
				}
			}
		} catch (Throwable t) {
			// Reached when, for example, the initial loads throw or a sleep in one of the catch
			// blocks above is interrupted; this is the only way start() returns.
			logger.error("Unknown exception caught, can not continue. Stack trace: ", t);
			return;
		}
	}
}
