/*
 * Turns a scanner job XML file into one upload zip. It reads each form's fields to find a PDF file
 * name and an external reference, and checks that the PDF exists in the XML file's own folder.
 * When no reference field is given, it takes the reference and the other metadata from parts of
 * the PDF name. preProcess collects ScannedDocument entries, createRalnolinImportFile writes them
 * as a batch XML, and addToZipFile packs that XML and each accepted PDF into a temporary zip. The
 * result carries the zip and the paths the caller should delete; the zip is complete only once
 * preProcess has closed its streams.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DpuScanPreProcess implements PreProcess {

	private static Log log = LogFactory.getLog(DpuScanPreProcess.class);

	/**
	 * Value of a field's Name attribute whose text is taken as the external reference; when a form
	 * has no such field, the reference comes from the PDF name instead.
	 */
	private String externalReferenceField;
	private String documentTypeName;

	/**
	 * Value of a field's Name attribute whose text names the PDF, relative to the folder of the
	 * XML file.
	 */
	private String pdfFileField;

	/**
	 * One accepted form: the PDF path and the metadata written as one attachment element of the
	 * import XML; fields are set only in the constructor.
	 */
	private class ScannedDocument {

		private String fileName;
		private String externalReference;
		private String documentType;
		private String creationDate;
		private String visibility;
		private String profile;
		private String user;
		private String station;

		/**
		 * Argument order differs from the file name order: user comes before visibility and
		 * station here.
		 */
		public ScannedDocument(String fileName, String externalReference, String documentType,
				String creationDate, String profile, String user,
				String visibility, String station) {
			this.fileName = fileName;
			this.documentType = documentType;
			this.externalReference = externalReference;
			this.creationDate = creationDate;
			this.profile = profile;
			this.user = user;
			this.visibility = visibility;
			this.station = station;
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

		public String getFileName() {
			return fileName;
		}

		public String getDocumentType() {
			return documentType;
		}

		public String getExternalReference() {
			return externalReference;
		}

		private String getCreationDate() {
			return creationDate;
		}
	}

	public void setPdfFileField(String pdfFileField) {
		this.pdfFileField = pdfFileField;
	}

	public void setExternalReferenceField(String externalReferenceField) {
		this.externalReferenceField = externalReferenceField;
	}

	public void setDocumentTypeName(String documentTypeName) {
		this.documentTypeName = documentTypeName;
	}

	/**
	 * Gives a result whose upload file is null when no form yields a usable PDF. A bad form is
	 * logged and skipped rather than failing the job, while parse and I/O errors become
	 * LocalServiceException.
	 */
	@Override
	public PreprocessResult preProcess(File file, boolean retry) throws LocalServiceException {
		PreprocessResult result = new DefaultPreprocessResult();
		// Shared with the result, so paths added below, after setFilesToDelete, still reach the
		// caller.
		List<String> filesToDelete = new ArrayList<String>();
		result.setFilesToDelete(filesToDelete);
		// File names already seen in this job; the first form naming a file wins and later ones
		// are skipped.
		Set<String> foundScannedFiles = new HashSet<String>();
		SAXReader reader = new SAXReader();
		// Never resolve external entities or DTDs referenced by the XML file
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream fileStream = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		String outFileName = file.getParent();

		try {
			// Read the DPU scan xml file in to a list of ScannedDocuments
			List<ScannedDocument> scannedDocuments = new ArrayList<ScannedDocument>();
			fileStream = new FileInputStream(file);
			inputStream = new BufferedInputStream(fileStream);
			Document document = reader.read(inputStream);
			// Each form element holds one scanned document; its fields/field children carry named
			// values.
			List<Node> nodes = document.selectNodes("/job/forms/form");

			for (Node node : nodes) {
				List<Node> fieldNodes = node.selectNodes("fields/field");

				// Defaults used when values are not found. Only a missing reference field makes
				// the code parse the PDF name, so a form with a reference keeps empty type, date,
				// profile, user and station, and visibility Normal.
				String fileName = "";
				String externalReference = null;
				String documentType = "";
				String creationDate = "";
				String profile = "";
				String user = "";
				String visibility = "Normal";
				String station = "";

				for (Node fieldNode : fieldNodes) {
					String fieldName = fieldNode.valueOf("@Name");
					String fieldValue = fieldNode.getText();

					// A later field with the same Name overwrites an earlier one.
					if (StringUtils.isNotEmpty(fieldName)) {
						if (fieldName.equals(pdfFileField)) {
							fileName = fieldValue;
						} else if (fieldName.equals(externalReferenceField)) {
							externalReference = fieldValue;
						}
					}
				}

				// If the same scanned file is referenced more than once in
				// the xml, skip the duplicate
				if (foundScannedFiles.contains(fileName)) {
					log.error("Scanned document " + fileName
							+ " referenced twice");
					continue;
				}

				foundScannedFiles.add(fileName);
				// An empty file name gives the folder path itself, which isInFolder rejects
				// because the folder's canonical path lacks the trailing separator it checks for.
				File pdfFile = new File(file.getParent() + File.separatorChar
						+ fileName);

				// Rejects names such as ../other/x.pdf that resolve outside the folder; canonical
				// paths also resolve symbolic links.
				if (!isInFolder(file.getAbsoluteFile().getParentFile(), pdfFile)) {
					log.error("Referenced PDF file " + fileName + " is not located in the folder of the XML file");
					continue;
				}

				// The scanned PDF files are expected in the same folder as
				// this XML file, so the file names are treated as relative
				if (pdfFile.exists()) {
					if (externalReference == null) {
						
						// The scanned files should match the following naming
						// convention:
						// external reference + "_" + document type + "_" + creation date + "_" + scanning profile + "_" + scanning station + "_" + user + "_" + visibility.pdf
						String fileNameBase = fileName;
						// Cuts at the first .PDF in any letter case, so Scan_DN.Pdf gives Scan_DN
						// and anything after the extension is dropped.
						if (fileNameBase.toUpperCase().contains(".PDF")) {
							fileNameBase = fileName.substring(0, fileName.toUpperCase().indexOf(".PDF"));
						}

						// Example: "R123_DN_20200101_P1_S2_bob_High.pdf" gives the reference R123,
						// type DN, creation date 20200101, profile P1, station S2, user bob and
						// visibility High. A name with no "_" yields only the reference, and the
						// other values keep their defaults; a name of only "_" yields none.
						String[] fileNameParts = fileNameBase.split("_");

						// String.split keeps a leading empty part, so a name starting with _ gives
						// an empty reference and the form is skipped below.
						externalReference = fileNameParts.length > 0 ? fileNameParts[0] : "";

						if (fileNameParts.length >= 2) {
							documentType = fileNameParts[1];
						}

						if (fileNameParts.length >= 3) {
							creationDate = fileNameParts[2];
						}

						if (fileNameParts.length >= 4) {
							profile = fileNameParts[3];
						}

						if (fileNameParts.length >= 5) {
							station = fileNameParts[4];
						}

						if (fileNameParts.length >= 6) {
							user = fileNameParts[5];
						}

						if (fileNameParts.length >= 7) {
							visibility = fileNameParts[6];
						} else {
							visibility = "Normal";
						}
					}
				} else {
					log.error("Referenced PDF file " + fileName + " not found");
					continue;
				}

				// A non-empty reference is required whether it came from a field or from the name;
				// the stored path joins the XML folder and the relative name.
				if (StringUtils.isNotEmpty(fileName)
						&& StringUtils.isNotEmpty(externalReference)) {
					ScannedDocument scannedDocument = new ScannedDocument(file.getParent() + File.separatorChar + fileName,
							externalReference, documentType, creationDate,
							profile, user, visibility, station);
					scannedDocuments.add(scannedDocument);
				}
			}
			
			// no linked documents
			if (scannedDocuments.size() == 0) {
				result.setUploadFile(null);
				
				// still delete the XML file
				result.getFilesToDelete().add(file.getAbsolutePath());
				return result;
			}
			
			// Written to a temporary file whose temp name becomes its entry name in the zip.
			File xmlFile = createRalnolinImportFile(scannedDocuments);
			File zipFile = File.createTempFile("ralnolin", ".zip");
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);

			// Add the Ralnolin XML import file and the scanned documents to the zip file
			addToZipFile(xmlFile, zos);
			// The import XML is needed only inside the zip, so it is removed here rather than left
			// to the caller.
			xmlFile.delete();
			// Entries use base names only; since every PDF comes from the same folder and repeated
			// names were skipped, PDF entry names do not clash with each other. Each PDF is listed
			// for deletion once packed.
			for (ScannedDocument scannedDocument : scannedDocuments) {
				addToZipFile(scannedDocument.getFileName(), zos);
				filesToDelete.add(scannedDocument.getFileName());
			}

			// The zip itself is not in the delete list; the caller owns it.
			result.setUploadFile(zipFile);
			filesToDelete.add(file.getAbsolutePath());
			return result;

		} catch (DocumentException e) {
			throw new LocalServiceException("Parse exception when parsing Dpu Scan XML file", e);
		} catch (IOException e) {
			throw new LocalServiceException("Parse exception when parsing Dpu Scan XML file", e);
		} finally {
			// Closing zos writes the zip's central directory, so the returned zip is finished only
			// after this finally block runs, which happens before the caller receives the result.
			// zos is closed before fos because closing it flushes into fos.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Returns true only if the candidate's canonical path lies under the folder's canonical path.
	 * The separator is appended so /data/in2/a.pdf does not count as inside /data/in; an
	 * IOException while resolving paths counts as outside.
	 */
	private static boolean isInFolder(File folder, File candidate) {
		if (folder == null) {
			return false;
		}
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return candidate.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void addToZipFile(String fileName, ZipOutputStream zos) throws FileNotFoundException, IOException {
		File file = new File(fileName);
		addToZipFile(file, zos);
	}

	/**
	 * Copies the file into a new entry named by its base name, so no folder structure is kept in
	 * the zip.
	 */
	private void addToZipFile(File file, ZipOutputStream zos) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
		// Begin writing a new ZIP file entry and positions the stream to the start of the entry data
		ZipEntry zipEntry = new ZipEntry(file.getName());

		zos.putNextEntry(zipEntry);

		/*
		 * After creating the entry, you can write the file to the ZipOutputStream:
		 */
		byte[] bytes = new byte[1024];
		int length;

		// read returns -1 at end of file, ending the loop; a zero-length read writes nothing.
		while ((length = fis.read(bytes)) >= 0) {
			zos.write(bytes, 0, length);
		}

		// Close the current entry and position the stream for writing the next entry.
		zos.closeEntry();

		} finally {
		// Close input stream, also when writing the entry fails
		fis.close();
		}
	}

	/**
	 * Writes a batch element with one attachment element per document to a temporary UTF-8 XML
	 * file and returns it, or returns null for a null or empty list. XML and I/O errors are both
	 * wrapped in LocalServiceException.
	 */
	private File createRalnolinImportFile(List<ScannedDocument> scannedDocuments) throws LocalServiceException {
		File importFile = null;
		File xmlFile = null;
		OutputStream fileStream = null;
		OutputStream out = null;

		try {
			if (scannedDocuments != null && scannedDocuments.size() > 0) {
				// This temp zip file is never written or returned; finally deletes it.
				importFile = File.createTempFile("ralnolin-attachment-import", ".zip");
				xmlFile = File.createTempFile("ralnolin-attachment-import", ".xml");

				fileStream = new FileOutputStream(xmlFile);
				out = new BufferedOutputStream(fileStream);

				XMLOutputFactory factory = XMLOutputFactory.newInstance();
				XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
				writer.writeStartDocument("UTF-8", "1.0");

				writer.writeStartElement("batch");

				for (ScannedDocument scannedDocument : scannedDocuments) {
					writer.writeStartElement("attachment");

					// Only the file name, without the path
					writer.writeStartElement("fileName");

					File attachment = new File(scannedDocument.getFileName());
					writer.writeCharacters(attachment.getName());

					writer.writeEndElement();

					writer.writeStartElement("externalDocumentId");
					// The writer escapes the text; the reference is never null here because
					// preProcess keeps only documents with a non-empty reference.
					writer.writeCharacters(scannedDocument.getExternalReference());
					writer.writeEndElement();

					writer.writeStartElement("externalDocumentType");
					writer.writeCharacters(scannedDocument.getDocumentType());
					writer.writeEndElement();

					writer.writeStartElement("creationDate");
					writer.writeCharacters(scannedDocument.getCreationDate());
					writer.writeEndElement();

					writer.writeStartElement("scanningProfile");
					writer.writeCharacters(scannedDocument.getProfile());
					writer.writeEndElement();

					writer.writeStartElement("documentVisibility");
					writer.writeCharacters(scannedDocument.getVisibility());
					writer.writeEndElement();

					writer.writeStartElement("attachmentOwner");
					writer.writeCharacters(scannedDocument.getUser());
					writer.writeEndElement();

					writer.writeStartElement("scannningStation");
					writer.writeCharacters(scannedDocument.getStation());
					writer.writeEndElement();

					writer.writeStartElement("attachmentPriority");
					// Priority follows the document type case-insensitively: dn gives 0001,
					// Attachment gives 0002, and any other type, including the empty type of forms
					// that had a reference field, gives 0003.
					if (scannedDocument.getDocumentType().toUpperCase().equals("DN")) {
						writer.writeCharacters("0001");
					} else if (scannedDocument.getDocumentType().toUpperCase().equals("ATTACHMENT")) {
						writer.writeCharacters("0002");
					} else {
						writer.writeCharacters("0003");
					}
					writer.writeEndElement();

					// Closes attachment; the call after the loop closes batch.
					writer.writeEndElement();
				}

				writer.writeEndElement();
				writer.writeEndDocument();
				writer.flush();
				writer.close();
			}

		} catch (XMLStreamException e) {
			throw new LocalServiceException("XML exception when creating Ralnolin import file", e);
		} catch (IOException e) {
			throw new LocalServiceException("IOException exception when creating Ralnolin import file", e);
		} finally {
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(out);
			FileUtils.deleteQuietly(importFile);
		}
		return xmlFile;
	}
}
