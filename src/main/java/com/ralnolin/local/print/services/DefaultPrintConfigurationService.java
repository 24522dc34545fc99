/*
 * Gives the rest of the service loading, saving and change detection for print configuration by
 * passing each call to the injected PrintConfigurationDao. Only load is synchronized, so
 * concurrent loads run one at a time while saves are not serialized.
 */
package com.ralnolin.local.print.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.print.dao.PrintConfigurationDao;
import com.ralnolin.local.print.om.PrintConfiguration;

public class DefaultPrintConfigurationService implements PrintConfigurationService {

	private PrintConfigurationDao printConfigurationDao;
	
	/**
	 * Must be called before any other method, since each of them uses this DAO.
	 */
	public void setPrintConfigurationDao(PrintConfigurationDao printConfigurationDao) {
		this.printConfigurationDao = printConfigurationDao;
	}
	
	@Override
	public synchronized PrintConfiguration load() {
		return printConfigurationDao.load();
	}

	@Override
	public void save(PrintConfiguration printConfiguration) throws LocalServiceException {
		printConfigurationDao.savePrintConfiguration(printConfiguration);
	}

	// A reconnect is never required.
	@Override
	public boolean reConnectNeeded(PrintConfiguration oldConfiguration,
			PrintConfiguration newConfiguration) {
		return false;
	}

	@Override
	public boolean isUpdated() {
		return printConfigurationDao.isUpdated();
	}

}
