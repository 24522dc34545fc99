/*
 * Contract for reading and writing the stored connection settings. setPropertyFilename selects the
 * backing file, and load and saveConnectionConfiguration convert between it and
 * ConnectionConfiguration. isUpdated reports outside changes, and the remaining getters return
 * further file names and the tool name from the same source.
 */
package com.ralnolin.local.core.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;

public interface ConnectionConfigurationDao
{

  public ConnectionConfiguration load() throws LocalServiceException;
  
  public boolean isUpdated();

  void saveConnectionConfiguration(ConnectionConfiguration connectionConfiguration) throws LocalServiceException;

  /**
   * Specify the file to be used.
   */
  public void setPropertyFilename(String propertyFile) throws LocalServiceException;
  
  public String getLocalPrintPropertyFile();

  public String getLocalFilePropertyFile();

  public String getLocalUploadPropertyFile();
  
  public String getLog4JFile();

  public String getToolName();
}
