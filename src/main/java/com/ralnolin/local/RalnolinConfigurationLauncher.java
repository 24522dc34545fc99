/*
 * Entry point that checks the arguments, sets the default locale to Swedish and builds the Spring
 * context from four classpath XML files. It then points the three configuration DAOs at their
 * property files, configures Log4J and passes the tool name to RalnolinConfiguration.start. The
 * core property file comes from the command line, and the names of the other two files are read
 * from it. An initialization failure prints a message and a stack trace and returns before start.
 */
package com.ralnolin.local;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;
import com.ralnolin.local.print.dao.PrintConfigurationDao;
import com.ralnolin.local.upload.dao.UploadConfigurationDao;

import java.util.Locale;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RalnolinConfigurationLauncher {
	
	public static void main(String[] args) {
		RalnolinConfiguration ralnolinConfiguration = null;
		String toolName = "Ralnolin Configuration";
		
		// Exactly two arguments are required, and only args[1] is read, as the path of the core
		// property file.
		if (args.length != 2) {
			System.out.println("Missing -p parameter");
			return;
		}
		
		Locale swedishLocale = new Locale("sv", "SE");
		// Set before the Spring context is built, so Locale.getDefault returns the Swedish locale
		// for everything created afterwards.
		Locale.setDefault(swedishLocale);

		try {
			String propertyFile = args[1];
			
			String confFiles = "spring/upload-context.xml,spring/core-context.xml,spring/print-context.xml," +
					"spring/gui-context.xml";
			
			// Splitting on commas yields the four classpath resource names the context is built
			// from.
			ApplicationContext context = new ClassPathXmlApplicationContext(confFiles.split(","));
			ralnolinConfiguration = (RalnolinConfiguration)context.getBean("ralnolinConfiguration");
			
			ConnectionConfigurationDao connectionConfigurationDao = 
				(ConnectionConfigurationDao)context.getBean("connectionConfigurationDao");
			// The core DAO gets its file first because the print and upload file names, the Log4J
			// file and the tool name are all read from it afterwards.
			connectionConfigurationDao.setPropertyFilename(propertyFile);
			
			// The core configuration names the property files for local print and local upload
			String localPrintPropertyFile = connectionConfigurationDao.getLocalPrintPropertyFile();
			String localUploadPropertyFile = connectionConfigurationDao.getLocalUploadPropertyFile();
			
			PrintConfigurationDao printConfigurationDao = 
				(PrintConfigurationDao)context.getBean("printConfigurationDao");
			printConfigurationDao.setPropertyFilename(localPrintPropertyFile);
			
			UploadConfigurationDao uploadConfigurationDao = 
				(UploadConfigurationDao)context.getBean("uploadConfigurationDao");
			uploadConfigurationDao.setPropertyFilename(localUploadPropertyFile);
			
			PropertyConfigurator.configure(connectionConfigurationDao.getLog4JFile());
			
			toolName = connectionConfigurationDao.getToolName();
		} catch (LocalServiceException lse) {
			System.out.println("Failed to initialize");
			lse.printStackTrace();
			return;
		}
		
		// Reached only when the try block completed, so every DAO has its file and
		// ralnolinConfiguration has been fetched from the context.
		ralnolinConfiguration.start(toolName);
	}
	
	
}
