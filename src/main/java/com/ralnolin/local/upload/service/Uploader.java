/*
 * Runs the upload service: init loads the configuration and configures log4j, verify checks the
 * settings and creates the poll and no-match folders, startCleaner launches the cleaner in its own
 * thread, and poll loops until interrupted. Each poll cycle connects if needed, lists the poll
 * folder and hands the names to process, which skips files that are not ready, moves filter
 * misses, runs a batch-type preprocessor and sends the result with up to three attempts. Sent
 * files are moved to the copy folder or deleted together with the files the preprocessor listed.
 * The errorInConfig flag, set by verify, decides whether a cycle processes files or only waits.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.config.LocalServiceProperties;
import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.upload.PropertyLoader;
import com.ralnolin.local.upload.backup.Cleaner;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.utils.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.log4j.PropertyConfigurator;

public class Uploader {

	private static Log log = LogFactory.getLog(Uploader.class);
	/**
	 * Number of send attempts per file in process; attempts 0, 1 and 2 are made, and the retry
	 * message is logged only for the first two failures.
	 */
	private static final int DEFAULT_RETRY_COUNT = 3;
	private int pollInterval;
	private Sender sender;
	private PropertyLoader propertyLoader;
	private Cleaner cleaner;
	private ConnectionService connectionService;
	private UploadConfigurationService uploadConfigurationService;
	private Thread cleanerThread = null;
	/**
	 * Set by verify and read by poll: while true, each cycle skips the directory scan and sleeps
	 * twice the poll interval instead.
	 */
	private boolean errorInConfig = false;
	
	/**
	 * Fallback used by process when batchTypePreprocessors has no entry for the configuration's
	 * batch type; process calls it without a null check, so it must be set whenever a batch type
	 * has no mapping.
	 */
	private PreProcess defaultPreprocess;
	/**
	 * Maps batch type names to the preprocessor run before sending; the setter replaces the whole
	 * map.
	 */
	private Map<String,PreProcess> batchTypePreprocessors = new HashMap<String,PreProcess>();
	
    public boolean isErrorInConfig() {
		return errorInConfig;
	}
    
	public void setBatchTypePreprocessors(Map<String, PreProcess> batchTypePreprocessors) {
		this.batchTypePreprocessors = batchTypePreprocessors;
	}

	public void setDefaultPreprocess(PreProcess defaultPreprocess) {
		this.defaultPreprocess = defaultPreprocess;
	}

	public void setErrorInConfig(boolean errorInConfig) {
		this.errorInConfig = errorInConfig;
	}

	public void setUploadConfigurationService (UploadConfigurationService uploadConfigurationService) {
        this.uploadConfigurationService=uploadConfigurationService;
    }
 
    public void setSmockConnectionService(ConnectionService connectionService) {
        this.connectionService=connectionService;
    }
    
    public void setCleaner(Cleaner cleaner) {
        this.cleaner=cleaner;
    }

    public void setPropertyLoader(PropertyLoader propertyLoader) {
        this.propertyLoader=propertyLoader;
    }

    public void setSender(Sender sender) {
        this.sender=sender;
    }

    /**
     * Initializes logger and reads in upload configuration
     * @param args
     * @throws LocalServiceException
     */
    public UploadConfiguration init(String[] args) throws LocalServiceException {
        // The log4j property file path is printed to standard output because log4j is only
        // configured by the following call.
        UploadConfiguration config = uploadConfigurationService.load();
        System.out.println("Using log4j property file: "+config.getLog4jPropertyFile());
        PropertyConfigurator.configure(config.getLog4jPropertyFile());
        
        return config;
    }

    /**
     * Checks the configuration in order and stops at the first problem, setting errorInConfig and
     * returning false; missing poll and no-match folders are created. errorInConfig is cleared
     * once the folder checks pass, so a false result from cleaner.verify leaves it cleared.
     */
    public boolean verify(UploadConfiguration config) {
    	if(config==null) {
    		log.error("No configuration found");
    		errorInConfig = true;
    		return false;
    	}
    	
        if(config.getFolder()==null || config.getFolder().length()==0) {
        	errorInConfig = true;
        	log.error("No poll folder specified");
        	return false;
        }
        
        // Compares the configured strings exactly; a null copy folder never equals the non-empty
        // poll folder checked above.
        if(config.getFolder().equals(config.getCopyFolder())) {
        	log.error("Poll directory and Backup directory cannot be the same");
        	errorInConfig = true;
        	return false;
        }
        
        // Verify that poll-directory exists
        File pollDirectory = new File(config.getFolder());
        log.info("Poll directory set to "+pollDirectory.getAbsolutePath());

        // mkdirs also creates missing parent folders; an existing path that is not a directory is
        // rejected instead.
        if (!pollDirectory.exists()) {
            if (!pollDirectory.mkdirs()) {
            	log.error("Cannot create poll directory");
            	errorInConfig = true;
                return false;
            }
        } else if (!pollDirectory.isDirectory()) {
        	log.error("Specified poll directory is not a directory");
        	errorInConfig = true;
            return false;
        }
               
        // The no-match folder is only needed when filtering is on and non-matching files are
        // moved, the same condition process uses before calling moveFile.
        if(config.isFilterFiles() && config.getMoveNomatch()) {
	        // Verify that no match directory exists
	        File noMatchDirectory = new File(config.getNoMatchDirectory());
	        if (!noMatchDirectory.exists()) {
	            if (!noMatchDirectory.mkdirs()) {
	            	log.error("Cannot create no match directory");
	                errorInConfig = true;
	                return false;
	            }
	        } else if (!noMatchDirectory.isDirectory()) {
	        	log.error("Specified no match directory is not a directory");
	            errorInConfig = true;
	            return false;
	        }
        }
        
        errorInConfig = false;
        
        //Check that cleaner is properly configured.
        return cleaner.verify();
    
    }
    
    /**
     * Starts cleaner thread if copy is enabled
     * @param config
     */
    public void startCleaner(UploadConfiguration config) {
        // Without copying enabled the cleaner thread is never created and cleanerThread stays
        // null.
        if(config.isCopyEnabled()) {                              
	            cleanerThread = new Thread(cleaner);
	            cleanerThread.start();
        }        
    }
    
    /**
     * Main Loop of upload service
     */
    public void poll() throws LocalServiceException {
    	
    	// Loads both configurations once and then loops forever; an InterruptedException is
    	// rethrown past the inner catch-all and ends poll through the outer catch, which returns
    	// normally.
    	try {
	        UploadConfiguration config = uploadConfigurationService.load();
	        ConnectionConfiguration connectionConfiguration = connectionService.load();
	        	
	        // Upload files in directory as long as they are complete and readable
	        HttpClient client = null;
	        
	        if (!errorInConfig) {
		        log.info("Directory scan started in folder '" +
		                config.getFolder()+"' using poll interval "+
		                config.getPollInterval()+" ms");
	        }
	
	        // Set after a failed cycle and passed to the preprocessor on the next process call,
	        // then cleared once a scan with files has been processed.
	        boolean retry = false;
	        // Send files as long as there are any to be sent	        
	        while (true) {
	        	
	            try {            	
	            		            		
	            	// A null client means no connection yet or one dropped by the error handler
	            	// below, so a connect is attempted on each pass until one succeeds.
	            	if(client==null) {
	            		client = connectionService.connect(connectionConfiguration);
	            	}
	            		            		
	            	if(client!=null) {
		                
	            		//No error in configuration. Process files
		            	if(!errorInConfig) {
			            	File pollDirectory = new File(config.getFolder());
			                // list returns null when the folder is missing or unreadable; that
			                // case and an empty folder both skip process.
			                String[] files = pollDirectory.list();
			                
			                log.debug("Polling '"+config.getFolder()+"'");
			                
			                pollDirectory = null;
			                
			                if (files != null && files.length > 0) {
			                    process(client,files,config,connectionConfiguration,retry);
			                    // retry is only cleared after process has run, so an empty folder
			                    // keeps it set until the next scan that finds files.
			                    if(retry) {
			                    	retry=false;
			                    	log.error("Setting retry flag to false");
			                    }
			                }
			                
				            // Thread.sleep takes milliseconds, so the interval is multiplied by
				            // 1000; an interval of 10 sleeps 10000 ms.
				            Thread.sleep(config.getPollInterval()*1000);
		            	} 
		            	//Error in configuration. Wait double the poll interval
		            	else {
				            // The loop keeps running with a bad configuration so that a corrected
				            // one can be picked up by the update check below.
				            Thread.sleep(2*config.getPollInterval()*1000);
		            	}
		                
	            	//Connection could not be obtained. Sleep 5 seconds before retrying connection
	            	} else  {
	            		try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
			            	throw new LocalServiceException("Exception while trying to sleep",e);
						}
	            	}
	                
	                // Checked on every pass, including after a configuration error, so a fixed
	                // configuration re-runs verify and errorInConfig can clear for the next cycle.
	                if(uploadConfigurationService.isUpdated()) {
	                	config = uploadConfigurationService.load();
	                	
	                	//Reverify configuration
	                	this.verify(config);
	                	
	                	
	                	// The cleaner only receives configurations that passed verify.
	                	if(!errorInConfig) {
		                	log.info("Upload configuration refreshed. Directory scan folder '" + 
		                			config.getFolder()+"'. Poll interval "+
		                			config.getPollInterval()+"s. Batch type "+config.getBatchType());
		                	
		                	//Update the cleaner with the new config
		                	cleaner.setNewConfig(config);
	                	}
	                }     

	                //Check if we need to reload the connection configuration
	                if(connectionService.isUpdated()) {
	                	
	                	// Only the settings are replaced; the existing client stays in use until
	                	// an error nulls it, so new connection settings take effect at the next
	                	// reconnect.
	                	connectionConfiguration = connectionService.load();
	                    log.info("Connection configuration refreshed. Host '" + connectionConfiguration.getHost() + "'. User "+connectionConfiguration.getUser());
	                    
	                }
	                
	            } catch(InterruptedException e) {
	            	throw e;
	            } catch(Exception t) { // Catch all exceptions 
	            	// Any other failure drops the client so the next pass reconnects, then waits
	            	// twice the poll interval and sets retry.
	            	log.error("LocalService exception: ",t);
	            	log.error("Sleeping "+String.valueOf(2*config.getPollInterval())+" seconds before retrying");
	            	client = null;

	            	//Since there may have been a connection error, reload the connection configuration and reconnect
	            	if(connectionService.isUpdated()) {
	                	
	                	// This block runs outside the inner try, so a failure to load connection
	                	// settings here leaves poll with that exception; reconnecting here only
	                	// happens when the settings changed, otherwise the null check at the top
	                	// reconnects.
	                	connectionConfiguration = connectionService.load();
	                    log.info("Connection configuration refreshed. Host '" + connectionConfiguration.getHost() + "'. User "+connectionConfiguration.getUser());
	                    
	                    try {
	                    	client = connectionService.connect(connectionConfiguration);
	                    } catch(LocalServiceException e) {
	                    	client = null;
	                    	log.error("LocalService exception: ",t);
	                    }
	    	                	                                		
	                	//Is there a new config? Something might have changed
	                	if(uploadConfigurationService.isUpdated()) {
		                	// In this error path the configuration is only reloaded when the
		                	// connection settings also changed; otherwise the normal check on the
		                	// next pass handles it.
		                	config = uploadConfigurationService.load();
		                	
		                	//Reverify configuration
		                	this.verify(config);
		                	
		                	if(!errorInConfig) {
			                	log.info("Upload configuration refreshed. Directory scan folder '" + 
			                			config.getFolder()+"'. Poll interval "+
			                			config.getPollInterval()+"s. Batch type "+config.getBatchType());
			                	
			                	//Update the cleaner with the new config
			                	cleaner.setNewConfig(config);
		                	}
	                	}
	                	                 	
	                }
	                 
	                // This sleep is outside the inner try, so an interrupt here reaches the outer
	                // catch and ends poll.
	                Thread.sleep(2*config.getPollInterval()*1000);
	                retry = true;
	                log.error("Setting retry flag to true");
	            }
	        }
	        
    	} catch (InterruptedException e) {			
    		// Interruption is the stop signal: poll returns without rethrowing.
    		return;
		}
    }
    
    /**
     * Handles each name from the poll folder independently: readiness checks, optional filtering,
     * preprocessing, up to DEFAULT_RETRY_COUNT send attempts, then archiving or deletion; a
     * LocalServiceException from a reconnect ends the whole batch.
     */
    private void process(HttpClient client,
            String[] files, UploadConfiguration config,ConnectionConfiguration connectionConfiguration,boolean retry) throws LocalServiceException {
        PreprocessResult result = null;
        
        for (int i=0; i<files.length; i++) {
            String fullPath = config.getFolder()+File.separator+files[i];            
            File file = new File(fullPath);
            
            Date currentTime = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentTime);
            // lastModified must be strictly earlier than now minus 5000 ms, so a file touched
            // exactly five seconds ago is still skipped until the next scan.
            cal.add(Calendar.SECOND, -5);
            
            // Before attempting to process a file,
            // verify that it is a genuine file
            // and can be both read and written.
            // Also skip files that have been modified within the last 5 seconds
            if (file.isFile()
                && file.canRead()
                && file.canWrite() &&
                file.lastModified()<cal.getTimeInMillis()) {

                // Check if the file is locked
                FileOutputStream outStream = null;
                try {
                    // Append mode leaves the content untouched, so the open-and-close probe
                    // changes nothing in a file that is free.
                    outStream = new FileOutputStream(file,true);
                    outStream.close();
                }
                catch (FileNotFoundException e) {
                    // If file is locked we will get a FileNotFound exception
                    log.debug("File " + files[i] + " is locked. Skipping");
                    continue;
                }
                catch (IOException e) {
                    log.error("I/O Exception when trying to lock " + files[i] + ". Skipping.",e);
                    continue;
                }

                boolean sendFile = true;

                if (config.isFilterFiles()) {
                    // String.matches needs the whole name to match: 'a.xml' matches '.*\.xml',
                    // while a pattern of 'xml' alone does not match it.
                    boolean filterMatch = files[i].matches(config.getMatchPattern());
                    if (!filterMatch) {
                        sendFile = false;
                    }
                }

                // Move no match files in case we are using filters
                if (!sendFile && config.getMoveNomatch()) {
                    // Non-matching files with moveNomatch off fall through both branches and stay
                    // in the poll folder, so they are seen again on every scan.
                    log.info("Found '" + files[i]);
                    moveFile(file, config.getNoMatchDirectory());
                    // Upload match files
                } else if (sendFile) {
                    log.info("Found '" + files[i]);
                	
                	// A null or unmapped batch type gets null from the map and falls back to
                	// defaultPreprocess.
                	PreProcess preProcessor = batchTypePreprocessors.get(config.batchType);
                	
                	//No batch type specific preprocessor was defined. Use default
                	if(preProcessor==null) {
                		preProcessor = defaultPreprocess;
                	}
                	
                	try {
                		// Any preprocessor failure, including a LocalServiceException, falls back
                		// to sending the unmodified file in a fresh result holding only the upload
                		// file.
                		result  = preProcessor.preProcess(file,retry);
                	} catch(Exception e) {
                		log.error("Failed to preprocess file "+files[i]+". Uploading original file");
                		result = new DefaultPreprocessResult();
                		result.setUploadFile(file);
                	}
                    
                	// From here file may be a different file, such as a ZIP built by the
                	// preprocessor, while fullPath and files[i] still name the original.
                	file = result.getUploadFile();
                
                	// A result with no upload file sends nothing; the files it lists are still
                	// deleted and the next file is handled.
                	if(file==null) {
                		log.info("Nothing to send for '" + files[i]);
                		deleteFiles(result);
                		continue;
                	}
                	
		            String batchId = "";                
		            
		            int retries = 0;
		            boolean sent = false;
		            // Each failed attempt waits two seconds and reconnects before the next one;
		            // after three failures sent stays false, and a failing reconnect throws out of
		            // process.
		            while(retries<DEFAULT_RETRY_COUNT) {
		            	
		            	try {
		                    // Send file to server. Adding config in case HttpClient needs reconnection
		                    batchId = sender.sendFile(client, file, connectionConfiguration,config);
		                    sent = true;
		                    
		                    break;
		            	} catch(Exception e) {
		            		if(retries<DEFAULT_RETRY_COUNT - 1) {
		            			log.error("Failed to send '" + files[i] + ". Retrying... Error: "+e.getMessage());
		            		}
		            		
		            		try {
				                Thread.sleep(2*1000);
				            } catch (InterruptedException e2) {
				            	throw new LocalServiceException("Exception while trying to sleep",e2);
				            }
				            retries++;
		            		
		            		//Connection might have been disconnected, reconnect
		                	client = connectionService.connect(connectionConfiguration);
				            
		            	}
		            }
		            
		            if(sent) {
		            	log.info("Sent '" + files[i] + ". Ralnolin batch id:" + batchId + " Size:"+file.length());
		            	                    
		                // If copy is enabled, move the uploaded file to copyFolder
		                // and delete the files listed by the preprocessor
		                if (config.isCopyEnabled() && file!=null) {
	
		                	// The archive name comes from the upload file, so when a ZIP was sent
		                	// the copy folder receives the ZIP under its own temporary name.
		                	File targetFile = new File(config.getCopyFolder() +File.separator+file.getName());
		                	
		                	//Target file exists. Append time to filename
		                	if(targetFile.exists()) {
		                		String fileName = file.getName();
		                		String extension = "";                		
		                		// Base name and extension are cut at the last dot of the upload
		                		// file's own name, which is the ZIP's name when the preprocessor
		                		// made one.
		                		int sep = fileName.lastIndexOf(".");
	                			if (sep != -1) {
	                				fileName = file.getName().substring(0,sep);
	                				extension = file.getName().substring(sep+1);
	                			}
		                		                	
		                		//Create timestamp
		                		Date now = new Date();
		                		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		                		String timeStamp = formatter.format(now);
		                		// A name with no dot keeps its full name and ends in a bare dot,
		                		// e.g. 'data' becomes 'data-<timestamp>.' since extension stays
		                		// empty.
		                		targetFile = new File(config.getCopyFolder() +File.separator+fileName+"-"+timeStamp+"."+extension);
		                		
		                		//The file might exist even if we have a timestamp. Add a UUID if that is the case
		                		if(targetFile.exists()) {
		                			// The timestamp has one-second resolution, so two same-named
		                			// files archived within one second would collide without the
		                			// UUID.
		                			targetFile = new File(config.getCopyFolder() +File.separator+fileName+"-"+timeStamp+"-"+UUID.randomUUID().toString()+"."+extension);
		                		}
		                	} 
		                			                	
		                	// renameTo returns false rather than throwing, for example when the
		                	// target is on another file system; the service then stops the JVM
		                	// with status 1.
		                	if(!file.renameTo(targetFile)) {
		                		log.error("Failed to move file to backup directory. File:"+fullPath+ " Target:"+targetFile.getAbsolutePath());
		                		System.exit(1);
		                	}
		                	
		                	// The preprocessor's files are deleted only after the upload file has
		                	// been moved, so a failed move exits before any of them is removed.
		                	deleteFiles(result);
		                			                	
		                	try {
		                		// Touching sets the archived file's modification time to the
		                		// moment of archiving rather than keeping the original time.
		                		FileUtils.touch(targetFile);
		                	} catch(IOException e) {
		                		//Should not be exception
		                		log.error("Failed to touch copied file. File:"+fullPath);
		                	}
		                	log.info("File '" + files[i]+ " copied to backup directory "+config.getCopyFolder());
		                	
		                } else {                
		                	//If no files were attached, delete original file now
		                	if(file!=null && result!=null && result.getFilesToDelete()!=null) {	                		
		                		// Adding the upload file to the delete list removes it together
		                		// with the preprocessor's files in one pass.
		                		result.getFilesToDelete().add(file.getAbsolutePath());
		                		deleteFiles(result);		                		
		                	} else if(result==null || (file!=null && result.getFilesToDelete()==null)) {	                		
		                		// Reached when the result has no delete list; the upload file is
		                		// then deleted directly and a failed delete is not reported.
		                		file.delete();
		                	}
		                }
		                
		            } else {
		            	// The unsent file stays in the poll folder and is tried again on a later
		            	// scan; the ten-second pause also delays the remaining files of this
		            	// batch.
		            	log.error("Failed to send '" + files[i]);
		                try {
			                Thread.sleep(10000);
			            } catch (InterruptedException e2) {
			            	throw new LocalServiceException("Exception while trying to sleep",e2);
			            }
		            }
                }
            }
        }
    }

    /**
     * Deletes files. Method is called after file has been uploaded.
     * @param result PreprocessResult which contains one or more files to delete
     */
    private void deleteFiles(PreprocessResult result) {
    	
    	
    	// Files are deleted in list order; the first one that cannot be deleted stops the JVM with
    	// status 1, so later names are not attempted.
    	if(result.getFilesToDelete() != null) {
	    	for(String fileName:result.getFilesToDelete()) {
	        	File file = new File(fileName);            	
	        	if(!file.delete()) {
	        		log.error("Failed to delete file "+file);
	        		System.exit(1);
	        	}
	        	log.info("Deleted '" + fileName);
        	}                	        	      		
        	
    	}
    }

 
    /**
     * Moves a file to a directory
     * @param file
     * @param destination
     * @throws LocalServiceException
     */
    private void moveFile(File file, String destination) throws LocalServiceException {
        // Check if there already exists a file
        // with the same name as that being moved
        String fileName = file.getName();
        // On a name clash the target becomes base-timestamp.ext, with a UUID added if that also
        // exists; 'inv.xml' becomes 'inv-<timestamp>.xml'.
        File targetFile = new File(destination+File.separator+fileName);
        
        if (targetFile.exists()) {
        	String extension = "";                		
    		String baseName = fileName;
    		// Only the last dot splits name and extension: 'a.b.txt' gives base 'a.b' and
    		// extension 'txt'.
    		int sep = fileName.lastIndexOf(".");
			if (sep != -1) {
				baseName = fileName.substring(0,sep);
				extension = fileName.substring(sep+1,fileName.length());
			}
			
        	
        	//Create timestamp
    		Date now = new Date();
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    		String timeStamp = formatter.format(now);
    		targetFile = new File(destination + File.separator + baseName + "-" + timeStamp+"."+extension);        		
        		
    		//The file might exist even if we have a timestamp. Add a UUID if that is the case
    		if(targetFile.exists()) {
    			targetFile = new File(destination + File.separator + baseName + "-" + timeStamp+"-"+UUID.randomUUID().toString()+"."+extension);
    		}
        }      
        
        //Move the file and exit if this does not work
        if (!file.renameTo(targetFile)) {
        	// A failed move stops the JVM with status 1, so process never continues while a
        	// non-matching file is left in the poll folder.
        	log.error("Failed to move file to backup directory. File:"+file.getAbsolutePath() + "Target:"+targetFile.getAbsolutePath());
    		System.exit(1);
        } 
        
        //Update timestamp of the moved file
        try {
        	// The touch gives the moved file the current time as its modification time.
        	FileUtils.touch(targetFile);
        } catch(IOException e) {
        	//This error is not critical.
        	log.error("Failed to touch copied file. File:"+file.getAbsolutePath());
        }
        log.info("File '" + fileName+ " copied to backup directory "+destination);
        
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval=pollInterval;
    }
    
    /**
     * Reads an extra property file named by smock.service.properties.file into the
     * LocalServiceProperties singleton and replaces the stored encrypted password with its
     * decrypted form. Checked failures are logged rather than thrown, so the caller carries on
     * with whatever properties were loaded.
     */
    private void loadServiceProperties(String[] args) {
    	try {        	
	        LocalServiceProperties.initialize();
	        LocalServiceProperties properties = LocalServiceProperties.getInstance();            
	        String propertyFileName = properties.getProperty("smock.service.properties.file",null);
	        if(propertyFileName!=null) {  	                	
	        	properties.load(new FileInputStream(propertyFileName));	        	        
	        	// If decryption returns null or throws, the encrypted value stays stored under
	        	// smock.service.pwd.
	        	String encryptedPwd = properties.getProperty("smock.service.pwd",true);        	
	        	if(encryptedPwd!=null && encryptedPwd.length()>0) {
	        		try {
	        			String decryptedPwd = CryptoUtils.decrypt(encryptedPwd);
	        			if(decryptedPwd!=null) {
	        				properties.setProperty("smock.service.pwd", decryptedPwd);
	        			} else {
	        				log.error("Failed to decrypt service password.");
	        			}
	        		} catch(GeneralSecurityException e) {
	        			log.error("Decrypting service password error: ",e);
	        		}
	        	} else {
	        		log.warn("Service password missing.");
	        	}
	        
	        } else {
	        	log.warn("Property file parameter is missing. Please specify property file with command line parameter -p <property file>");
	        }
        	
        } catch(LocalServiceException e) {            	
        	log.warn("Problems reading property file", e);
        } catch (IOException e) {
        	log.warn("Problems reading property file", e);
		}
        
        
 
    }

}
