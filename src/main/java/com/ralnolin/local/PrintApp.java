/*
 * Boots the local print service: it reads the property file path from the command line, builds the
 * Spring context from the print and core XML files, and loads configuration in a chain before
 * handing control to the print application. The connection configuration names the print
 * configuration file, and that file names the log4j properties, so these steps must run in this
 * order. start then blocks, and the closing message is logged only after it returns.
 */
package com.ralnolin.local;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;
import com.ralnolin.local.print.LocalPrintApplication;
import com.ralnolin.local.print.dao.PrintConfigurationDao;
import com.ralnolin.local.print.om.PrintConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PrintApp {
	private static final String USAGE = "Usage java -jar smock-local-print.jar [-p <local print property file>]";
	private static final int DEFAULT_POLL_INTERVAL = 30 * 1000;
	private static Log logger = LogFactory.getLog(PrintApp.class);

	
	public static void main(String[] args)   {
		String propertyFile;
		logger.info("Starting local print service");
		if (args.length != 2) {
			System.out.println("Missing -p parameter");
			return;
		}
		propertyFile = args[1];
		LocalPrintApplication localPrintApplication = null;
		
		try {
			ApplicationContext context = new ClassPathXmlApplicationContext(
					new String[]{"spring/print-context.xml",  "spring/core-context.xml"});
			localPrintApplication = (LocalPrintApplication) context.getBean("localPrintApplication");
			ConnectionConfigurationDao connectionConfigurationDao = 
				(ConnectionConfigurationDao) context.getBean("connectionConfigurationDao");
			connectionConfigurationDao.setPropertyFilename(propertyFile);
			String localPrintPropertyFile = connectionConfigurationDao.getLocalPrintPropertyFile();
			PrintConfigurationDao printConfigurationDao = (PrintConfigurationDao) context.getBean("printConfigurationDao");
			printConfigurationDao.setPropertyFilename(localPrintPropertyFile);
			PrintConfiguration printConfiguration = printConfigurationDao.load();
			PropertyConfigurator.configure(printConfiguration.getLog4jPropertyFile());
		} catch (LocalServiceException e) {
			System.out.println("Failed to initialize");
			e.printStackTrace();
			return;
		}
		
		localPrintApplication.start();
		logger.info("Local print service is closing down.");
	}
}
