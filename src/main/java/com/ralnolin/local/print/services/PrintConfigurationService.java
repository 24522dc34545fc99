package com.ralnolin.local.print.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.print.om.PrintConfiguration;

/**
 * Service responsible for PrintConfiguration object manipulation (load, save)  
 *
 */
public interface PrintConfigurationService {
	
	/**
	 * Load PrintConfiguration from physical storage
	 * @return PrintConfiguration
	 */
	PrintConfiguration load();
	
	/**
	 * Whether configuration was updated or not
	 */
	public boolean isUpdated();
	
	/**
	 * Save latest version of PrintConfiguration object
	 * @param printConfiguration
	 * @throws LocalServiceException
	 */
	public void save(PrintConfiguration printConfiguration) throws LocalServiceException ;
	
	/**
	 * Reports whether a change from oldConfiguration to newConfiguration requires the connection
	 * to be re-established.
	 */
	public boolean reConnectNeeded(PrintConfiguration oldConfiguration, PrintConfiguration newConfiguration);
}
