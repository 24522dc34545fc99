/*
 * Defines how print service settings are stored: point it at a property file, then load them, save
 * them, or ask whether the file has changed since the last load.
 */
package com.ralnolin.local.print.dao;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.print.om.PrintConfiguration;

public interface PrintConfigurationDao {

	PrintConfiguration load();
	boolean isUpdated();
	void savePrintConfiguration(PrintConfiguration printConfiguration) throws LocalServiceException;
	void setPropertyFilename(String propertyFilename) throws LocalServiceException;
}
