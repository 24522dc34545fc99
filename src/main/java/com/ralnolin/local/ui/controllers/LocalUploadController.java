package com.ralnolin.local.ui.controllers;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.ui.model.AbstractModel;
import com.ralnolin.local.ui.model.LocalUploadModel;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.upload.service.BatchTypeService;
import com.ralnolin.local.upload.service.UploadConfigurationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A controller class for the upload options component of the LLS properties panel.
 *
 * @see AbstractController
 */
public class LocalUploadController extends AbstractController {

    /**
     * Logger shared by all instances; save failures are reported here rather than thrown.
     */
    private static Log logger = LogFactory.getLog(LocalUploadController.class);
    
    /**
     * These names are passed to setModelProperty, so each must match a settable property on a
     * registered model (for example "UploadFolderName" reaches setUploadFolderName).
     */
    public static final String LOCAL_UPLOAD_FOLDER_NAME_PROPERTY = "UploadFolderName";
    public static final String LOCAL_UPLOAD_BATCH_TYPE_PROPERTY = "UploadBatchType";
    public static final String LOCAL_UPLOAD_COPY_ENABLED_PROPERTY = "IsUploadCopyEnabled";
    public static final String LOCAL_UPLOAD_DAYS_TO_KEEP_PROPERTY = "DaysToKeepCopy";
    public static final String LOCAL_UPLOAD_COPY_FOLDER_PROPERTY = "UploadCopyFolder";

    //
    // Members injected into component:
    //
    private UploadConfigurationService uploadConfigurationService;
    private BatchTypeService batchTypeService;
    
    //
    // Constructors:
    //

    /**
     * Handles dependency injection of upload configuration and batch type services into model.
     *
     * @param uploadConfigurationService - service from which upload options are loaded and saved
     * @param batchTypeService - service which returns available batch types.
     */
    public LocalUploadController(UploadConfigurationService uploadConfigurationService,
            BatchTypeService batchTypeService) {

        // Both services are kept for the controller's lifetime; neither reference is replaced
        // after construction.
        this.uploadConfigurationService = uploadConfigurationService;
        this.batchTypeService = batchTypeService;
    }

    //
    // Directives accepted from form:
    //
    
    /**
     * Sets the model property for the upload folder name.
     *
     * @param uploadFolderName - the new entered upload folder name
     */
    public void changeUploadFolderName(String uploadFolderName) {

        setModelProperty(LOCAL_UPLOAD_FOLDER_NAME_PROPERTY, uploadFolderName);
    }

    /**
     * Sets the model property for whether or not to enable uploading.
     *
     * @param isUploadCopyEnabled - the new value of is upload copy enabled
     */
    public void changeIsUploadCopyEnabled(boolean isUploadCopyEnabled) {

        // The model's setter takes a Boolean, so the primitive is boxed on the way through.
        setModelProperty(LOCAL_UPLOAD_COPY_ENABLED_PROPERTY, isUploadCopyEnabled);
    }

    /**
     * Sets the model property for the batch type to be uploaded.
     *
     * @param batchType - the batch type naame
     */
    public void changeBatchType(String batchType) {

        setModelProperty(LOCAL_UPLOAD_BATCH_TYPE_PROPERTY, batchType);
    }
    
    /**
     * Sets the model property for the number of days to keep upload file copies.
     *
     * @param daysToKeep - the number of days to keep
     */
    public void changeDaysToKeep(short daysToKeep) {
    	
    	// The short is widened here, while the model's setter takes an Integer; matching a
    	// property by type may depend on how setModelProperty converts the value.
    	setModelProperty(LOCAL_UPLOAD_DAYS_TO_KEEP_PROPERTY, daysToKeep);
    }
    
    /**
     * Sets the model property for the folder containing upload file copies.
     *
     * @param copyFolderName - the upload file folder
     */
    public void changeUploadCopyFolder(String copyFolderName) {

        setModelProperty(LOCAL_UPLOAD_COPY_FOLDER_PROPERTY, copyFolderName);
    }

    
    /**
     * Save changes made to the  upload options.
     *
     * @return a boolean indicating whether the save succeeded
     */
    public boolean saveChanges() {

        // Stays false unless every save in the loop completes without throwing.
        boolean isSaved = false;

        try { 

            // Iterate through list of registered models and find the
            // one for the upload model.
            //
            for (AbstractModel model : this.getRegisteredModels()) {
                // Exact class match, so a subclass of LocalUploadModel is not saved. If several
                // instances are registered, each one is saved in turn.
                if (model.getClass().equals(LocalUploadModel.class)) {

                    LocalUploadModel localUploadModel = (LocalUploadModel) model;
                    this.uploadConfigurationService.save(localUploadModel
                            .getUploadConfiguration());
                }
            }
            
            // If we got here then the save succeeded
            //
            isSaved = true;

        } catch (Throwable e) {
           // Any Throwable, including errors, is logged and turned into a false return, so callers
           // never see the cause.
           logger.warn(e);
        }

        // True is also returned when no LocalUploadModel is registered and nothing was saved.
        return isSaved;
    }

    /**
     * Loads initial data for the upload options model when the upload component 
     * is opened.
     *
     * @param connectionConfiguration - the configuration options for the LLS connection
     * @throws LocalServiceException - if a service call to load data fails
     */
    public void syncWithService(ConnectionConfiguration connectionConfiguration) throws LocalServiceException {

    	// Loaded before the model lookup; a failure here propagates as LocalServiceException and
    	// leaves the model untouched.
    	UploadConfiguration uploadConfiguration = uploadConfigurationService.load();
    	
        // Iterate through list of registered models and find the
        // one for the upload model.
        LocalUploadModel localUploadModel = null;
        // If more than one matching model is registered, the last one wins.
        for (AbstractModel model : this.getRegisteredModels()) {
            if (model.getClass().equals(LocalUploadModel.class)) {
                localUploadModel = (LocalUploadModel) model;
            }
        }

        // Use loaded data to update corresponding fields in the model
        localUploadModel.setDaysToKeepCopy(uploadConfiguration.getKeepCopyDays());
        // Each setter compares against the model's current value and may mark the model CHANGED,
        // so syncing can itself change the model's status.
        localUploadModel.setIsUploadCopyEnabled(uploadConfiguration.isCopyEnabled());
        localUploadModel.setUploadCopyFolder(uploadConfiguration.getCopyFolder());
        localUploadModel.setUploadFolderName(uploadConfiguration.getFolder());
        
    	// The batch type names returned here are discarded, so this call only has an effect
    	// through the service itself.
    	this.batchTypeService.getBatchTypeNames(connectionConfiguration);
    }
}
