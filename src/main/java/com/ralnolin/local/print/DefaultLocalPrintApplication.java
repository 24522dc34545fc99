/*
 * Runs the print service's endless polling loop. It loads the print and connection configuration,
 * connects, then repeatedly asks the local print service for spool files at the configured
 * location. Each spool file is matched to a printer configuration by its logical printer name, and
 * its resource is downloaded to a temporary file. That file is either copied into a local folder
 * or sent to the injected printer, and the spool file is committed only after that succeeds.
 * Between polls the loop sleeps and reloads any configuration that changed; all services must be
 * set through the setters before start.
 */
package com.ralnolin.local.print;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.print.model.LocalPrintSpoolFile;
import com.ralnolin.local.print.om.PrintConfiguration;
import com.ralnolin.local.print.om.PrinterConfiguration;
import com.ralnolin.local.print.services.LocalPrintService;
import com.ralnolin.local.print.services.PrintConfigurationService;
import com.ralnolin.local.print.services.ResourceService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class DefaultLocalPrintApplication implements LocalPrintApplication {
	private static Log logger = LogFactory
			.getLog(DefaultLocalPrintApplication.class);
	private PrintConfigurationService printConfigurationService;
	private ConnectionService connectionService;
	private LocalPrintService localPrintService;
	private ResourceService resourceService;
	private RalnolinLocalPrinter ralnolinPrinter;

	
	public void setRalnolinPrinter(RalnolinLocalPrinter ralnolinPrinter) {
		this.ralnolinPrinter = ralnolinPrinter;
	}


	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}


	public void setLocalPrintService(LocalPrintService localPrintService) {
		this.localPrintService = localPrintService;
	}


	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}


	public void setPrintConfigurationService(
			PrintConfigurationService printConfigurationService) {
		this.printConfigurationService = printConfigurationService;
	}


	public void start() {
		boolean firstSpoolFile;

		try {
			PrintConfiguration config = printConfigurationService.load();
			ConnectionConfiguration connectionConfiguration = connectionService.load();
			
			// A missing or empty location ends the whole process with exit code 1, not just this
			// method.
			if (config.getLocation() == null || config.getLocation().length() == 0) {
				logger.error("Print location is missing, can not continue.");
				System.exit(1);
			}
				
			HttpClient client = null;
			while (true) {
				try {
					
					if (client == null) {
						client = connectionService.connect(connectionConfiguration);
					}
					// connect may return null; that skips polling and falls through to the
					// failed-login retry below.
					if (client != null) {
						// This inner loop has no exit condition; it is left only when an exception
						// is thrown.
						while (true) {
							logger.info("Polling local print service");
							// Reset on each poll so the header line is logged once, and only when
							// at least one spool file exists.
							firstSpoolFile = true;
							for (LocalPrintSpoolFile spoolFile : localPrintService.getLocalSpoolFiles(config.getLocation(), connectionConfiguration)) {
								if (firstSpoolFile) {
									logger.info("Found spool files for local print: ");
									firstSpoolFile = false;
								}
								logger.info("Spool file Status: " + spoolFile.getStatus());
								
								logger.info("LogicalPrinter: " + spoolFile.getLocalPrinter().getLogicalName() + ", " + spoolFile.getLocalPrinter().getFormat());
								PrinterConfiguration printerConfiguration = config.getLocalPrinters().get(spoolFile.getLocalPrinter().getLogicalName());
								// A spool file naming a logical printer that is not in the
								// configuration map is skipped without being committed.
								if (printerConfiguration == null) {
									logger.error("Spool file tagged for non existing logical printer " + spoolFile.getLocalPrinter().getLogicalName());
									continue;
								}
								logger.info("LocalPrinter: " + printerConfiguration.getPhysicalName());
								
								logger.info("Trying to download PDF Resource: " + spoolFile.getResource().getId() + ", " + spoolFile.getResource().getName() + ", " + spoolFile.getResource().getMimeType());
								File printFile = resourceService.getFile(
										spoolFile.getResource().getId(), spoolFile.getResource().getId(), connectionConfiguration);
								if (printFile == null) {
									logger.error("Unable to download print file from server");
									continue;
								}
								logger.debug("PDF File downlaoded");

								// File mode copies the PDF into localFileFolder as <resource
								// id>.pdf instead of printing it, then commits; a failed copy or
								// commit is logged and the spool file stays uncommitted.
								if (config.isFile()) {
									try {
										File target = new File(config.getLocalFileFolder() + File.separator + spoolFile.getResource().getId() + ".pdf");
										FileUtils.copyFile(printFile, target);
										localPrintService.commitLocalPrintSpoolFile(spoolFile, connectionConfiguration);
										logger.info("PDF " + printFile.getName() + " downloaded to directory: " + config.getLocalFileFolder());
									} catch (Exception e) {
										logger.error("Failed to commit local file", e);
									}

									// Clean up
									if (!printFile.delete()) {
										// A failed first delete is retried once after one second;
										// a second failure is only logged.
										Thread.sleep(1000);
										if (!printFile.delete()) {
											logger.error("Failed to delete temporary file");
										}
									}
									// Skips the printing path below, since this file has already
									// been handled.
									continue;
								}


								// Print the file
								logger.info("Printing file: " + printFile.getAbsolutePath() + ", on printer: " + spoolFile.getLocalPrinter().getLogicalName());
								try {
									// Margins come from the printer configuration and are passed
									// as offsets; commit runs only if print returns without a
									// LocalServiceException.
									int vPosition =	printerConfiguration.getVerticalMargin();
									int hPosition = printerConfiguration.getHorizontalMargin();
									ralnolinPrinter.print("Ralnolin", printFile.getAbsolutePath(), spoolFile.getLocalPrinter().getLogicalName(),
											printerConfiguration.getPhysicalName(), printerConfiguration.getTrayName(), vPosition, hPosition, printerConfiguration.getScale());
									localPrintService.commitLocalPrintSpoolFile(spoolFile, connectionConfiguration);
								} catch (LocalServiceException e) {
									logger.error("Failed to print document on printer " + printerConfiguration.getPhysicalName(), e);
								}

								// Clean up
								if (!printFile.delete()) {
									Thread.sleep(1000);
									if (!printFile.delete()) {
										logger.error("Failed to delete temporary file");
									}
								}
							}
							// pollInterval is in seconds: a value of 30 gives a 30000 ms sleep.
							Thread.sleep(1000 * config.getPollInterval());

							// Check if we have an update of the local configuration file
							if (printConfigurationService.isUpdated()) {
								config = printConfigurationService.load();
								logger.info("Print configuration refreshed");
							}
							// New connection settings replace the current ones, and client is
							// cleared.
							if (connectionService.isUpdated()) {
								connectionConfiguration = connectionService.load();
								client = null;
								logger.info("Connection configuration refreshed. Host '" + connectionConfiguration.getHost() + "'. User " + connectionConfiguration.getUser());
							}

						}
					}

					// Reached only when connect returned null.
					logger.error("Failed to login to " + connectionConfiguration.getUrl() + " Sleeping " + config.getPollInterval() + " seconds before retrying");
					Thread.sleep(1000 * config.getPollInterval());
					// After a failed login, both configurations are reloaded when the connection
					// file has changed, so the next connect attempt uses the new settings.
					if (connectionService.isUpdated()) {
						connectionConfiguration = connectionService.load();
						config = printConfigurationService.load();
						logger.info("Connection configuration refreshed");
						if (printConfigurationService.isUpdated()) {
							config = printConfigurationService.load();
							logger.info("Print configuration refreshed");
						}
					}

				} catch (LocalServiceException t) {
					// Service errors drop the client so the next outer iteration reconnects, after
					// waiting twice the poll interval, e.g. 60 s for an interval of 30.
					client = null;
					logger.error("LocalService exception: ", t);
					Thread.sleep(2 *  1000 * config.getPollInterval());

				} catch (Throwable t) {
					logger.error("Unknown exception caught, Retrying after a short sleep." +
							" Stack trace: ", t);
					// Any other failure also forces a reconnect, after four times the interval,
					// e.g. 120 s for an interval of 30.
					client = null;
					Thread.sleep(4 * 1000 * config.getPollInterval());
				} 
			}
		} catch (Throwable t) {
			// Only failures outside the retry loop end start and return to the caller, such as the
			// initial configuration loads or an interrupted sleep inside a handler.
			logger.error("Unknown exception caught, can not continue." +
					" Stack trace: ", t);
			return;
		}
		
	}

}
