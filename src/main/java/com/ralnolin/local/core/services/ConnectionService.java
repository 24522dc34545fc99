/*
 * Service contract for connection settings and login: load, save and isUpdated manage the stored
 * configuration, reConnectNeeded compares two configurations, and connect returns an HttpClient
 * for an authenticated session.
 */
package com.ralnolin.local.core.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;

import org.apache.http.client.HttpClient;

public interface ConnectionService
{

  public ConnectionConfiguration load() throws LocalServiceException;
  
  public boolean isUpdated();

  public void save(ConnectionConfiguration connectionConfiguration) throws LocalServiceException;
  
  public boolean reConnectNeeded(ConnectionConfiguration oldConfiguration, ConnectionConfiguration newConfiguration);

  public HttpClient connect(ConnectionConfiguration connectionConfiguration) throws LocalServiceException;

}
