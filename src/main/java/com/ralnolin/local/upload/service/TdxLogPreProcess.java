package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Extracts the files listed in a TDXlog file and creates a ZIP-file containg TDXlog plus the the attachments listed in the XML file
 *
 */
public class TdxLogPreProcess implements PreProcess{
	private static Log log = LogFactory.getLog(TdxLogPreProcess.class);

	private String externalReferenceField;
	private String documentTypeName;
	private String pdfFileField;

	/**
	 * @param pdfFileField the pdfFileField to set
	 */
	public void setPdfFileField(String pdfFileField) {
		this.pdfFileField = pdfFileField;
	}

	public void setExternalReferenceField(String externalReferenceField) {
		this.externalReferenceField = externalReferenceField;
	}

	public void setDocumentTypeName(String documentTypeName) {
		this.documentTypeName = documentTypeName;
	}

	@Override
	public PreprocessResult preProcess(
			File file, boolean retry) throws LocalServiceException {
		PreprocessResult result = new DefaultPreprocessResult();

		//Used to store list of tempory files that should be deleted if
		//the file could be processed successfully
		List<String> filesToDelete = new ArrayList<String>();

		InputStream inputStream = null;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;

		try {		



			//Create tempory zip file
			File zipFile = File.createTempFile("smock-"+FilenameUtils.removeExtension(file.getName()),".zip");
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);

			//Iterate all elements of xml document and process xml-fragments containing the filenames 
			//of the attachments
			inputStream = new FileInputStream(file);
			DocumentFactory documentFactory = new DocumentFactory();
			SAXReader reader = new SAXReader(documentFactory);
			//Do not resolve external entities or external DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The handler fires once per FAKTURABILAGA_FIL element while parsing, so attachments
			// are written into the ZIP before the TDXlog file itself is added.
			reader.addHandler("/TDXFAKTURA/FAKTURA/FAKTURABILAGA/FAKTURABILAGA_FIL",new DocumentElementHandler(file.getParent(),zos,filesToDelete));
			// The parsed document is not used afterwards; the read is done for the handler side
			// effects.
			reader.read(inputStream);
			IOUtils.closeQuietly(inputStream);
			//If attachments were removed, we have to put the TDXlog file in the ZIP and return the ZIP as the file to be uploaded
			if(filesToDelete.size()>0) {
				addZipEntry(file.getAbsolutePath(), zos, filesToDelete);
				if (!filesToDelete.contains(file.getAbsolutePath())) {
					throw new LocalServiceException("Failed to add TDXlog file to the ZIP: " + file.getName());
				}
				IOUtils.closeQuietly(zos);
				IOUtils.closeQuietly(fos);
				result.setUploadFile(zipFile);
			} else {
				IOUtils.closeQuietly(zos);
				IOUtils.closeQuietly(fos);
				
				// No attachment was found, so the empty ZIP is itself marked for deletion and the
				// original file is uploaded unchanged.
				filesToDelete.add(zipFile.getAbsolutePath());
				
				//No attachments were linked, so we return the original file
				result.setUploadFile(file);
			}

			result.setFilesToDelete(filesToDelete);
			return result;

		} catch (DocumentException e) {
			throw new LocalServiceException("Parse exception when parsing TDXlog XML file",e);
		} catch (SAXException e) {
			throw new LocalServiceException("Parse exception when parsing TDXlog XML file",e);
		} catch (IOException e) {
			throw new LocalServiceException("io exception when parsing TDXlog XML file",e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(fos);
		}

	}
	
	/**
	 * Copies one file into the current ZIP entry and records its absolute path for deletion. Read
	 * failures are logged and skipped, so a missing attachment never aborts preprocessing.
	 */
	protected void addZipEntry(String fileName,ZipOutputStream zos,List<String> filesToDelete) {
		FileInputStream fis = null;
		try {
			
			File file = new File(fileName);
			
			fis = new FileInputStream(file);
			// The entry name is the full path as given, so the path inside the archive repeats the
			// directory structure of the source file.
			ZipEntry zipEntry = new ZipEntry(fileName);
			
			zos.putNextEntry(zipEntry);
			
			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 only at end of stream, so a read of 0 bytes keeps the loop going.
			while((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}
			
			zos.closeEntry();
			fis.close();
			
			
			//The zipped files should be deleted from the document folder
			filesToDelete.add(file.getAbsolutePath());
			
			
		} catch (FileNotFoundException e) {
			log.error("Can not find attachment " + fileName + ". Skipping");
		} catch (IOException e) {
			log.error("Can not read attachment " + fileName + ". Skipping");

		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
	
	/**
	 * Handles each matched attachment element by resolving its text against the folder of the
	 * TDXlog file and zipping that file.
	 */
	private class DocumentElementHandler implements ElementHandler  {
		
		private String directory;
		private ZipOutputStream zos;
		private List<String> filesToDelete;
		
		public DocumentElementHandler(String directory,ZipOutputStream zos,List<String> filesToDelete) {
			this.directory=directory;
			this.zos=zos;
			this.filesToDelete=filesToDelete;
		}
		
	    @Override
		public void onStart(ElementPath path) {}

	    @Override
		public void onEnd(ElementPath path) {
	        // process a FAKTURABILAGA_FIL element
	        Element matchingElement = path.getCurrent();
	        	          	        	        
	        //Create filename
	        String fileName = directory + File.separator + matchingElement.getText();	        	        
	        // This rejects names such as "../x" or absolute paths that resolve outside the TDXlog
	        // folder.
	        if (!isInsideDirectory(directory, fileName)) {
	        	log.error("Attachment " + fileName + " is not located in " + directory + ". Skipping");
	        	return;
	        }
	        addZipEntry(fileName, zos, filesToDelete);
	    }

	    /**
	     * Both paths are canonicalised so that ".." segments and links are resolved before the
	     * prefix check. The separator is appended so that "/data2/x" does not pass as inside
	     * "/data".
	     */
	    private boolean isInsideDirectory(String baseDirectory, String fileName) {
	    	try {
	    		// A null directory happens when the TDXlog file has no parent path, and is treated
	    		// as the current directory.
	    		String base = new File(baseDirectory == null ? "" : baseDirectory).getCanonicalPath();
	    		String target = new File(fileName).getCanonicalPath();
	    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	    		return target.startsWith(prefix);
	    	} catch (IOException e) {
	    		log.error("Can not resolve attachment path " + fileName + ". Skipping");
	    		return false;
	    	}
	    }
	}

}
