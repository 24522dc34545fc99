package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns one scanned PDF into an upload zip: an XML import file plus the PDF, with metadata taken
 * from the PDF's file name.
 */
public class PdfProcess implements PreProcess
{

	private static Log log = LogFactory.getLog(PdfProcess.class);
	private String externalReferenceField;
	private String documentTypeName;
	private String pdfFileField;

	private class ScannedDocument
	{
		
		private String fileName;
		private String documentType;
		private String externalReference;
		private String creationDate;
		private String profile;
		private String user;
		private String visibility;
		private String station;
		private String sender;

		
		public ScannedDocument(String fileName, String externalReference, String documentType, String creationDate, String profile, String user, String visibility, String station, String sender)
		{
			this.fileName=fileName;
			this.documentType=documentType;
			this.externalReference = externalReference;
			this.creationDate = creationDate;
			this.profile = profile;
			this.user = user;
			this.visibility = visibility;
			this.station = station;
			this.sender = sender;
			
		}
		
		private String getStation() {
			return station;
		}

		private String getUser() {
			return user;
		}

		private String getVisibility() {
			return visibility;
		}

		private String getProfile() {
			return profile;
		}

		public String getFileName()
		{
			return fileName;
		}
		
		public String getDocumentType()
		{
			return documentType;
		}

		public String getExternalReference()
		{
			return externalReference;
		}

		private String getCreationDate() {
			return creationDate;
		}

		private String getSender() {
			return sender;
		}
	}
	public void setPdfFileField(String pdfFileField)
	{
		this.pdfFileField = pdfFileField;
	}

	public void setExternalReferenceField(String externalReferenceField)
	{
		this.externalReferenceField = externalReferenceField;
	}
	
	public void setDocumentTypeName(String documentTypeName)
	{
		this.documentTypeName = documentTypeName;
	}
	
	@Override
	public PreprocessResult preProcess(File pdfFile, boolean retry) throws LocalServiceException 
	{
		PreprocessResult result = new DefaultPreprocessResult();
		
		List<String> filesToDelete = new ArrayList<String>();
		result.setFilesToDelete(filesToDelete);
		
		Set<String> imageFiles = new HashSet<String>();
		FileOutputStream fos=null;
		ZipOutputStream zos=null;
		try {
			List<ScannedDocument> scannedDocuments = new ArrayList<ScannedDocument>();

			String externalReference = null;
			String documentType = "";
			String creationDate = "";
			String profile = "";
			String station = "";
			String user = "";
			String visibility = null;
			String sender = "";
						
			//get the attachment filename
			String fileName = pdfFile.getName();
			String fileNameBase = fileName;
			// The extension match ignores case and cuts at the first ".PDF", so "ref.pdf.bak"
			// gives base "ref" and "a.PdF" gives "a".
			if (fileNameBase.toUpperCase().contains(".PDF"))
			{
				fileNameBase = fileName.substring(0, fileName.toUpperCase().indexOf(".PDF"));
			}
			//file name parts, separated by "_":
			//externalReference_documentType_creationDate_profile_station_user_visibility_sender
			String[] fileNameParts = fileNameBase.split("_");
			//externalReference should always be present; a name of only "_" splits into no parts
			externalReference = fileNameParts.length > 0 ? fileNameParts[0] : "";
			
			// A name with no "_" (for example "12345.pdf") gives the reference alone.
			if (fileNameParts.length >= 2)
			{
				documentType = fileNameParts[1];
			}
			if (fileNameParts.length >= 3)
			{
				creationDate = fileNameParts[2];
			}
			if (fileNameParts.length >= 4)
			{
				profile = fileNameParts[3];
			}
			if (fileNameParts.length >= 5)
			{
				station = fileNameParts[4];
			}
			if (fileNameParts.length >= 6)
			{
				user = fileNameParts[5];
			}
			// With fewer than seven parts the visibility defaults to "Normal"; the other fields
			// left out stay "".
			if (fileNameParts.length >= 7)
			{
				visibility = fileNameParts[6];
			}
			else
			{
				visibility = "Normal";
				
			}
			if (fileNameParts.length >= 8)
			{
				sender = fileNameParts[7];
			}
			// Both values come from a real file name, so this normally holds; an empty
			// externalReference (name starting with "_") leaves the list empty.
			if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(externalReference))
			{
				ScannedDocument scannedDocument = new ScannedDocument(pdfFile.getParent()+File.separatorChar+fileName, externalReference, documentType, creationDate, profile, user, visibility, station, sender);
				scannedDocuments.add(scannedDocument);
			}
										
			// With no document there is no upload; the source PDF is still marked for deletion.
			if (scannedDocuments.size() == 0)
			{
				//no PDF Documents found to upload
				result.setUploadFile(null);
				result.getFilesToDelete().add(pdfFile.getAbsolutePath());
			}
			else
			{
				// The XML goes into the zip first, then each PDF; each PDF is marked for deletion
				// only after it has been copied into the zip.
				File xmlFile = createRalnolinImportFile(scannedDocuments);
				// The zip is a temp file handed to the caller as the upload file; this method
				// never deletes it. The XML temp file is deleted once it is in the zip.
				File zipFile = File.createTempFile("ralnolin", ".zip");
				fos = new FileOutputStream(zipFile);
				zos = new ZipOutputStream(fos);
				addToZipFile(xmlFile, zos);
				xmlFile.delete();
				for (ScannedDocument scannedDocument:scannedDocuments)
				{
					addToZipFile(scannedDocument.getFileName(), zos);
					filesToDelete.add(scannedDocument.getFileName());
				}
				result.setUploadFile(zipFile);
			}
			
			
		} catch (IOException e)
		{
			// Every IOException here, whether from temp file creation or zipping, is reported with
			// this message.
			throw new LocalServiceException("Parse exception when parsing Dpu Scan XML file", e);
		}
		finally
		{
			 // Closing zos writes the zip central directory, so it must be closed before the zip
			 // is read; fos is closed again in case zos was never created.
			 IOUtils.closeQuietly(zos);
			 //in case closing zos did not close it
			 IOUtils.closeQuietly(fos);
		}
		
		return result;
	}

	private void addToZipFile(String fileName, ZipOutputStream zos) throws FileNotFoundException, IOException {
		File file = new File(fileName);
		addToZipFile(file, zos);
	}

	/**
	 * The entry name is the bare file name, so two inputs with the same name in different folders
	 * would collide as duplicate entries.
	 */
	private void addToZipFile(File file, ZipOutputStream zos) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zos.putNextEntry(zipEntry);

        byte[] bytes = new byte[1024];
        int length;
        // read returns -1 at end of stream; a read of 0 bytes is written as nothing and the loop
        // continues.
        while((length = fis.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }

        zos.closeEntry();
		} finally {
        // fis is closed also when putNextEntry or write throws.
        fis.close();
		}
	}

	/**
	 * @param scannedDocuments list of scanned documents
	 * @return XML File, or null when there are no scanned documents
	 * @throws LocalServiceException
	 * 
	 * XML will have this structure:
	 * <batch>
	 * 	<attachment>
	 * 		<fileName>[File.getName()]</fileName>
	 * 		<externalDocumentId>[ScannedDocument.getExternalReference()]</externalDocumentId>
	 * 		<externalDocumentType>[ScannedDocument.getDocumentType()]</externalDocumentType>
	 * 		<creationDate>, <scanningProfile>, <documentVisibility>, <attachmentOwner>,
	 * 		<scannningStation>, <attachmentPriority>, <attachmentSender>
	 * 	</attachment>
	 * </batch>
	 */
	private File createRalnolinImportFile(List<ScannedDocument> scannedDocuments) throws LocalServiceException
	{
		File importFile = null;
		File xmlFile = null;
		OutputStream fileStream = null;
	    OutputStream out = null;
		try {
		 
	      // A null or empty list skips writing and returns null.
	      if (scannedDocuments != null && scannedDocuments.size() > 0)
	      {
		      // create an import file
	    	  importFile = File.createTempFile("ralnolin-attachment-import", ".zip");
	    	  xmlFile = File.createTempFile("ralnolin-attachment-import", ".xml");
		    
		      //use buffering and write to file
		      fileStream = new FileOutputStream(xmlFile);
		      out = new BufferedOutputStream(fileStream);
		      
		      XMLOutputFactory factory = XMLOutputFactory.newInstance();
		      // Both the stream encoding and the declaration are UTF-8, so they agree.
		      XMLStreamWriter writer = factory.createXMLStreamWriter(out,"UTF-8");
			    writer.writeStartDocument("UTF-8", "1.0");
			    //root element for Ralnolin batch import
			    writer.writeStartElement("batch");
			    for (ScannedDocument scannedDocument:scannedDocuments)
			    {
				    //main element for each batch entry
				    writer.writeStartElement("attachment");
				    //filename of attachment
				    writer.writeStartElement("fileName");
				    File attachment = new File(scannedDocument.getFileName());
				    // Only the bare name is written, to match the entry name used in the zip.
				    writer.writeCharacters(attachment.getName());
				    writer.writeEndElement();
				    //external document ID
				    writer.writeStartElement("externalDocumentId");
				    writer.writeCharacters(scannedDocument.getExternalReference());
				    writer.writeEndElement();
				    //external document type
				    writer.writeStartElement("externalDocumentType");
				    writer.writeCharacters(scannedDocument.getDocumentType());
				    writer.writeEndElement();
				    // date
				    writer.writeStartElement("creationDate");
				    // Fields the file name leaves out are "", as writeCharacters may reject null.
				    writer.writeCharacters(scannedDocument.getCreationDate());
				    writer.writeEndElement();
				    // scanning profile
				    writer.writeStartElement("scanningProfile");
				    writer.writeCharacters(scannedDocument.getProfile());
				    writer.writeEndElement();
				    // document visibility
				    writer.writeStartElement("documentVisibility");
				    writer.writeCharacters(scannedDocument.getVisibility());
				    writer.writeEndElement();
				    // user
				    writer.writeStartElement("attachmentOwner");
				    writer.writeCharacters(scannedDocument.getUser());
				    writer.writeEndElement();
				    // station
				    writer.writeStartElement("scannningStation");
				    writer.writeCharacters(scannedDocument.getStation());
				    writer.writeEndElement();
				    // priority
				    writer.writeStartElement("attachmentPriority");
				    // Priority comes from documentType, ignoring case: DN gives 0001, ATTACHMENT
				    // gives 0002, anything else 0003.
				    if (scannedDocument.getDocumentType().toUpperCase().equals("DN"))
				    {
						writer.writeCharacters("0001");				    	
				    }
				    else if (scannedDocument.getDocumentType().toUpperCase().equals("ATTACHMENT"))
				    {
						writer.writeCharacters("0002");				    	
				    }
				    else
				    {
						writer.writeCharacters("0003");				    	
				    }
				    writer.writeEndElement();
				    // sender
				    writer.writeStartElement("attachmentSender");
				    writer.writeCharacters(scannedDocument.getSender());
				    writer.writeEndElement();
				    //end main entry
				    writer.writeEndElement();
			    }
			    //end root element
			    writer.writeEndElement();
			    writer.writeEndDocument();
			    
			    writer.flush();
			    // Closing the writer does not close the underlying stream; the finally block
			    // closes the streams.
			    writer.close();
		    
	        }
	    
		} catch (XMLStreamException e) {
			throw new LocalServiceException("XML exception when creating Ralnolin import file", e);
		} catch (IOException e) {
			throw new LocalServiceException("IOException exception when creating Ralnolin import file", e);
		} finally {
			// fileStream is closed before out, so bytes still buffered in out would be lost if the
			// writer were never flushed; on the normal path the flush above has already run.
			IOUtils.closeQuietly(fileStream);
			//in case closing fileStream did not close it
			IOUtils.closeQuietly(out);
			// The import zip above is never written; it is not left behind.
			FileUtils.deleteQuietly(importFile);
		}
	    return xmlFile;
	}
}
