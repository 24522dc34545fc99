/*
 * Boots the local file service from a Spring context built from two classpath XML files, which
 * supplies the application bean and two configuration DAOs. The property file named on the command
 * line goes to the connection DAO. That DAO yields the path of a second property file, which
 * configures the file DAO. The file DAO's loaded configuration then names the log4j properties to
 * use. Setup must run in this order because each step consumes the previous step's result, and the
 * service loop starts only if no LocalServiceException was raised.
 */
package com.ralnolin.local;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;
import com.ralnolin.local.file.LocalFileApplication;
import com.ralnolin.local.file.dao.FileConfigurationDao;
import com.ralnolin.local.file.om.FileConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/*
 * Local file module - Main entry point
 */
public class FileApp {

	private final static String USAGE = "Usage java -jar smock-local-file.jar [-p <local file property file>]";

	private final static int DEFAULT_POLL_INTERVAL = 30000;

	private static Log logger = LogFactory.getLog(FileApp.class);

	/**
	 * Starts the application, parses command line options
	 * 
	 * @param args command line arguments, expected as -p <property file>
	 */
	public static void main(String[] args) {
		logger.info("Starting local file service");
		// Only the argument count is checked, so a call such as "-p conf.properties" passes and
		// args[1] is used as the path; any other count prints a message and exits.
		if (args.length != 2) {
			System.out.println("Missing -p parameter");
			return;
		}

		LocalFileApplication localFileApplication = null;
		try {
			String propertyFile = args[1];

			ApplicationContext context = new ClassPathXmlApplicationContext(
					new String[] { "spring/file-context.xml", "spring/core-context.xml" });

			localFileApplication = (LocalFileApplication) context.getBean("localFileApplication");
			
			ConnectionConfigurationDao connectionConfigurationDao = (ConnectionConfigurationDao)context.getBean("connectionConfigurationDao");
			connectionConfigurationDao.setPropertyFilename(propertyFile);
			
			String localFilePropertyFile = connectionConfigurationDao.getLocalFilePropertyFile();
			
			FileConfigurationDao fileConfigurationDao = (FileConfigurationDao)context.getBean("fileConfigurationDao");
			fileConfigurationDao.setPropertyFilename(localFilePropertyFile);

			FileConfiguration fileConfiguration = fileConfigurationDao.load();			
			PropertyConfigurator.configure(fileConfiguration.getLog4jPropertyFile());
		}
		catch (LocalServiceException e) {
			System.out.println("Failed to initialize");
			e.printStackTrace();
			return;
		}

		// start() keeps looping until it hits an error it cannot recover from, so the closing
		// message is logged only after it returns.
		localFileApplication.start();

		logger.info("Local file service is closing down.");
	}
}
