/*
 * Package-private contract for printing one file on a named physical printer; failures raise
 * LocalServiceException.
 */
package com.ralnolin.local.print;

import com.ralnolin.local.core.controller.LocalServiceException;

interface RalnolinLocalPrinter {

	void print(String username, String fileName, String logicalName,
			String physicalName, String tray, int vPosition, int hPosition,
			double scale) throws LocalServiceException;

}
