/*
 * Declares how upload settings are loaded, saved and checked for change; Uploader.poll calls
 * isUpdated after each cycle and reloads through load when it returns true.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.om.UploadConfiguration;

public interface UploadConfigurationService {
    public UploadConfiguration load();
    public boolean isUpdated();
    void save(UploadConfiguration configuration) throws LocalServiceException;
    
    public boolean reConnectNeeded(UploadConfiguration oldConf,UploadConfiguration newConfig);

	public boolean isInstalled();
}
