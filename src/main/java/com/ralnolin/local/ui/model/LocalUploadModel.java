package com.ralnolin.local.ui.model;

import com.ralnolin.local.upload.om.UploadConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the model of local upload configuration.
 *
 * @see AbstractModel
 */
public class LocalUploadModel extends AbstractModel {

    private UploadConfiguration uploadConfiguration;
    /**
     * The status only moves to CHANGED here; nothing in this class returns it to ORIGINAL.
     */
    private LocalUploadModelStatus status = LocalUploadModelStatus.ORIGINAL;

    //
    // Constructors:
    //
    public LocalUploadModel(UploadConfiguration uploadConfiguration) {
        this.uploadConfiguration = uploadConfiguration;
    }

    //
    // Accessors:
    //
    public UploadConfiguration getUploadConfiguration() {
        return uploadConfiguration;
    }

    
    /**
     * The getter for the upload folder property.
     * 
     * @return a string representing the name of the upload folder
     * 
     */
    public String getUploadFolderName() {
        return this.uploadConfiguration.getFolder();
    }


    public String getUploadBatchType() {
        return this.uploadConfiguration.getBatchType();
    }

    public void setUploadFolderName(String uploadFolderName) {

        // Any change, to or from no folder too, marks the model CHANGED; the value is assigned
        // afterwards in every case.
        if (!StringUtils.equals(this.uploadConfiguration.getFolder(), uploadFolderName)) {
            this.uploadConfiguration.setFolder(uploadFolderName);
            setStatus(LocalUploadModelStatus.CHANGED);
        }
        this.uploadConfiguration.setFolder(uploadFolderName);
    }

    //
    // Accessors with hook for determining change in model WRT original data, before commit to
    // service.
    /**
     * Set a new value for {@code this.uploadConfiguration.getBatchType()}.
     *
     * @param batchType
     */
    public void setUploadBatchType(String batchType) {

        // Null counts as a batch type of its own: null to null is no change.
        if (!StringUtils.equals(this.uploadConfiguration.getBatchType(), batchType)) {
            this.uploadConfiguration.setBatchType(batchType);
            setStatus(LocalUploadModelStatus.CHANGED);
        }
    }

    public boolean isUploadCopyEnabled() {
        return this.uploadConfiguration.isCopyEnabled();
    }

    /**
     * Set a new value for {@code this.uploadConfiguration.isCopyEnabled()}
     * 
     * @param uploadCopyEnabled the new value for whether the file (copy) should be copied (saved) 
     * after the upload.
     */
    public void setIsUploadCopyEnabled(Boolean uploadCopyEnabled) {
        // Unboxes the argument, so a null Boolean throws a NullPointerException.
        if (this.uploadConfiguration.isCopyEnabled() != uploadCopyEnabled) {
            setStatus(LocalUploadModelStatus.CHANGED);
        }
        this.uploadConfiguration.setCopyEnabled(uploadCopyEnabled);
    }

    /**
     * Get the value of {@code this.uploadConfiguration.getKeepCopyDays()}
     * 
     * @return an integer representing the number of days for which the file copy is to be kept.
     */
    public int getDaysToKeepCopy() {
        return this.uploadConfiguration.getKeepCopyDays();
    }


    /**
     * Set a new value for {@code this.uploadConfiguration.getKeepCopyDays()}
     * 
     * @param daysToKeepCopy -the new number of days for which the file copy is to be kept.
     */
    public void setDaysToKeepCopy(Integer daysToKeepCopy) {
        // Compares the int against the unboxed Integer; a null argument throws a
        // NullPointerException.
        if (this.uploadConfiguration.getKeepCopyDays() != daysToKeepCopy) {
            setStatus(LocalUploadModelStatus.CHANGED);
        }
        this.uploadConfiguration.setKeepCopyDays(daysToKeepCopy);
    }

    /**
     * Get the value of {@code this.uploadConfiguration.getCopyFolder()}.
     * 
     * @return a String value representing the name of the upload copy destination folder.
     */
    public String getUploadCopyFolder() {
        return this.uploadConfiguration.getCopyFolder();
    }

    /**
     * Set a new value for {@code this.uploadConfiguration.getCopyFolder()}
     * 
     * @param uploadCopyFolder -the new name of the upload copy destination folder.
     */
    public void setUploadCopyFolder(String uploadCopyFolder) {
        // A different copy folder marks the model CHANGED, so Save writes it.
        if (this.uploadConfiguration.getCopyFolder() == null || !this.uploadConfiguration.getCopyFolder().equals(uploadCopyFolder)) {
            setStatus(LocalUploadModelStatus.CHANGED);
        }
        this.uploadConfiguration.setCopyFolder(uploadCopyFolder);
    }

    
    public LocalUploadModelStatus getStatus() {
        return status;
    }

    private void setStatus(LocalUploadModelStatus status) {
        this.status = status;
    }
}
