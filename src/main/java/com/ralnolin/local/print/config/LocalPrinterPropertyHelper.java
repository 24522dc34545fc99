/*
 * Reads and writes per-printer settings in the shared LocalPrintProperties object. Each key is a
 * logical printer name with spaces turned into underscores, followed by a fixed suffix. Each
 * instance holds one logical name, and renaming it through setLogicalPrinterName moves the stored
 * physical name, margins, tray and scale to keys under the new name. Static methods read and write
 * global connection, location and service-name settings in the same object. main loads a
 * properties file, encrypts the stored password value and writes the file back. Every method needs
 * LocalPrintProperties.initialize() to have run first.
 */
package com.ralnolin.local.print.config;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalPrinterPropertyHelper {

	private static Log logger = LogFactory.getLog(LocalPrinterPropertyHelper.class);
	
	/**
	 * Source of every per-printer key. The getters call replaceAll on it, so it must be non-null
	 * before any of them run.
	 */
	private String logicalPrinterName;
	
	public LocalPrinterPropertyHelper(String logicalPrinterName){
		super();
		this.logicalPrinterName = logicalPrinterName;
	}
	
	/**
	 * Leaves the name null, so per-printer getters fail while building their key until a name is
	 * set.
	 */
	private LocalPrinterPropertyHelper(){
		super();
	}
	
	public void setLogicalPrinterName(String logicalPrinterName){
		// Moves settings only when a previous non-empty name existed, while a first assignment
		// just stores the name. A failure during the move is logged and the new name is still
		// taken, so some settings can remain under the old keys.
		if (this.logicalPrinterName != null && this.logicalPrinterName.length() > 0){
			try {
				updateLocalPrintProperties(this.logicalPrinterName, logicalPrinterName);
			} catch (LocalServiceException e) {
				logger.error(e);
			}
		} 
		// Assigned only after the move, because the move is given this field's old value.
		this.logicalPrinterName = logicalPrinterName;
	}
	
	public String getLogicalPrinterName(){
		return logicalPrinterName;
	}
	
	/**
	 * Method used to get physcial printer name associated with a logical printer
	 * @return
	 */
	public String getPhysicalName()throws LocalServiceException{

		
		// For example, the name Front Desk reads the key Front_Desk.printer.physical.name.
		String physicalName = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION, false);
		
		// A missing mapping is logged and returned as an empty string rather than null.
		if (physicalName == null){
			logger.error("No physical printer is mapped to logical printer: " + logicalPrinterName);
			return "";
		} else {
			return physicalName;
		}
		
	}
	
	/**
	 * Unlike the margin and scale setters, this writes without checking that a name is set.
	 */
	public void setPhysicalName(String physicalName){
		LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION, physicalName);
		
	}

	/**
	 * Method used to get physcial printer tray associated with a logical printer
	 * @return
	 */
	public String getPhysicalTray()throws LocalServiceException{

		String physicalTray = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION, false);
		
		if (physicalTray == null){
			// A missing tray is not logged; this fixed text is returned in place of a tray name.
			physicalTray = "Use Printer Default";
		}
		
		return physicalTray;
		
	}
	
	public void setPhysicalTray(String physicalTray){
		LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION, physicalTray);
		
	}
	
	

	
	/**
	 * Left and right share one horizontal key, and upper and lower share one vertical key. So
	 * setLeftMargin(5) also makes getRightMargin() return 5.
	 */
	public int getLeftMargin() throws LocalServiceException{
	
		return getHorizontalMargin();
	}
	
	public void setLeftMargin(int margin){
		setHorizontalMargin(margin);
	}

	public int getRightMargin()throws LocalServiceException{
		
		return getHorizontalMargin();
	} 
	
	public void setRightMargin(int margin){
		setHorizontalMargin(margin);
	}
	
	public int getUpperMargin() throws LocalServiceException{
		return getVerticalMargin();
	}
	
	public void setUpperMargin(int margin){
		setVerticalMargin(margin);
	}

	public int getLowerMargin()throws LocalServiceException{
		
		return getVerticalMargin();
	}
	
	public void setLowerMargin(int margin){
		setVerticalMargin(margin);
	}

	public int getVerticalMargin()throws LocalServiceException{
	
		int verticalMargin = 0;
		
		String strVerticalMargin = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION, false);
		
		// A missing key is logged and counts as 0. A present value must parse as an int: 12 gives
		// 12, while 1.5 or text throws LocalServiceException wrapping the parse error.
		if (strVerticalMargin == null){
			logger.error("No vertical margin set for logical printer: " + logicalPrinterName);
			return 0;
		} else {
			try{
			verticalMargin = Integer.parseInt(strVerticalMargin);
			} catch (NumberFormatException e){
				throw new LocalServiceException(e);
			}
		}
		
		return verticalMargin;
		
	}
	
	public void setVerticalMargin(int margin){
		// Check that a logical printer name is set
		if (logicalPrinterName != null && logicalPrinterName.length() > 0){
			// With a null or empty name nothing is written and the call returns silently.
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION, Integer.toString(margin));
		}
	}

	public int getHorizontalMargin()throws LocalServiceException{
		
		int horizontalMargin = 0;
		
		// Same rules as getVerticalMargin, applied to the horizontal suffix.
		String strHorizontalMargin = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION, false);
		
		if (strHorizontalMargin == null){
			logger.error("No horizontal margin set for logical printer: " + logicalPrinterName);
			return 0;
		} else {
			try {
				horizontalMargin = Integer.parseInt(strHorizontalMargin);
			} catch (NumberFormatException e){
				throw new LocalServiceException(e);
			}
		}
		
		return horizontalMargin;
		
	}
	
	
	public void setHorizontalMargin(int margin){
		// Check that a logical printer name is set
		if (logicalPrinterName != null && logicalPrinterName.length() > 0){
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION, Integer.toString(margin));
		}
	}
	
	/**
	 * Method used to get the scale 
	 * @return
	 */
	public double getScale()throws LocalServiceException{
		// Starts at 1, so a missing or empty value means no scaling.
		double scale = 1;

		
		String strScale = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_SCALE, false);
		
		if (strScale == null || strScale.length() == 0){
			logger.error("No scale set for logical printer: " + logicalPrinterName);
			scale = 1;
		} else {
			try{
				// Accepts any Double syntax: 0.75 gives 0.75 and 2e0 gives 2.0. Non-numeric text
				// throws LocalServiceException.
				scale = Double.valueOf(strScale).doubleValue();
			} catch(NumberFormatException e){
				throw new LocalServiceException(e);
			}
				
		}
		
		return scale;
		
	}
	
	public void setScale(double scale){
		// Check that a logical printer name is set
		if (logicalPrinterName != null && logicalPrinterName.length() > 0){
			// Stored through Double.toString, so setScale(1) writes 1.0, which getScale reads back
			// as 1.
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_SCALE, Double.toString(scale));
		}
	}


	
	/**
	 * Method used to get configured user name
	 * @return
	 */
	public static String getUserName(){
		
		// Static because the key is global, not built from a printer name, so no instance is
		// needed.
		return LocalPrintProperties.getInstance().getProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_USER, "");
	}
	
	public static void setUserName(String userName){
		LocalPrintProperties.getInstance().setProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_USER, userName);
	}

	
	public static String getPassword() {
		return LocalPrintProperties.getInstance().getProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_PWD, "");
	}
	
	public static void setPassword(String pwd){
		LocalPrintProperties.getInstance().setProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_PWD, pwd);
	}
	
	/**
	 * Method used to get configured login url
	 * @return
	 */
	public static String getSmockLoginUrl(){
		return LocalPrintProperties.getInstance().getProperty(LocalPrintProperties.CFG_SMOCK_LOGIN_SERVICE_URL, "");
	}
	
	public static void setSmockLoginUrl(String url){
		LocalPrintProperties.getInstance().setProperty(LocalPrintProperties.CFG_SMOCK_LOGIN_SERVICE_URL, url);
	}
	
	/**
	 * Method used to get configured service url
	 * @return
	 */
	public static String getSmockServiceUrl(){
		return LocalPrintProperties.getInstance().getProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_URL, "");
	}

	public static void setSmockServiceUrl(String url){
		LocalPrintProperties.getInstance().setProperty(LocalPrintProperties.CFG_SMOCK_SERVICE_URL, url);
	}

	public static void setLocalPrinterLocation(String location){
		LocalPrintProperties.getInstance().setProperty(LocalPrintProperties.CFG_LOCAL_PRINT_LOCATION, location);
	}
	
	/**
	 * Method used to get local print service name 
	 * @return
	 */
	public static String getLocalPrintServiceName(){
		
		return LocalPrintProperties.getInstance().getProperty(LocalPrintProperties.CFG_LOCAL_PRINT_SERVICE_NAME, "Acme default local print");
	}


	
	/**
	 * Method used to delete the properties of the logical printer from Local Print properties
	 */
	public void deleteLocalPrinterProperty() throws LocalServiceException{
		
		// Removes exactly the five per-printer suffixes that updateLocalPrintProperties moves. A
		// new per-printer suffix has to be added to both methods.
		LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION);
		
		LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION);
		
		LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION);
		
		LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION);
		
		LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(logicalPrinterName) + 
				LocalPrintProperties.CFG_PRINTER_SCALE);
		
	}
	
	// Logical printer names have blanks which we substitute for '_' when used as e.g. part of a property name
	private String logicalPrinterName2KeyLookup(String logicalName){
		// replaceAll takes a regex, but a single space matches literally, so Front Desk 2 becomes
		// Front_Desk_2. Tabs and other whitespace are kept. Names that differ only by space versus
		// underscore, such as A B and A_B, share the same keys.
		return logicalName.replaceAll(" ", "_");
	} 
	
	// If a physical printer exists for old logical name we move physical printer name
	// into properties under new logical name.
	// The same is the case for default horizontal and vertical margins, tray and scale
	private void updateLocalPrintProperties(String oldLogicalName, String newLogicalName) throws LocalServiceException{
		
		String propValue;
		// Each of the five settings is read under the old key, deleted, then written under the new
		// key. Because deletion comes before writing, renaming to a name with the same key, such
		// as A B to A_B, deletes and then restores the value instead of losing it.
		propValue = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION, true);
		
		if (propValue != null){
			LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
					LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION);
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(newLogicalName)+
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_NAME_EXTENSION, propValue);
		}
		
		propValue = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION, true);
		
		if (propValue != null){
			LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
					LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION);
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(newLogicalName)+
				LocalPrintProperties.CFG_PRINTER_NAME_V_MARGIN_EXTENSION, propValue);
		}

		propValue = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
				LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION, true);
		
		if (propValue != null){
			LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
					LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION);
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(newLogicalName)+
				LocalPrintProperties.CFG_PRINTER_NAME_H_MARGIN_EXTENSION, propValue);
		}
		
		propValue = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION, false);
		
		if (propValue != null){
			LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
					LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION);
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(newLogicalName)+
				LocalPrintProperties.CFG_PHYSICAL_PRINTER_TRAY_EXTENSION, propValue);
		}
		
		propValue = LocalPrintProperties.getInstance().getProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
				LocalPrintProperties.CFG_PRINTER_SCALE, false);
		
		if (propValue != null){
			LocalPrintProperties.getInstance().deleteProperty(logicalPrinterName2KeyLookup(oldLogicalName) + 
					LocalPrintProperties.CFG_PRINTER_SCALE);
			LocalPrintProperties.getInstance().setProperty(logicalPrinterName2KeyLookup(newLogicalName)+
				LocalPrintProperties.CFG_PRINTER_SCALE, propValue);
		}
		
	}
	private static String MAIN_USAGE = "Usage java -jar smock-local-print.jar [-p <local print property file>]";

	/**
	 * Command line tool that encrypts the password stored in a Local Print Service
	 * configuration properties file and writes the file back.
	 */
	public static void main(String[] args) throws Exception{

		// Requires -p followed by a path. Fewer than two arguments prints the usage and throws. A
		// wrong flag or a missing file prints a message and exits with status 1.
		if (args.length<2){
			System.out.println(MAIN_USAGE);
			throw new Exception("Too few arguments.");
		}
			
		String propertyFileName = null;

		if (args[0].compareTo("-p") == 0){
			propertyFileName = args[1];
		} else {
			System.out.println(MAIN_USAGE);
			System.exit(1);
		}
			
		File propertyFile = new File(propertyFileName);
		if (!propertyFile.exists()){
			System.out.println("Given property file: " + propertyFileName + ", does not exist.");
			System.exit(1);
		}
			
		// Must run before any getInstance() call here, or that call throws.
		LocalPrintProperties.initialize();
		// Load file
		LocalPrintProperties.getInstance().load(new FileInputStream(propertyFile));
		
		// Whatever value the file holds under the password key is taken as clear text and
		// encrypted.
		String clearPwd = LocalPrinterPropertyHelper.getPassword();
		
		// Encrypt password
		String encryptedPwd = CryptoUtils.encrypt(clearPwd);
		
		LocalPrinterPropertyHelper.setPassword(encryptedPwd);
		
		// Overwrites the input file at the same path with all current properties.
		LocalPrintProperties.getInstance().store(new FileOutputStream(propertyFileName), "");

		
	}
}
