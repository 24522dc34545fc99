/*
 * Turns a tab-separated ISO-8859-1 text file into a temp .txt upload file, grouping rows into
 * documents that each start with a HEAD row. For every HEAD row, fields 4, 5 and 60 and a reminder
 * flag are sent to an HTTP lookup. When the next HEAD row or the end of input arrives, addDocument
 * writes the collected rows unchanged, followed by an EXTRA row of looked-up values. If the lookup
 * reports enclosures and retry is false, uploadEnclosures places an import file for them in
 * attachmentUploadFolder. The source file is listed for deletion only after the whole file has
 * been written.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.controller.LocalServiceRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class SbcVismaPreProcess implements PreProcess {
	
	
	private static Log log = LogFactory.getLog(SbcVismaPreProcess.class);
	
	/**
	 * The query is added to this endpoint as an "input" parameter that holds a URL-encoded JSON
	 * object.
	 */
	private String baseUrl = "http://dataservice.example/api/InvoiceData/"; 
	 /**
	  * Must be set before processing any file whose lookup reports enclosures; otherwise the copy
	  * goes to a path that starts with "null".
	  */
	 private String attachmentUploadFolder;
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public void setAttachmentUploadFolder(String attachmentUploadFolder) {
		this.attachmentUploadFolder = attachmentUploadFolder;
	}


	/**
	 * Runs preProcess twice, with retry false, on the file named by the first argument; a failure
	 * is only logged.
	 */
	public static void main(String[] args) {
		
		SbcVismaPreProcess sbcVismaPreProcess = new SbcVismaPreProcess(); 
		
		File file = new File(args[0]);
		
		try {
			sbcVismaPreProcess.preProcess(file, false);
			sbcVismaPreProcess.preProcess(file, false);
		} catch (LocalServiceException e) {
		   log.error(e);
		}
		
	}

	@Override
	public PreprocessResult preProcess(File file, boolean retry) throws LocalServiceException { 
		
		log.info("SbcVisma filter invoked. Retry flag is set to "+retry);
		PreprocessResult result = new DefaultPreprocessResult();
	
		List<String> filesToDelete = new ArrayList<String>();
		result.setFilesToDelete(filesToDelete);
		
		InputStream bufferedInputStream = null;
		InputStream inputStream = null;
		
		OutputStream fileOutputStream = null;
		OutputStream bufferedOutputStream = null;
		String separator = "\t";
		try {
			
			String fileName = "Ralnolin_"+file.getName().replace(".", "_")+"__";
			// Dots become underscores, so "inv.txt" gives the prefix "Ralnolin_inv_txt__", to
			// which a unique part and ".txt" are added.
			File outFile = File.createTempFile(fileName, ".txt" );
			fileOutputStream = new FileOutputStream(outFile);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			log.debug("Temp file created: "+outFile.getAbsolutePath());
			inputStream = new FileInputStream(file);
			
			bufferedInputStream = new BufferedInputStream(inputStream);
			// The input is read as ISO-8859-1, the same charset addDocument writes with, so every
			// byte round-trips unchanged; only the line endings become "\n".
			InputStreamReader reader = new InputStreamReader(bufferedInputStream, Charset.forName("ISO-8859-1"));
			
			BufferedReader buffered = new BufferedReader(reader);
			String line = null;
		
			List<String> documentRows = new ArrayList<>();
			// This per-document state is reset after each flush. webServiceProperties is assigned
			// only on a HEAD row, so the first non-blank row must be a HEAD row for the flush to
			// have a map.
			String hasEnclosures = "False";
			List<String> enclosurePaths = new ArrayList<String>();
			Map<String,String> webServiceProperties = null;
			String invoiceNoFull = null;
			while ((line = buffered.readLine()) != null)	{
				log.debug("Line: "+line);
				// Blank lines are dropped and not copied to the output.
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				if (line.startsWith("HEAD")) {
					// A new HEAD row starts the next document; flush the collected one first
					if (documentRows!= null && documentRows.size()>0) {
						addDocument(bufferedOutputStream, webServiceProperties, documentRows);
						if (hasEnclosures.toUpperCase().equals("TRUE")) {
							if (!retry) {
								// On retry the attachments are skipped, so a retried file produces
								// only the upload file.
								uploadEnclosures(enclosurePaths, invoiceNoFull);
							} else {
								log.info("Retry flag set to true. Skipping copying of attachments");
							}
						}
							documentRows.clear();
							hasEnclosures = "False";
							enclosurePaths.clear(); 
							webServiceProperties.clear();
							invoiceNoFull = null;
					}
					
					// String.split drops trailing empty fields, so empty columns at the end count
					// toward neither index 60 nor the length check. A row with fewer than 61
					// fields throws ArrayIndexOutOfBoundsException, which the catch below wraps.
					String[] headFields = line.split(separator);
					
					String customerNo = headFields[5];
						
					invoiceNoFull= headFields[4];
					String supplierBankAccount = headFields[60];
					String invoiceType  = headFields[18];
					boolean isReminder = false;
					
					// A reminder means 70 or more fields; a row with exactly 69 fields is not a
					// reminder.
					if (headFields.length > 69) {
						log.info("More than 69 columns found. Settting reminder to true");
						isReminder = true;
					} else {
						log.info("Less than 69 columns. Setting reminder to false");
					}
					
					
					
					
					log.debug("Calling webservice");
					
					// A failed lookup is not caught inside this loop, so it ends the processing of
					// the whole file.
					webServiceProperties = getWebServiceProperties(customerNo, invoiceNoFull, supplierBankAccount, isReminder);
					hasEnclosures = webServiceProperties.get("HasEnclosures");
					
					// An empty map, for example from an invoice number that contains a space,
					// leaves HasEnclosures unset, so it defaults to "FALSE".
					if (StringUtils.isEmpty(hasEnclosures)) {
						hasEnclosures = "FALSE";
					}
					
					log.debug("Has enclosures = "+String.valueOf(hasEnclosures));
					
					String enclosureList = webServiceProperties.get("Enclosures");
					
					
					// Enclosure paths arrive joined by ";" and are collected only when
					// HasEnclosures is "true", in any letter case.
					if (StringUtils.isNotEmpty(enclosureList) && hasEnclosures.toUpperCase().equals("TRUE")) {
						String[] paths = enclosureList.split(";");
						for (String path: paths) {
							enclosurePaths.add(path);
						}
					}
				
				}
				
				// The HEAD row itself is kept as the first row of its document.
				documentRows.add(line);
			}
			
			// The last document must be flushed here, because no further HEAD row will trigger it.
			if (documentRows!= null && documentRows.size()>0) {
				addDocument(bufferedOutputStream, webServiceProperties, documentRows);
				if (hasEnclosures.toUpperCase().equals("TRUE") && !retry) {
					if (!retry) {
						uploadEnclosures(enclosurePaths, invoiceNoFull);
						// After uploading the last document's attachments, the thread waits 20
						// seconds before the method returns.
						Thread.sleep(20000L);
					} else {
						log.info("Retry flag set to true. Skipping copying of attachments");
					}
				}
					documentRows.clear();
					hasEnclosures = "False";
					enclosurePaths.clear(); 
					webServiceProperties.clear();
					invoiceNoFull = null;
			}
			// Reached only if every document was written; an exception skips this line, so the
			// source file is not listed for deletion.
			filesToDelete.add(file.getAbsolutePath());
			log.debug("Setting file to "+outFile.getAbsolutePath());
			result.setUploadFile(outFile);
		} 
		catch (Exception e) {
			// Any exception, including lookup failures and missing columns, surfaces as a
			// LocalServiceException with the cause attached.
			log.error("Exception thrown while Precprocessing: "+e.getMessage());
			throw new LocalServiceException("Exception thrown while preprocessing "+file.getName(), e);
		} finally	{
		
			IOUtils.closeQuietly(bufferedInputStream);
			IOUtils.closeQuietly(inputStream);
			
			IOUtils.closeQuietly(bufferedOutputStream);
			IOUtils.closeQuietly(fileOutputStream);
		}
		return result;
	}

	
	/**
	 * Builds one ScannedDocument per path from the file name, absolute path, invoice number and
	 * today's date as yyyy-MM-dd. It gets one import file for them from AttachmentUtil, copies it
	 * into attachmentUploadFolder under the same name, then deletes the local file. An IOException
	 * ends the preprocess with a LocalServiceException.
	 */
	private void uploadEnclosures (List<String> enclosurePaths, String invoiceNumber) throws LocalServiceException {
		List<AttachmentUtil.ScannedDocument> scannedDocuments = new ArrayList<AttachmentUtil.ScannedDocument>();
		for (String path : enclosurePaths) {
			File file = new File(path);
			AttachmentUtil.ScannedDocument scannedDocument = new AttachmentUtil.ScannedDocument(file.getName(), file.getAbsolutePath(), invoiceNumber,"Attachment", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "default", "anonomous", "normal", "defaul", "1");
			scannedDocuments.add(scannedDocument);
		}
		try {
			File archiveImportfile = AttachmentUtil.createRalnolinImportFile(scannedDocuments);
			File uploadFile = new File(attachmentUploadFolder+File.separator+archiveImportfile.getName());
			FileUtils.copyFile(archiveImportfile, uploadFile);
			log.debug("Copied attachment "+archiveImportfile.getAbsolutePath()+ " to "+ uploadFile.getAbsolutePath());
			archiveImportfile.delete();
		} catch (IOException e) {
			log.error("Failed to copy Attachment to upload folder. InvoiceNumber "+invoiceNumber);
			throw new LocalServiceException("Failed to copy Attachment to upload folder. InvoiceNumber "+invoiceNumber);
		}
	}
	
	/**
	 * Writes each row followed by "\n". When the map is non-empty, it then writes one row of
	 * "EXTRA" followed by a tab and each value except Enclosures, in the map's insertion order.
	 * For the keys OutputDestination "EFH", MediusInvoiceType "401", HasEnclosures "True",
	 * Enclosures and NumberOfAttachments "2", the row is EXTRA\tEFH\t401\tTrue\t2. Keys are not
	 * written, so a value's column shifts when an earlier key is absent.
	 */
	private void addDocument(OutputStream stream,
		Map<String, String> webServiceProperties, List<String> documentRows) throws IOException {
		for(String line : documentRows) {
			stream.write(line.getBytes("ISO-8859-1"));
			stream.write("\n".getBytes("ISO-8859-1"));
		}
		
		if (webServiceProperties.size()>0) {
			stream.write("EXTRA".getBytes("ISO-8859-1"));
			for (Map.Entry<String, String> entry : webServiceProperties.entrySet()) {
				if (!entry.getKey().equals("Enclosures")) {
					stream.write(("\t"+entry.getValue()).getBytes("ISO-8859-1"));
				}
				
			}
			stream.write("\n".getBytes("ISO-8859-1"));
		}
	}
	
	/**
	 * Returns a fixed map shaped like a lookup result, with HasEnclosures "True" and two paths
	 * joined by ";".
	 */
	private Map<String, String> getWebServicePropertiesTest(String customerNo, String invoiceNoFull, String supplierBankAccount, boolean isReminder) 
	{
		Map<String, String> wsProperties = new LinkedHashMap<String, String>(); 
		wsProperties.put("OutputDestination", "EFH");
		wsProperties.put("MediusInvoiceType", "401");
		wsProperties.put("HasEnclosures", "True");
		wsProperties.put("NumberOfEnclosures", "2");
		
		wsProperties.put("Enclosures", "C:\\Users\\ExampleUser\\OneDrive\\Samples\\Attachments\\Sample_autogiro_2014.pdf;C:\\Users\\ExampleUser\\OneDrive\\Samples\\Attachments\\Nova v\u00e4gguttag.pdf");
		return wsProperties;
	}
	/**
	 * Returns an empty map without sending a request when the invoice number is empty or holds a
	 * space or tab. Otherwise, a transport, status or JSON failure becomes a
	 * LocalServiceRuntimeException.
	 */
	private Map<String, String> getWebServiceProperties(String customerNo, String invoiceNoFull, String supplierBankAccount,  boolean isReminder)	{
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		Map<String, String> wsProperties = new LinkedHashMap<String, String>();
		
		log.error("customerNo: "+customerNo);
		log.error("InvoiceNoFull: "+invoiceNoFull);
		log.error("SupplierBankAccount: "+supplierBankAccount);
		log.error("isReminder"+((isReminder)?"True":"False"));
		
		if (StringUtils.isEmpty(invoiceNoFull) || invoiceNoFull.contains(" ") || invoiceNoFull.contains("\t")) {
			IOUtils.closeQuietly(httpClient);
			return wsProperties;
		}
		// URL-encoded JSON object passed as the "input" query parameter
		String q = "%22CustomerNo%22:%22"+customerNo+"%22";
		q+=",%22InvoiceNoFull%22:%22"+invoiceNoFull+"%22";
		q+=",%22SupplierBankAccount%22:%22"+supplierBankAccount+"%22";		
		q+=",%22IsReminder%22:"+((isReminder)?"true":"false");
		
		// Only spaces are encoded, as %20; every other character in the three fields goes into the
		// URL as it is.
		q = q.replace(" ", "%20");
		
		try {
			
			// For example, customer 42, invoice 1001, account 5555 and no reminder give
			// input=%7B%22CustomerNo%22:%2242%22,%22InvoiceNoFull%22:%221001%22,%22SupplierBankAccount%22:%225555%22,%22IsReminder%22:false%7D.
			String url = this.baseUrl+"?input=%7B"+q+"%7D";
			log.error("url: "+url);
			HttpGet httpget = new HttpGet(url);
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				@Override
				public String handleResponse( final HttpResponse response) throws ClientProtocolException, IOException {
					int status = response.getStatusLine().getStatusCode();
					if (status >= 200 && status < 300) {
						HttpEntity entity = response.getEntity();
						String responseString =   entity != null ? EntityUtils.toString(entity) : null;
						EntityUtils.consume(entity);
						return responseString;
					} else {
						throw new ClientProtocolException("Unexpected response status: " + status);
					}
				}
			};
			String responseBody = httpClient.execute(httpget, responseHandler);
			log.debug("Webservice response: "+responseBody);
			if (StringUtils.isNotEmpty(responseBody)) {
				// getString raises JSONException for a missing key, so OutputDestination,
				// MediusInvoiceType and HasEnclosures must all be present. The map's insertion
				// order here sets the column order of the EXTRA row.
				JSONObject json = JSONObject.fromObject(responseBody);
				String outputDestination = json.getString("OutputDestination");
				if (StringUtils.isNotEmpty(outputDestination) && ! outputDestination.equals("null") )
				{
					wsProperties.put("OutputDestination", outputDestination);
					log.error("outputDestination: "+outputDestination);
				}
				
				String mediusInvoiceType = json.getString("MediusInvoiceType");
				if (StringUtils.isNotEmpty(mediusInvoiceType))
				{
					wsProperties.put("MediusInvoiceType", mediusInvoiceType);
				}
				
				String hasEnclosures = json.getString("HasEnclosures");
				if (StringUtils.isNotEmpty(hasEnclosures))
				{
					wsProperties.put("HasEnclosures", hasEnclosures);
				}
				
				if (StringUtils.isNotEmpty(hasEnclosures) && hasEnclosures.toUpperCase().equals("TRUE")) {
					log.debug("Enclosures true");
					int numberOfEnclosures = 0;
					// Enclosures is read only when HasEnclosures is "true", in any letter case,
					// and a missing key then raises JSONException. An empty array adds neither
					// Enclosures nor NumberOfAttachments.
					JSONArray enclosures = json.getJSONArray("Enclosures");
					
					if (enclosures!=null && !enclosures.isEmpty()) {
						// The paths are joined with ";" so that preProcess can split them again;
						// for example, ["a.pdf","b.pdf"] gives "a.pdf;b.pdf" and
						// NumberOfAttachments "2".
						String enclosureList = "";
						for (int i = 0; i < enclosures.size(); i++)  {
							String enclosure = enclosures.getString(i);
							if (StringUtils.isNotEmpty(enclosureList)) {
								enclosureList+=";";
							}
							log.debug("Adding enclosure "+enclosure);
							enclosureList+=enclosure;
							numberOfEnclosures++;
						}
						wsProperties.put("Enclosures", enclosureList);
						log.debug("EnclosureList: "+enclosureList);
						wsProperties.put("NumberOfAttachments", String.valueOf(numberOfEnclosures));
					}
					
				}
				
			} 
			httpget.releaseConnection();
			httpClient.close();
			return wsProperties;
		}
		catch (IOException | JSONException e) {
			try {
				httpClient.close();
			} catch (IOException e1) {
				try {
					httpClient = HttpClients.createDefault();
					httpClient.close();
				} catch (IOException e2) {
				}
				throw new LocalServiceRuntimeException("IO Exception in WebService communication",e );
			} catch (Throwable e1) {
				try {
					httpClient = HttpClients.createDefault();
					httpClient.close();
				} catch (IOException e2) {
				}
				throw new LocalServiceRuntimeException("IO Exception in WebService communication",e );
			}
			try {
				httpClient = HttpClients.createDefault();
				httpClient.close();
			} catch (IOException e1) {
			}
			throw new LocalServiceRuntimeException("IO Exception in WebService communication",e );
		}
	}
	
}
