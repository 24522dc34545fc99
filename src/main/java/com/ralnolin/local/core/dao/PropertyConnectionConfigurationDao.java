/*
 * Keeps connection settings in a properties file through Commons Configuration.
 * setPropertyFilename must be called first: it loads the file and attaches a change-detecting
 * reloading strategy, and every other method uses the configuration and strategy it creates. load
 * copies host, protocol, temp dir, user and the decrypted password into a new
 * ConnectionConfiguration, then marks the change as handled, so isUpdated turns true again only
 * after the file changes anew. saveConnectionConfiguration writes the fields back, encrypting the
 * password, and saves the file.
 */
package com.ralnolin.local.core.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.utils.CryptoUtils;

import java.security.GeneralSecurityException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class PropertyConnectionConfigurationDao implements ConnectionConfigurationDao
{
  /**
   * Property keys in the settings file; the host, protocol, temp dir, user and pwd keys map to
   * ConnectionConfiguration fields in load and saveConnectionConfiguration.
   */
  public static final String CFG_SMOCK_SERVICE_HOST = "ralnolin.service.host";
  public static final String CFG_SMOCK_SERVICE_USER = "ralnolin.service.user";
  public static final String CFG_SMOCK_SERVICE_PWD = "ralnolin.service.pwd";
  public static final String CFG_SMOCK_SERVICE_LOCALPRINT_PROPERTY_FILE = "ralnolin.service.localprint.properties.file";
  public static final String CFG_SMOCK_SERVICE_LOCALFILE_PROPERTY_FILE = "ralnolin.service.localfile.properties.file";
  public static final String CFG_SMOCK_SERVICE_LOCALUPLOAD_PROPERTY_FILE = "ralnolin.service.localupload.properties.file";
  public static final String CFG_SMOCK_SERVICE_PROPERTY_FILE_NAME = "ralnolin.service.properties.file";
  public static final String CFG_SMOCK_SERVICE_LOG_PROPERTY_FILE = "ralnolin.service.log.properties.file";
  public static final String CFG_SMOCK_SERVICE_LOCALSERVICE_PROTOCOL = "ralnolin.service.protocol";
  public static final String CFG_SMOCK_SERVICE_LOCALSERVICE_TEMP_DIR = "ralnolin.service.temp.dir";
  public static final String CFG_SMOCK_SERVICE_TOOL_NAME = "ralnolin.service.tool.name";
  
  private String propertyFilename;
  private PropertiesConfiguration configuration;
  private FileChangedReloadingStrategy reloadingStrategy;

  public void setPropertyFilename(String propertyFilename) throws LocalServiceException
  {
    this.propertyFilename = propertyFilename;

    try
    {
      // Loading the file here means a missing or unreadable file fails at once with
      // LocalServiceException rather than on a later read.
      configuration = new PropertiesConfiguration(this.propertyFilename);
      reloadingStrategy = new FileChangedReloadingStrategy();
      reloadingStrategy.setConfiguration(configuration);
      // The file's modification time is checked at most once every 500 ms, so a change can take up
      // to half a second to show in isUpdated.
      reloadingStrategy.setRefreshDelay(500);
      configuration.setReloadingStrategy(reloadingStrategy);
      
    }
    catch (ConfigurationException e)
    {
      throw new LocalServiceException("Failed to read upload properties file " + this.propertyFilename);
    }

  }

  /**
   * Package-private, so only code in this package creates instances; the object cannot be used
   * until setPropertyFilename has run.
   */
  PropertyConnectionConfigurationDao()
  {
  }

  public boolean isUpdated()
  {
    // True when the file's modification time differs from the last recorded one; load resets this
    // by calling reloadingPerformed.
    return reloadingStrategy.reloadingRequired();
  }
  
  public ConnectionConfiguration load() throws LocalServiceException
  {
    ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();

    connectionConfiguration.setHost(configuration.getString(CFG_SMOCK_SERVICE_HOST));
    connectionConfiguration.setProtocol(configuration.getString(CFG_SMOCK_SERVICE_LOCALSERVICE_PROTOCOL));
    connectionConfiguration.setTempDir(configuration.getString(CFG_SMOCK_SERVICE_LOCALSERVICE_TEMP_DIR));
    connectionConfiguration.setUser(configuration.getString(CFG_SMOCK_SERVICE_USER));
    // The stored value is encrypted; ConnectionConfiguration decrypts it and throws
    // LocalServiceException if that fails, while an empty or missing value leaves the password
    // null.
    connectionConfiguration.setEncryptedPassword(configuration.getString(CFG_SMOCK_SERVICE_PWD));

    // Records the current file state as handled so isUpdated stays false until the next change; it
    // runs only after every field was read, so a decryption failure leaves the change pending.
    reloadingStrategy.reloadingPerformed();

    return connectionConfiguration;
  }

  @Override
  public void saveConnectionConfiguration(ConnectionConfiguration connectionConfiguration) throws LocalServiceException
  {
    configuration.setProperty(CFG_SMOCK_SERVICE_HOST, connectionConfiguration.getHost());
    configuration.setProperty(CFG_SMOCK_SERVICE_LOCALSERVICE_PROTOCOL,connectionConfiguration.getProtocol());
    configuration.setProperty(CFG_SMOCK_SERVICE_LOCALSERVICE_TEMP_DIR,connectionConfiguration.getTempDir());
    configuration.setProperty(CFG_SMOCK_SERVICE_USER, connectionConfiguration.getUser());
    
    String decryptedPassword = connectionConfiguration.getPassword();
    // A null or empty password leaves the stored encrypted value untouched, so saving a
    // configuration without a password keeps the earlier one.
    if (decryptedPassword != null && decryptedPassword.length() > 0)
    {
      try
      {
        String encryptedPwd = CryptoUtils.encrypt(decryptedPassword);
        configuration.setProperty(CFG_SMOCK_SERVICE_PWD, encryptedPwd);
      }
      catch (GeneralSecurityException e)
      {
        throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
      }
    }
    try
    {
      // Writes all properties back to the file the configuration was loaded from.
      configuration.save();
    }
    catch (ConfigurationException e)
    {
      throw new LocalServiceException("Failed to read upload properties file " + propertyFilename);
    }
  }

  @Override
  public String getLocalPrintPropertyFile()
  {
    return configuration.getString(CFG_SMOCK_SERVICE_LOCALPRINT_PROPERTY_FILE);
  }
  
  @Override
  public String getLocalUploadPropertyFile()
  {
    return configuration.getString(CFG_SMOCK_SERVICE_LOCALUPLOAD_PROPERTY_FILE);
  }
  
  @Override
  public String getLocalFilePropertyFile()
  {
    return configuration.getString(CFG_SMOCK_SERVICE_LOCALFILE_PROPERTY_FILE);
  }

  @Override
  public String getLog4JFile()
  {
    return configuration.getString(CFG_SMOCK_SERVICE_LOG_PROPERTY_FILE);
  }

  @Override
  public String getToolName()
  {
    return configuration.getString(CFG_SMOCK_SERVICE_TOOL_NAME);
  }
}
