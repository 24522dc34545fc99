/*
 * Drives the printer setup screen: it loads the stored print configuration, merges it with the
 * printers the server reports for that configuration's location, and registers the result as the
 * LocalPrinterSetupModel before filling the LocalPrinterSetupView list. Field edits arrive through
 * change methods that pass a property name and value to setModelProperty, while adding, deleting
 * and relocating printers work on the setup model's PrintConfiguration map directly. Each model
 * carries a status, and saveChanges reads those statuses to choose which of the connection, upload
 * and print configurations to persist, then sends every printer to the server according to its own
 * status. A LocalPrinterSetupModel must be registered, as syncWithService does, before
 * deletePrinter, addPrinter or changeLocalPrinterLocation run, because they use it without a null
 * check.
 */
package com.ralnolin.local.ui.controllers;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.print.model.LocalPrinter;
import com.ralnolin.local.print.om.PrintConfiguration;
import com.ralnolin.local.print.om.PrinterConfiguration;
import com.ralnolin.local.print.services.LocalPrintService;
import com.ralnolin.local.print.services.PrintConfigurationService;
import com.ralnolin.local.ui.model.AbstractModel;
import com.ralnolin.local.ui.model.ConnectionModel;
import com.ralnolin.local.ui.model.LocalPrinterConnectionPreferenceStatus;
import com.ralnolin.local.ui.model.LocalPrinterConnectionPreferences;
import com.ralnolin.local.ui.model.LocalPrinterModel;
import com.ralnolin.local.ui.model.LocalPrinterModelStatus;
import com.ralnolin.local.ui.model.LocalPrinterSetupModel;
import com.ralnolin.local.ui.model.LocalServiceModelStatus;
import com.ralnolin.local.ui.model.LocalUploadModel;
import com.ralnolin.local.ui.model.LocalUploadModelStatus;
import com.ralnolin.local.ui.view.AbstractViewPanel;
import com.ralnolin.local.ui.view.LocalPrinterSetupView;
import com.ralnolin.local.upload.service.UploadConfigurationService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalPrinterSetupController extends AbstractController
{

	/**
	 * Property names handed to setModelProperty and getModelProperty. Several constants share a
	 * string ("Status", "Host", "UserName", "Password"), so for example
	 * SERVICE_CONNECTION_URL_PROPERTY and LOCAL_SERVICE_HOST_PROPERTY name the same property.
	 */
	public static final String SELECTED_PRINTER_PROPERTY = "SelectedPrinter";
	public static final String LOCAL_PRINTER_PROPERTY = "LocalPrinter";
	public static final String LOCAL_PRINTER_MODELS_PROPERTY = "LocalPrinterModels";
	public static final String LOCAL_PRINTER_MODEL_PROPERTY = "LocalPrinterModel";
	public static final String LOCAL_PRINTER_MODEL_PROPERTY_ADD = "LocalPrinterModelAdd";
	public static final String LOCAL_PRINTER_MODEL_PROPERTY_DELETE = "LocalPrinterModelDelete";
	public static final String PRINTER_LOGICAL_NAME_PROPERTY = "LogicalName";
	public static final String PRINTER_PHYSICAL_NAME_PROPERTY = "PhysicalName";
	public static final String PRINTER_PHYSICAL_TRAY_PROPERTY = "TrayName";
	public static final String PRINTER_DESCRIPTION_PROPERTY = "Description";
	public static final String PRINTER_STATUS_PROPERTY = "Status";
	public static final String PRINTER_VERTICAL_MARGIN_PROPERTY = "VerticalMargin";
	public static final String PRINTER_HORIZONTAL_MARGIN_PROPERTY = "HorizontalMargin";
	public static final String PRINTER_SCALE_PROPERTY = "Scale";
	public static final String PRINTER_PROPERTY_LOGICAL_NAME_PROPERTY = "PropertyLogicalName";
	public static final String SERVICE_CONNECTION_USER_NAME_PROPERTY = "UserName";
	public static final String SERVICE_CONNECTION_PASSWORD_PROPERTY = "Password";
	public static final String SERVICE_CONNECTION_URL_PROPERTY = "Host";
	public static final String SERVICE_CONNECTION_PREFERENCES_STATUS = "Status";
	public static final String LOCAL_PRINTER_LOCATION_PROPERTY = "LocalPrinterLocation";
	public static final String LOCAL_UPLOAD_FOLDER_NAME_PROPERTY = "UploadFolderName";
	public static final String LOCAL_UPLOAD_BATCH_TYPE_PROPERTY = "UploadBatchType";
	public static final String LOCAL_UPLOAD_COPY_ENABLED_PROPERTY = "IsUploadCopyEnabled";
	public static final String LOCAL_UPLOAD_DAYS_TO_KEEP_PROPERTY = "DaysToKeepCopy";
	public static final String LOCAL_UPLOAD_COPY_FOLDER_PROPERTY = "UploadCopyFolder";
	public static final String LOCAL_SERVICE_HOST_PROPERTY = "Host";
	public static final String LOCAL_SERVICE_USER_PROPERTY = "UserName";
	public static final String LOCAL_SERVICE_PWD_PROPERTY = "Password";

	private static Log logger = LogFactory.getLog(LocalPrinterSetupController.class);

	/**
	 * Receives the connection configuration in saveChanges when the connection model's status is
	 * not ORIGINAL; it can be replaced later through setSmockConnectionService.
	 */
	private ConnectionService smockConnectionService;
	private UploadConfigurationService uploadConfigurationService;
	private PrintConfigurationService printConfigurationService;
	private LocalPrintService localPrintService; 

	public LocalPrinterSetupController(
		ConnectionService connectionService, 
		UploadConfigurationService uploadConfigurationService, 
		PrintConfigurationService printConfigurationService,
		LocalPrintService localPrintService)
	{
		// Only the connection service is checked here; the upload, print configuration and local
		// print services are stored as given and are first used in syncWithService and
		// saveChanges.
		if(connectionService == null)
			throw new RuntimeException("Printhub live connection, invalid instance.");
		this.smockConnectionService = connectionService;
		this.uploadConfigurationService = uploadConfigurationService;
		this.printConfigurationService = printConfigurationService;
		this.localPrintService = localPrintService;
	}

	private LocalPrinterSetupController()
	{
	}

	public ConnectionModel getConnectionModel()
	{

		ConnectionModel connectionModel = null;
		// There is no break, so if several ConnectionModels are registered the last one wins; null
		// is returned when none is registered.
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof ConnectionModel)
			{
				connectionModel = (ConnectionModel) abstractModel;
			}
		}
		return connectionModel;
	}

	public LocalPrinterSetupModel getPrinterSetupModel()
	{

		LocalPrinterSetupModel printModel = null;
		for (AbstractModel abstractModel : getRegisteredModels())
        {
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				printModel = (LocalPrinterSetupModel) abstractModel;
			}
		}
		return printModel;
	}

	public void syncWithService(ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		// The loaded configuration is edited in place below and becomes the new setup model's
		// configuration, so its printer map ends up keyed by exactly the logical names the server
		// returned.
		PrintConfiguration printConfiguration = printConfigurationService.load();
		LocalPrinterSetupModel localPrinterSetupModel = new LocalPrinterSetupModel(printConfiguration);
		List oLocalPrinterModelList = new ArrayList();
		List<LocalPrinter> localPrinterList = localPrintService.getLocalPrinters(printConfiguration.getLocation(), connectionConfiguration);
		List<LocalPrinterModel> localPrinterModelList = new ArrayList<LocalPrinterModel>();
		// Each server printer is matched to a stored entry by logical name. An unknown name gets a
		// fresh entry with an empty physical name and the tray "Use Printer Default". Description
		// and id are copied from the server copy even for known entries, so those two fields
		// always follow the server.
		for(LocalPrinter localPrinter: localPrinterList){
			PrinterConfiguration printerConfiguration = printConfiguration.getLocalPrinters().get(localPrinter.getLogicalName());
			if(printerConfiguration == null){
				printerConfiguration = new PrinterConfiguration();
				printerConfiguration.setLogicalName(localPrinter.getLogicalName());
				printerConfiguration.setId(localPrinter.getId());
				printerConfiguration.setFormat(localPrinter.getFormat());
				printerConfiguration.setPhysicalName("");
				printerConfiguration.setTrayName("Use Printer Default");
				printerConfiguration.setDescription(localPrinter.getDescription());
				printConfiguration.getLocalPrinters().put(printerConfiguration.getLogicalName(), printerConfiguration);
			}
			
			printerConfiguration.setDescription(localPrinter.getDescription());
			printerConfiguration.setId(localPrinter.getId());
			localPrinterModelList.add(new LocalPrinterModel(printerConfiguration,localPrinter));
		}
		// Names are collected first and removed in a second loop, since removing from the map
		// while iterating its values() would fail. Example: the server returns A and B, and the
		// stored map holds A and C; the loop above adds B, this pass collects C, and the map ends
		// as A and B.
		List<String> printersToRemove = new ArrayList<String>();		
		for (PrinterConfiguration printerConfiguration: printConfiguration.getLocalPrinters().values()){
			boolean found=false;
			for(LocalPrinter localPrinter: localPrinterList){
				if(localPrinter.getLogicalName().equals(printerConfiguration.getLogicalName()))
					found = true;
			}			
			if(!found)
				printersToRemove.add(printerConfiguration.getLogicalName());
			found = false;	
		}	
		for(String key: printersToRemove)
			printConfiguration.getLocalPrinters().remove(key);		
		
		// Remove from localPrinterModels any printer that no longer exists in printConfiguration
		for(int i = 0 ; i < localPrinterModelList.size() ; i++) {
			for(String key: printersToRemove) {
				if (localPrinterModelList.get(i).getLogicalNameProperty().equals(key)) {
					localPrinterModelList.remove(i);
					break;
				}					
			}
		}

		// The view list gets wrapper objects, not the models themselves, and every model is given
		// the configuration's current location.
		localPrinterSetupModel.setLocalPrinterModels(localPrinterModelList);			
		for(LocalPrinterModel pm: localPrinterModelList) {
			pm.setLocation(localPrinterSetupModel.getPrintConfiguration().getLocation());
			oLocalPrinterModelList.add(LocalPrinterSetupController.makeObj(pm));	
		}
		// The freshly built model replaces any LocalPrinterSetupModel already registered, so later
		// lookups by type find only the new one.
		LocalPrinterSetupModel oldModel = null;
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				oldModel = (LocalPrinterSetupModel) abstractModel;
			}
		}
		if (oldModel != null)
		{
			removeModel(oldModel);
		}
		addModel(localPrinterSetupModel);

		LocalPrinterSetupView localPrinterSetupView = null;
		for (AbstractViewPanel view : getRegisteredViews())
		{
			if (view instanceof LocalPrinterSetupView)
			{
				localPrinterSetupView = (LocalPrinterSetupView) view;
			}
		}
		// The view is filled only after the new model is registered, so its handlers can already
		// reach the new model through this controller.
		localPrinterSetupView.localPrintInitialization(oLocalPrinterModelList, printConfiguration.getLocation());
	}
	
	/**
	 * Wraps a model in an object whose toString is the model's logical name, read on each call, so
	 * a list shows the current name. Equality stays identity-based, so two printers with the same
	 * name are still separate entries.
	 */
	private static Object makeObj(final LocalPrinterModel item) {
		return new Object() { @Override public String toString() { return item.getLogicalNameProperty(); }};
	}
	
	/**
	 * The selection is set first, then the five fields are pushed through their own property
	 * names, so each of those properties takes the selected printer's value.
	 */
	public void changeSelectedPrinter(String selectedPrinterName){
		if (selectedPrinterName != null)
		{
			LocalPrinterModel selectedPrinter = findLocalPrinterByLogicalName(selectedPrinterName);
			setModelProperty(SELECTED_PRINTER_PROPERTY, selectedPrinter);
			changeLogicalName(selectedPrinter.getLogicalNameProperty());
			changePhysicalName(selectedPrinter.getPhysicalName());
			changeDescription(selectedPrinter.getDescription());
			changePhysicalTray(selectedPrinter.getTrayName());
			changeStatus(selectedPrinter.getStatus());
		}
		else
		{
			// With no selection, the model selects a blank printer of its own, which clears the edit
			// fields. The printer it held (one just deleted, or one of a list being replaced) keeps
			// its name and status.
			LocalPrinterModel noPrinter = new LocalPrinterModel(new PrinterConfiguration(), new LocalPrinter());
			noPrinter.setLogicalNameProperty("");
			noPrinter.setPhysicalName("");
			noPrinter.setTrayName("");
			noPrinter.setDescription("");
			setModelProperty(SELECTED_PRINTER_PROPERTY, noPrinter);
		}
	}
	
	public void changeLogicalName(String logicalName){
		setModelProperty(PRINTER_LOGICAL_NAME_PROPERTY, logicalName);
	}
	
	public void changePhysicalName(String physicalName){
		setModelProperty(PRINTER_PHYSICAL_NAME_PROPERTY, physicalName);		
	}

	public void changePhysicalTray(String physicalTray){
		setModelProperty(PRINTER_PHYSICAL_TRAY_PROPERTY, physicalTray);		
	}
	
	public void changeDescription(String description){
		setModelProperty(PRINTER_DESCRIPTION_PROPERTY, description);		
	}

	public void changeStatus(LocalPrinterModelStatus status){
		setModelProperty(PRINTER_STATUS_PROPERTY, status);
	}
	/**
	 * The int and double arguments of these setters reach setModelProperty boxed, as Integer and
	 * Double.
	 */
	public void changeVerticalMargin(int margin){
		setModelProperty(PRINTER_VERTICAL_MARGIN_PROPERTY, margin);
	}
	public void changeHorizontalMargin(int margin){
		setModelProperty(PRINTER_HORIZONTAL_MARGIN_PROPERTY, margin);
	}
	public void changeScale(double scale){
		setModelProperty(PRINTER_SCALE_PROPERTY, scale);
	}
	public LocalPrinterModel getSelectedPrinter(){
		// Reads the selection from the registered LocalPrinterSetupModel rather than from a field
		// on this controller.
		return (LocalPrinterModel) getModelProperty(LocalPrinterSetupModel.class, SELECTED_PRINTER_PROPERTY);
	}
	
	public void deletePrinter(){
		// The configuration entry is removed first, by the selected printer's logical name, as the
		// status change's event lets the window select another printer, or none. A later save sees
		// this printer only through its model, not the configuration.
		LocalPrinterSetupModel localPrinterSetupModel = null;
		// This loop breaks at the first match, unlike the lookups in syncWithService and
		// changeLocalPrinterLocation, which keep the last.
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				localPrinterSetupModel = (LocalPrinterSetupModel) abstractModel;
				break;
			}
		}
		localPrinterSetupModel.getPrintConfiguration().getLocalPrinters().remove(localPrinterSetupModel.getLogicalName());
		// The status change goes through the generic property setter.
		changeStatus(LocalPrinterModelStatus.DELETED);
	}
	
	/**
	 * The margins, scale and names are stored on a new model with status NEW, which makes
	 * saveChanges call addLocalPrinter for it. The name is not checked here, so callers use
	 * isLogicalNameUnique first.
	 */
	public void addPrinter(String logicalName, String physicalName, String trayName, String description, int horizontalMargin, int verticalMargin, double scale){
		LocalPrinterSetupModel localPrinterSetupModel = null;
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				localPrinterSetupModel = (LocalPrinterSetupModel) abstractModel;
				break;
			}
		}
		
		LocalPrinterModel newPrinter = new LocalPrinterModel(new PrinterConfiguration(), new LocalPrinter());
		newPrinter.setStatus(LocalPrinterModelStatus.NEW);
		newPrinter.setLogicalNameProperty(logicalName);
		newPrinter.setDescription(description);
		newPrinter.setPhysicalName(physicalName);
		newPrinter.setTrayName(trayName);
		newPrinter.setVerticalMargin(verticalMargin);
		
		// new printers always use the PDF format
		newPrinter.setFormat("PDF");
		newPrinter.setLocation(localPrinterSetupModel.getPrintConfiguration().getLocation());
		newPrinter.setHorizontalMargin(horizontalMargin);
		newPrinter.setScale(scale);
		newPrinter.setLocalPrinterLocation(localPrinterSetupModel.getPrintConfiguration().getLocation());
		// The model is added to the printer list before its configuration enters the map; the map
		// is keyed by logical name, so a duplicate name replaces the existing entry.
		addModelProperty(LOCAL_PRINTER_MODEL_PROPERTY, newPrinter);
		
		localPrinterSetupModel.getPrintConfiguration().getLocalPrinters().put(newPrinter.getLogicalNameProperty(), newPrinter.getPrinterConfiguration());
		// Selected directly on the setup model, not through changeSelectedPrinter, so the
		// individual field properties are not pushed again here.
		localPrinterSetupModel.setSelectedPrinter(newPrinter);
	}
	public void changeServiceUserName(String userName){
		setModelProperty(SERVICE_CONNECTION_USER_NAME_PROPERTY, userName);		
	}
	
	public void changeServicePassword(String password){
		setModelProperty(SERVICE_CONNECTION_PASSWORD_PROPERTY, password);		
	}
	
	public void changeServiceUrl(String url){
		setModelProperty(SERVICE_CONNECTION_URL_PROPERTY, url);		
	}
	
	/**
	 * Unlike the other edits, a location change is written to storage immediately instead of
	 * waiting for saveChanges. It is copied to every printer model so that the models and the
	 * configuration agree.
	 */
	public void changeLocalPrinterLocation(String location) throws LocalServiceException{
		LocalPrinterSetupModel localPrinterSetupModel = null;
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				localPrinterSetupModel = (LocalPrinterSetupModel) abstractModel;
			}
		}
	
		localPrinterSetupModel.getPrintConfiguration().setLocation(location);
		for(LocalPrinterModel localPrinterModel : localPrinterSetupModel.getLocalPrinterModels()) {
			localPrinterModel.setLocation(location);
		}
		printConfigurationService.save(localPrinterSetupModel.getPrintConfiguration());		
	}

	
	public void resetServicePreferenceStatus(){
	}
	
	public void changeUploadFolderName(String uploadFolderName){
		setModelProperty(LOCAL_UPLOAD_FOLDER_NAME_PROPERTY, uploadFolderName);		
	}

	public void changeUploadBatchType(String batchType){
		setModelProperty(LOCAL_UPLOAD_BATCH_TYPE_PROPERTY, batchType);		
	}

	public void changeIsUploadCopyEnabled(boolean isUploadCopyEnabled){
		setModelProperty(LOCAL_UPLOAD_COPY_ENABLED_PROPERTY, isUploadCopyEnabled);		
	}

	public void changeDaysToKeep(int daysToKeep){
		setModelProperty(LOCAL_UPLOAD_DAYS_TO_KEEP_PROPERTY, daysToKeep);		
	}
	
	public void changeUploadCopyFolder(String copyFolderName){
		setModelProperty(LOCAL_UPLOAD_COPY_FOLDER_PROPERTY, copyFolderName);		
	}

	/**
	 * The returned text depends on what was saved. Only the connection changed gives "Please
	 * restart "; only the upload changed gives "REESTART, "; nothing changed gives ", ". The print
	 * configuration adds no text.
	 */
	public String saveChanges() throws SaveFailedException{
		boolean isAllServicesChanged = false;
		String result = "";
		try
		{
	
			boolean isServiceModelChanged = false;
			ConnectionModel connectionModel = null;
			boolean isUploadModelChanged = false;
			LocalUploadModel localUploadModel = null;
			LocalPrinterSetupModel localPrinterSetupModel = null;
			boolean isPrintModelChanged = false;
			
			// Connection and upload models are flagged by their own status; the setup model is
			// only captured here, and its change flag comes from the per-printer statuses in
			// isPrinterModelsChanged.
			for (AbstractModel abstractModel : getRegisteredModels())
			{
				if (abstractModel instanceof ConnectionModel)
				{
					connectionModel = (ConnectionModel) abstractModel;
					if (connectionModel.getStatus() != LocalServiceModelStatus.ORIGINAL)
					{
						isServiceModelChanged = true;
					}
				}
				else if (abstractModel instanceof LocalUploadModel)
				{
					localUploadModel = (LocalUploadModel) abstractModel;
					if (localUploadModel.getStatus() != LocalUploadModelStatus.ORIGINAL)
					{
						isUploadModelChanged = true;
					}
				}			
				else if (abstractModel instanceof LocalPrinterSetupModel)
				{
					localPrinterSetupModel = (LocalPrinterSetupModel) abstractModel;
				}
			}
	
			if(this.isPrinterModelsChanged())
				isPrintModelChanged = true;
			if (isServiceModelChanged && connectionModel != null)
			{
				// save connection parameters
				smockConnectionService.save(connectionModel.getConnectionConfiguration());
				result = "Please restart ";
				isAllServicesChanged = true;
			}
			if (isUploadModelChanged() && localUploadModel != null)
			{
				uploadConfigurationService.save(localUploadModel.getUploadConfiguration());
				if(!isAllServicesChanged)
					result += "REESTART";
			}
			// Once any printer differs from ORIGINAL, the whole configuration is saved and every
			// printer is sent to the server, unchanged ones included.
			if (isPrintModelChanged && localPrinterSetupModel != null){
				printConfigurationService.save(localPrinterSetupModel.getPrintConfiguration());
				// The loop runs over a copy, so removing a DELETED model from the real list does
				// not disturb the iteration.
				for(LocalPrinterModel localPrinterModel : new ArrayList<LocalPrinterModel>(localPrinterSetupModel.getLocalPrinterModels()))
				{
					this.savePrinterServiceProperties(localPrinterModel, connectionModel.getConnectionConfiguration());
					// A printer deleted at the server leaves the list, so no later save sends it again
					if (localPrinterModel.getStatus() == LocalPrinterModelStatus.DELETED)
						localPrinterSetupModel.getLocalPrinterModels().remove(localPrinterModel);
					// Each printer is reset after it is sent, so a second saveChanges with no new
					// edits skips this block.
					localPrinterModel.setStatus(LocalPrinterModelStatus.ORIGINAL);	
				}
				localPrinterSetupModel.setStatus(LocalPrinterModelStatus.ORIGINAL);
			}
	        if (!isAllServicesChanged)
	            result += ", ";
		}catch (Throwable e)
		{
			logger.warn(e);
			throw new SaveFailedException(e.getMessage());
		}
		return result;
	}

	private void savePrinterServiceProperties(LocalPrinterModel localPrinterModel,ConnectionConfiguration connectionConfiguration)
	{
		String response = "";
		logger.info("Saving changes to Printhub live server");
		PrinterConfiguration printerConfiguration = localPrinterModel.getPrinterConfiguration();
		// Both CHANGED and ORIGINAL go to updateLocalPrinter, so unchanged printers are resent
		// whenever any printer changed. The NEW branch does not log a response. Any other status
		// is only logged.
		switch (localPrinterModel.getStatus())
		{
		case NEW:
			localPrintService.addLocalPrinter(printerConfiguration, connectionConfiguration);
			break;
		case CHANGED:
			response = localPrintService.updateLocalPrinter(printerConfiguration, connectionConfiguration);
			logger.info("update local printer response: " + response);
			break;
		case DELETED:
			response = localPrintService.deleteLocalPrinter(printerConfiguration, connectionConfiguration);
			logger.info("delete local printer response: " + response);
			break;
		case ORIGINAL:
			response = localPrintService.updateLocalPrinter(printerConfiguration, connectionConfiguration);
			logger.info("update local printer response: " + response);
			break;
		default:
			logger.warn("Unknown printer status:");
		}
	}
	
	/**
	 * Checks only the per-printer statuses of every registered setup model; the setup model's own
	 * status is not consulted.
	 */
	public boolean isPrinterModelsChanged()
	{
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterSetupModel)
			{
				LocalPrinterSetupModel setupModel = (LocalPrinterSetupModel) abstractModel;
				for (LocalPrinterModel printerModel : setupModel.getLocalPrinterModels())
				{
					if (printerModel.getStatus() != LocalPrinterModelStatus.ORIGINAL)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A LocalPrinterConnectionPreferences model counts as changed as soon as its status leaves
	 * ORIGINAL.
	 */
	public boolean isPreferencesChanged()
	{
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalPrinterConnectionPreferences)
			{
				LocalPrinterConnectionPreferences preferences = (LocalPrinterConnectionPreferences) abstractModel;
				if (preferences.getStatus() != LocalPrinterConnectionPreferenceStatus.ORIGINAL)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isServiceModelChanged()
	{
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof ConnectionModel)
			{
				ConnectionModel connectionModel = (ConnectionModel) abstractModel;
				if (connectionModel.getStatus() != LocalServiceModelStatus.ORIGINAL)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isUploadModelChanged()
	{
		for (AbstractModel abstractModel : getRegisteredModels())
		{
			if (abstractModel instanceof LocalUploadModel)
			{
				LocalUploadModel localUploadModel = (LocalUploadModel) abstractModel;
				if (localUploadModel.getStatus() != LocalUploadModelStatus.ORIGINAL)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A NEW printer exists only locally until saveChanges sends it, so it cannot be in use and the
	 * server is not asked.
	 */
	public boolean isPrinterUsed() {
		LocalPrinterModel localPrinterModel = getPrinterSetupModel().getSelectedPrinter();
		if(localPrinterModel.getStatus() == LocalPrinterModelStatus.NEW)
			return false;
		return localPrintService.isLocalPrinterUsed(localPrinterModel.getPrinterConfiguration(), this.getConnectionModel().getConnectionConfiguration());
	}

	public void setSmockConnectionService(ConnectionService connectionService)
	{
		this.smockConnectionService = connectionService;
	}
	
	/**
	 * True when no model has exactly this name, with a case-sensitive comparison, and also when
	 * the printer list property is null.
	 */
	public boolean isLogicalNameUnique(String logicalName){
		return findLocalPrinterByLogicalName(logicalName) == null;
	}
	
	/**
	 * Searches the LocalPrinterModels property of the setup model and returns the first model
	 * whose name compares equal, or null when there is none.
	 */
	private LocalPrinterModel findLocalPrinterByLogicalName(String logicalName){
		List<LocalPrinterModel> localPrinters;
		localPrinters = (List<LocalPrinterModel>)getModelProperty(LocalPrinterSetupModel.class, LOCAL_PRINTER_MODELS_PROPERTY);
		if (localPrinters == null){
			return null;
		}
		Iterator<LocalPrinterModel> i = localPrinters.iterator();
		LocalPrinterModel lp;
		while (i.hasNext()) {
			lp = i.next();
			if(lp.getLogicalNameProperty().compareTo(logicalName)==0){
				return lp;
			}			
		}
		return null;
	}
}
