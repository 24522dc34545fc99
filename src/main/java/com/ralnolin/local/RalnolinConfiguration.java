/*
 * Builds and shows the Swing configuration window once its services have been injected through the
 * setters. start loads the connection settings, tries to connect and records whether that worked.
 * It then wires a LocalPrinterSetupController and a LocalUploadController to an EditPrinterDialog
 * and the main LocalPrinterSetupView, and both views use the same loaded ConnectionConfiguration.
 * Server sync and the batch-type lookup run only when the connection succeeded, and upload setup
 * runs only when upload is installed. Finally it picks the opening tab and shows the window.
 */
package com.ralnolin.local;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.print.services.LocalPrintService;
import com.ralnolin.local.print.services.PrintConfigurationService;
import com.ralnolin.local.ui.controllers.LocalPrinterSetupController;
import com.ralnolin.local.ui.controllers.LocalUploadController;
import com.ralnolin.local.ui.model.ConnectionModel;
import com.ralnolin.local.ui.model.LocalPrinterModel;
import com.ralnolin.local.ui.model.LocalUploadModel;
import com.ralnolin.local.ui.view.EditPrinterDialog;
import com.ralnolin.local.ui.view.LocalPrinterSetupView;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.upload.service.BatchTypeService;
import com.ralnolin.local.upload.service.UploadConfigurationService;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.sf.image4j.codec.ico.ICODecoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;

public class RalnolinConfiguration {
	private static Log logger = LogFactory.getLog(RalnolinConfiguration.class);

	/**
	 * These collaborators are set through the setters below, and start reads all five of them, so
	 * every setter must be called before start.
	 */
	private ConnectionService connectionService;
	private UploadConfigurationService uploadConfigurationService;
	private PrintConfigurationService printConfigurationService;
	private LocalPrintService localPrintService;
	private BatchTypeService batchTypeService;

	public void setBatchTypeService(BatchTypeService batchTypeService) {
		this.batchTypeService = batchTypeService;
	}

	public void setLocalPrintService(LocalPrintService localPrintService) {
		this.localPrintService = localPrintService;
	}

	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}

	public void setUploadConfigurationService(UploadConfigurationService uploadConfigurationService) {
		this.uploadConfigurationService = uploadConfigurationService;
	}

	public void setPrintConfigurationService(PrintConfigurationService printConfigurationService) {
		this.printConfigurationService = printConfigurationService;
	}

	/**
	 * Runs on the calling thread and returns once the window has been made visible; toolName is
	 * only passed on to the main view.
	 */
	public void start(String toolName) {
		// A LocalServiceException from any step in this block ends start silently, and the window
		// is not shown if the exception comes before setVisible.
		try {
			try {
			    // If the platform look and feel cannot be installed, the default one stays; all
			    // four failure types are ignored.
			    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (UnsupportedLookAndFeelException ignored) {
			} catch (ClassNotFoundException ignored) {
			} catch (InstantiationException ignored) {
			} catch (IllegalAccessException ignored) {
			}

	    	// Get initial connection information
			ConnectionConfiguration connectionConfiguration = connectionService.load();
			// A null client, or a server that cannot be reached, is a failed connection. The
			// warning is shown before the main window exists, so it has no parent.
			HttpClient httpClient = null;
			try {
				httpClient = connectionService.connect(connectionConfiguration);
			} catch (LocalServiceException e) {
				logger.warn("Connection with the Ralnolin server failed", e);
			}
			// isConnected controls the server sync and the batch-type lookup below, and it also
			// steers the tab choice at the end.
			boolean isConnected = true;
			if (httpClient == null) {
				isConnected = false;
				JOptionPane.showMessageDialog(null, "Connection with the Ralnolin server failed. "
						+ "Please go to the Account tab and check your settings", "Connection failed", JOptionPane.WARNING_MESSAGE);
			}
			
	    	boolean isLocalPrintInstalled = true; // This should always be true
	    	
	    	boolean isLocalUploadInstalled = uploadConfigurationService.isInstalled();
			Image image = null;
			try {
				// The first image decoded from the bundled ICO becomes the icon for both the
				// dialog and the main window; a read failure or an empty list leaves image null,
				// and null is passed on as it is.
				InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("img/favicon.ico");
				List<BufferedImage> bufImgs;
				try {
					bufImgs = ICODecoder.read(is);
				} finally {
					// Closing in finally releases the stream even when decoding throws.
					IOUtils.closeQuietly(is);
				}
				if (bufImgs != null && bufImgs.size() > 0) {
					image = bufImgs.get(0);
				}
			} catch (IOException ignored) {
			}
			
			LocalPrinterSetupView mainWindow = null;

			LocalPrinterSetupController localPrinterSetupController = new LocalPrinterSetupController(connectionService,
					uploadConfigurationService, printConfigurationService, localPrintService);
			
	        // The dialog and the main window are both registered as views of the same printer
	        // controller.
	        EditPrinterDialog editPrinterDialog = new EditPrinterDialog(image, localPrinterSetupController);
	        localPrinterSetupController.addView(editPrinterDialog);
	        
	        // The printer controller also holds the connection model, which carries the loaded
	        // settings and the connectivity flag.
	        ConnectionModel connectionModel = new ConnectionModel(connectionConfiguration);
	        connectionModel.setHasConnectivity(isConnected);
	        localPrinterSetupController.addModel(connectionModel);

	      LocalUploadController localUploadController = new LocalUploadController(uploadConfigurationService, batchTypeService);

	        mainWindow = new LocalPrinterSetupView(toolName, image, localUploadController, 
	        		localPrinterSetupController, editPrinterDialog, connectionService);
	        localPrinterSetupController.addView(mainWindow);
	        localUploadController.addView(mainWindow);

	        // Host, user and password come from the settings loaded at the start, whether or not
	        // the connection succeeded.
	        mainWindow.localServiceInitialization(connectionConfiguration.getHost(), connectionConfiguration.getUser(),
	        		connectionConfiguration.getPassword());

	        if (isLocalPrintInstalled && isConnected) {
	            localPrinterSetupController.syncWithService(connectionConfiguration);
	        }

	        if (isLocalUploadInstalled) {
	        	UploadConfiguration configuration = uploadConfigurationService.load();
	        	LocalUploadModel uploadModel = new LocalUploadModel(configuration);
	        	localPrinterSetupController.addModel(uploadModel);
	        	
	        	Set<String> batchTypes = null;
	        	// Without a connection an empty set is passed, so the view gets no batch type
	        	// names but still receives the saved upload settings.
	        	if (isConnected) {
	            	batchTypes = batchTypeService.getBatchTypeNames(connectionConfiguration);
	        	} else {
	        		batchTypes = new HashSet<String>();
	        	}
				mainWindow.localUploadInitialization(batchTypeService, 
						batchTypes, uploadModel.getUploadBatchType(), 
						uploadModel.getUploadFolderName(),
						uploadModel.isUploadCopyEnabled(), uploadModel.getDaysToKeepCopy(),
						uploadModel.getUploadCopyFolder());
			}
			
			// Tab choices are applied in order and the last one wins: with upload not installed
			// and no connection, Local Upload is disabled, Local Printers is selected, and then
			// Account replaces it.
			if (isLocalPrintInstalled || isLocalUploadInstalled) {
			    mainWindow.pack();
			    if (!isLocalPrintInstalled) {
			    	String tabname = "Local Printers";
			    	// disableTab reports an unknown tab name by returning false; this is only
			    	// logged and tab selection carries on.
			    	if (!mainWindow.disableTab(tabname)) {
			    		logger.warn("Tried to disable unknown tab: " + tabname);
			    	}
			    	mainWindow.setSelectedTab("Local Upload");
			    }
			    if (!isLocalUploadInstalled) {
			    	String tabname = "Local Upload";
			    	if (!mainWindow.disableTab(tabname)) {
			    		logger.warn("Tried to disable unknown tab: " + tabname);
			    	}
			    	mainWindow.setSelectedTab("Local Printers");
			    }
			    if (!isConnected || (!isLocalPrintInstalled && !isLocalUploadInstalled)) {
			    	mainWindow.setSelectedTab("Account");
			    }
				// Packs again after the tab changes, then centres the window on screen by passing
				// null before making it visible.
				mainWindow.pack();
				mainWindow.setLocationRelativeTo(null);
				mainWindow.setVisible(true);
			}
		} catch (LocalServiceException ignored) {
		}
	}

	private static Object makeObj(final LocalPrinterModel item) {
		return new Object() {
			public String toString() {
				return item.getLogicalNameProperty();
			}
		};
	}
}
