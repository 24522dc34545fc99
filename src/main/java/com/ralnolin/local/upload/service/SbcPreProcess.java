/*
 * Streams an XML file through a SAX parse and rebuilds it into a new dom4j tree that keeps only
 * the batch and section elements' names and attributes, plus a copy of each
 * /batch/section/document element. preProcess resets the shared doc field and registers
 * BatchElementHandler for that path. After the parse it pretty-prints doc to a temp file, returns
 * that file as the upload file and lists the source file for deletion. In each copied document,
 * text elements starting with "Kontrakt:" trigger an HTTP GET against baseUrl, and the returned
 * values are appended as extra text elements beside them. A failed lookup is only logged, so the
 * document is still written.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.controller.LocalServiceRuntimeException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class SbcPreProcess implements PreProcess {
	
	
	private static Log log = LogFactory.getLog(SbcPreProcess.class);
	/**
	 * Output tree for the current parse; preProcess resets it and the inner handler fills it, so
	 * one instance must not run two preProcess calls at the same time.
	 */
	protected Document doc;
	
	/**
	 * The contract id is appended to this prefix, and for INV03 documents an amount query is
	 * appended as well.
	 */
	private String baseUrl = "http://dataservice.example/api/avidata/";
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}


	/**
	 * Runs preProcess twice, with retry false, on the file named by the first argument; a
	 * LocalServiceException is only logged.
	 */
	public static void main(String[] args) {
		
		SbcPreProcess sbcPreProcess = new SbcPreProcess(); 
		
		File file = new File(args[0]);
		
		try {
			sbcPreProcess.preProcess(file, false);
			sbcPreProcess.preProcess(file, false);
		} catch (LocalServiceException e) {
		   log.error(e);
		}
		
	}

	@Override
	public PreprocessResult preProcess(File file, boolean retry) throws LocalServiceException { 
		PreprocessResult result = new DefaultPreprocessResult();
		DocumentFactory documentFactory = new DocumentFactory();
		List<String> filesToDelete = new ArrayList<String>();
		result.setFilesToDelete(filesToDelete);
		
		InputStream buffered = null;
		InputStream inputStream = null;
		OutputStream out = null;
		File outFile = null;
		// Cleared here so that a failure before createDocument leaves no tree from an earlier
		// call.
		doc = null;
		try {
			doc = documentFactory.createDocument();
			// Dots become underscores, so "in.xml" gives the prefix "Ralnolin_in_xml__";
			// createTempFile then adds a unique part and ".xml".
			String fileName = "Ralnolin_"+file.getName().replace(".", "_")+"__";
			outFile = File.createTempFile(fileName, ".xml" );
			SAXReader reader = new SAXReader( documentFactory );
			// External general and parameter entities and external DTD loading are switched off,
			// so the parser does not fetch external entities or DTDs.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			out = new FileOutputStream( outFile );
			OutputFormat outformat = OutputFormat.createPrettyPrint();
			outformat.setEncoding( reader.getEncoding() );
			XMLWriter writer = new XMLWriter( out, outformat );
			// The handler fires at the end of each matching document element and copies it into
			// doc; the tree that reader.read returns is not used.
			reader.addHandler( "/batch/section/document", new BatchElementHandler(writer));	
			
			inputStream = new FileInputStream(file);
			buffered = new BufferedInputStream(inputStream);
			reader.read( buffered );
			// Written only after the whole input has been parsed, because the handler keeps adding
			// to doc until then.
			writer.write( doc );
			writer.flush();
			writer.close();
			// The source is marked for deletion only after the output has been written. An
			// exception skips this line, and the finally block then deletes the temp file.
			filesToDelete.add(file.getAbsolutePath());
			result.setUploadFile(outFile);
			
		} catch (DocumentException e) {
			throw new LocalServiceException("Parse exception when parsing Sbc XML file", e);
		} catch (SAXException e) {
			throw new LocalServiceException("Parse exception when parsing Sbc XML file", e);
		} catch (IOException e) {
			throw new LocalServiceException("io exception when parsing Sbc XML file", e);
		} finally	{
			IOUtils.closeQuietly(buffered);
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(out);
			// Without an upload file the temp file is of no use
			if (result.getUploadFile() == null) {
				FileUtils.deleteQuietly(outFile);
			}
		}
		return result;
	}

	/**
	 * The batch copy is created once, from the first match. lastsection and lastSectionPath track
	 * the section copy that new documents are added to.
	 */
	private class BatchElementHandler implements ElementHandler {
		
		XMLWriter writer;
		DefaultElement batch = null;
		DefaultElement lastsection = null;
		String lastSectionPath = null;
		
	
		public BatchElementHandler(XMLWriter writer) {
			this.writer = writer;
		}
		
		public void onStart(ElementPath path) {
			
		}

		public void onEnd(ElementPath path) {
			Element matchingElement = path.getCurrent();
			
			// The first match's grandparent is the original batch element. Only its name and
			// attributes are copied, so its other children are left out.
			if (batch==null) {
				Element origBatch = matchingElement.getParent().getParent();
				batch = new DefaultElement(origBatch.getName());
				batch.appendAttributes(origBatch);
				doc.add(batch);
			}
			
			Element matchingSection = matchingElement.getParent();
			// A new section copy starts whenever the parent's unique path changes. For example,
			// documents under /batch/section[1] and then /batch/section[2] yield two section
			// copies, while two documents in section[1] share one.
			if (lastSectionPath==null || !matchingSection.getUniquePath().equals(lastSectionPath)) {
				lastSectionPath = matchingSection.getUniquePath();
				lastsection = new DefaultElement(matchingSection.getName());
				lastsection.appendAttributes(matchingSection);
				batch.add(lastsection);
			}
						
			// The element is cloned so that the appended text elements change only the copy that
			// goes into doc.
			Element newDocument = (Element)matchingElement.clone();
			
			List<Element> textElements = newDocument.selectNodes("invoice/invoiceDetails/text");
		
			String documentType = newDocument.valueOf("invoice/@type");
			String amount = newDocument.valueOf("invoice/invoiceDetails/invoiceTotal/totalAmount");
			// Drop spaces and trailing decimal zeros, then remove the decimal point
			amount = amount.replace(" ", "");
			// For example, "1 234.50" becomes "1234.50", then "1234.5", then "12345". "100.00"
			// matches the first alternative, whose group is unset, so it becomes "100".
			amount = amount.replaceFirst("\\.0*$|(\\.\\d*?)0+$", "$1");
			amount = amount.replace(".", "");
			
			
			for (Element textElement: textElements) {
				String text = textElement.getText();
				// The text after the first colon is passed on as it is. "Kontrakt: 123" therefore
				// gives " 123", and that space makes the lookup return an empty map without
				// sending a request.
				if (text.startsWith("Kontrakt:")) {
					
						Map<String,String> wsProperties = null;
						
						String contract = text.substring(text.indexOf(":")+1);
						try {
							wsProperties = getWebServiceProperties(contract, documentType, amount);
							
							// Each value becomes a new text element at the end of this text
							// element's parent. The values come from a HashMap, so their order is
							// not fixed.
							if (wsProperties!=null) {
								for (Map.Entry<String, String> entry : wsProperties.entrySet()) {
									Element wsElement = new DefaultElement("text");
									wsElement.setText(entry.getValue());
									textElement.getParent().add(wsElement);
								}
							}
						} catch (LocalServiceRuntimeException e) {
							log.error("No data service values for contract "+contract+"; the document goes without them", e);
						}
				}
			}
			
			
			// The clone is added last, so the section copy receives it after enrichment.
			lastsection.add(newDocument);
		}

		/**
		 * Returns an empty map without sending a request when the contract is empty or holds a
		 * space or tab. Otherwise, a transport, status or JSON failure becomes a
		 * LocalServiceRuntimeException.
		 */
		private Map<String, String> getWebServiceProperties(String contract, String documentType, String amount) {
			CloseableHttpClient httpClient = HttpClients.createDefault();
			Map<String, String> wsProperties = new HashMap<String, String>();
			
			log.debug("Contract: "+contract);
			log.debug("DocumentType: "+documentType);
			log.debug("Amount: "+amount);
			
			if (StringUtils.isEmpty(contract) || contract.contains(" ") || contract.contains("\t")) {
				IOUtils.closeQuietly(httpClient);
				return wsProperties;
			}
			String url = null;
			
			// Only INV03 documents with a non-empty amount send it; for example, contract "C1"
			// with amount "12345" gives baseUrl + "C1?amount=12345".
			if (StringUtils.isNotEmpty(documentType) && documentType.equals("INV03") && StringUtils.isNotEmpty(amount)) {
				url = baseUrl+contract+"?amount="+amount;
			} else {
				url = baseUrl+contract;
			}
			
			log.debug("URL: "+url);
			try {
				HttpGet httpget = new HttpGet(url);
				ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
					@Override
					public String handleResponse( final HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status >= 200 && status < 300) {
							HttpEntity entity = response.getEntity();
							return entity != null ? EntityUtils.toString(entity) : null;
						} else {
							throw new ClientProtocolException("Unexpected response status: " + status);
						}
					}
				};
				String responseBody = httpClient.execute(httpget, responseHandler);
				if (StringUtils.isNotEmpty(responseBody)) {
					// getString raises JSONException when a key is missing, so all four keys must
					// be present. A JSON null reads as the string "null", and only Password
					// filters that out. Each value gets a label, so Office "X" becomes "Office:X".
					JSONObject json = JSONObject.fromObject(responseBody);
					String pwd = json.getString("Password");
					if (StringUtils.isNotEmpty(pwd) && ! pwd.equals("null") )
					{
						wsProperties.put("Password", "Password:"+pwd);
					}
					
					String agPrint = json.getString("AGPrint");
					if (StringUtils.isNotEmpty(agPrint))
					{
						wsProperties.put("AGPrint", "PrintAutoGiro:"+agPrint);
					}
					
					String internalFund = json.getString("InternalFund");
					if (StringUtils.isNotEmpty(internalFund))
					{
						wsProperties.put("InternalFund", "InternalFund:"+internalFund);
					}
					
					String office = json.getString("Office");
					if (StringUtils.isNotEmpty(office))
					{
						wsProperties.put("Office", "Office:"+office);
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
	
	
}
