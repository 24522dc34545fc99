/*
 * Packs scanned documents into a temporary zip for import. createRalnolinImportFile first has
 * createRalnolinXmlFile write an XML manifest describing each document, adds that manifest as the
 * first zip entry, then adds each document's file under its fileName and deletes the manifest.
 * ScannedDocument carries one document's file location and metadata. An attachment that cannot be
 * found or read is logged and left out rather than failing the zip; the returned zip is a temp
 * file the caller must delete.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentUtil {
	
	/**
	 * Fields are protected and read directly by the enclosing class: fileName becomes the zip
	 * entry name and fullFilePath is where the bytes are read from.
	 */
	public static class ScannedDocument {
		protected String fullFilePath;
		protected String fileName;
		protected String documentType;
		protected String externalReference;
		protected String creationDate;
		protected String profile;
		protected String user;
		protected String visibility;
		protected String station;
		protected String priority;
		
		/**
		 * Argument order is fileName, fullFilePath, externalReference, documentType, creationDate,
		 * profile, user, visibility, station, priority; all are strings, so swapped arguments
		 * still compile.
		 */
		public ScannedDocument(String fileName, String fullFilePath, String externalReference, String documentType, String creationDate, String profile, String user, String visibility, String station, String priority) {
			super();
			this.fileName = fileName;
			this.documentType = documentType;
			this.externalReference = externalReference;
			this.creationDate = creationDate;
			this.profile = profile;
			this.user = user;
			this.visibility = visibility;
			this.station = station;
			this.priority = priority;
			this.fullFilePath = fullFilePath;
		}
	}
	
	private static Log log = LogFactory.getLog(AttachmentUtil.class); 

	/**
	 * Errors are only logged, so a file that is missing or unreadable is left out of the zip and
	 * the rest carry on. If reading fails partway, the entry stays open; fis is closed.
	 */
	private static void addZipEntry(String fileName, String fullPath, ZipOutputStream zos) {
		FileInputStream fis = null;
		try {
			File file = new File(fullPath);

			fis = new FileInputStream(file);

			ZipEntry zipEntry = new ZipEntry(fileName);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}

			zos.closeEntry();
			fis.close();
		} catch (FileNotFoundException e) {
			log.error("Can not find attachment "+fileName+". Skipping");
			
		} catch (IOException e) {
			log.error("Can not read attachment "+fileName+". Skipping");
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Any IOException is wrapped in LocalServiceException; a null or empty list also ends in that
	 * exception.
	 */
	public static File createRalnolinImportFile(List<ScannedDocument> scannedDocuments) throws LocalServiceException {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;  
		try
		{
			// createTempFile places a random part between prefix and suffix in the system temp
			// folder.
			File zipFile = File.createTempFile("Ralnolin-attachment", ".zip");
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);

			// Returns null for a null or empty list, which is reported as a service error.
			File xmlFile = createRalnolinXmlFile(scannedDocuments);
			if (xmlFile == null) {
				throw new LocalServiceException("No attachments to zip");
			}
			
			// The manifest is the first entry and takes its temp file name, for example
			// ralnolin-attachment-import123.xml.
			addZipEntry(xmlFile.getName(), xmlFile.getAbsolutePath(), zos);

			// Documents follow the manifest in list order; one that is skipped still appears in
			// the manifest.
			for(ScannedDocument scannedDocument: scannedDocuments) {
				addZipEntry(scannedDocument.fileName, scannedDocument.fullFilePath, zos );
			}

			// Closing the zip stream writes the zip's central directory, so it must happen before
			// the file is returned; closeQuietly discards any error from that close.
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(fos);
			// The manifest is only needed inside the zip, so its temp file is removed here.
			xmlFile.delete();

			return zipFile;
		}
		
		catch (IOException e)
		{
			throw new LocalServiceException("IO Exception while creating attachment zip", e);
		}
	}
	
	
	/**
	 * Returns null when the list is null or empty; otherwise returns a UTF-8 XML temp file the
	 * caller is responsible for deleting.
	 */
	public static File createRalnolinXmlFile(List<ScannedDocument> scannedDocuments) throws LocalServiceException {
		File importFile = null;
		
		
		File xmlFile = null;
		OutputStream fileStream = null;
		OutputStream out = null;
		
		try {
			
			if(scannedDocuments!=null && scannedDocuments.size()>0) {
				// This zip temp file is never written or returned here; finally deletes it.
				importFile 	= File.createTempFile("ralnolin-attachment-import", ".zip");
				xmlFile 	= File.createTempFile("ralnolin-attachment-import", ".xml");
				fileStream 	= new FileOutputStream(xmlFile);
				out 		= new BufferedOutputStream(fileStream);
				
				XMLOutputFactory factory = XMLOutputFactory.newInstance();
				XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
			
				writer.writeStartDocument("UTF-8","1.0");
				// The root batch element holds one attachment element per document, each with nine
				// child elements in a fixed order; element names must match what the importer
				// reads exactly.
				writer.writeStartElement("batch");
				
				for(ScannedDocument scannedDocument: scannedDocuments) {							
					writer.writeStartElement("attachment");
							writer.writeStartElement("fileName"); 
							// Only the last path segment goes into the manifest, for example
							// "scans/a.pdf" is written as "a.pdf".
							File attachment = new File(scannedDocument.fileName);
							writer.writeCharacters(attachment.getName());
							writer.writeEndElement();
					
					writer.writeStartElement("externalDocumentId");
					writer.writeCharacters(scannedDocument.externalReference);
					writer.writeEndElement();
					
					writer.writeStartElement("externalDocumentType");
					writer.writeCharacters(scannedDocument.documentType);
					writer.writeEndElement();
					
					writer.writeStartElement("creationDate");
					writer.writeCharacters(scannedDocument.creationDate);
					writer.writeEndElement();
					
					writer.writeStartElement("scanningProfile");
					writer.writeCharacters(scannedDocument.profile);
					writer.writeEndElement();
					
					writer.writeStartElement("documentVisibility");
					writer.writeCharacters(scannedDocument.visibility);
					writer.writeEndElement();

					writer.writeStartElement("attachmentOwner");
					writer.writeCharacters(scannedDocument.user);
					writer.writeEndElement();
					
					writer.writeStartElement("scannningStation");
					writer.writeCharacters(scannedDocument.station);
					writer.writeEndElement();
					
					writer.writeStartElement("attachmentPriority");
					writer.writeCharacters(scannedDocument.priority);
					writer.writeEndElement();			
					
					writer.writeEndElement(); //attachment
				}
				
				//End batch
				writer.writeEndElement();
				//EndDocument
				writer.writeEndDocument();
				
				writer.flush();
				// Closing the XMLStreamWriter does not close the underlying stream, so the finally
				// block closes both streams.
				writer.close();
			

			}
		
		}catch (XMLStreamException e) {
			throw new LocalServiceException("XML exception when creating Ralnolin import file", e);
		} catch (IOException e) {
			throw new LocalServiceException("IOException exception when creating Ralnolin import file", e);
		}
		finally {
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(out);
			FileUtils.deleteQuietly(importFile);
		}
		return xmlFile;
	}
	
	
}
