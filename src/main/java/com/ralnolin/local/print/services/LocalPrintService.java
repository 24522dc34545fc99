/*
 * Talks to a remote print API over HTTP for a local print agent: it registers, updates, deletes
 * and lists local printers, lists pending spool files, commits a spool file and asks whether a
 * printer is still in use. Each request appends a fixed path to the configured base API URL, gets
 * an HttpClient from the injected ConnectionService, sends form parameters (the plain spool-file
 * listing uses GET), reads the whole body as a string and releases the connection in finally. The
 * list methods pair a raw JSON fetch with a private parser that builds model objects.
 * setConnectionService must be called before any request. The printer methods and the commit
 * swallow errors and return null or a default, while the spool-file fetches throw
 * LocalServiceException.
 */
package com.ralnolin.local.print.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.print.model.LocalPrintSpoolFile;
import com.ralnolin.local.print.model.LocalPrinter;
import com.ralnolin.local.print.model.Resource;
import com.ralnolin.local.print.om.PrinterConfiguration;
import com.ralnolin.local.utils.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LocalPrintService {
	private static Log logger = LogFactory.getLog(LocalPrintService.class);
	/**
	 * Supplies the HttpClient for every request; it stays null until setConnectionService is
	 * called, and each request method dereferences it.
	 */
	private ConnectionService connectionService;
	
	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}
	
	/**
	 * Posts description, format, logical name, physical name and location to the add endpoint,
	 * then copies the id from the server's answer into printerConfiguration, so the caller reads
	 * the new id from the object it passed in. Returns the raw response body, which stays null
	 * when the request fails before the body is read.
	 */
	public String addLocalPrinter(PrinterConfiguration printerConfiguration, ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/add.action";
			post = new HttpPost(url);
			
		// The client is used without a null check here; a null client makes execute throw, which
		// lands in the last catch and yields null.
		HttpClient client = connectionService
		.connect(connectionConfiguration);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("description", 
        		printerConfiguration.getDescription()));
        nvps.add(new BasicNameValuePair("format", 
        		printerConfiguration.getFormat()));
        nvps.add(new BasicNameValuePair("logicalName", 
        		printerConfiguration.getLogicalName()));
        nvps.add(new BasicNameValuePair("physicalName", 
        		printerConfiguration.getPhysicalName()));
        nvps.add(new BasicNameValuePair("location", 
        		printerConfiguration.getLocation()));
        // With no charset given, UrlEncodedFormEntity encodes the form as ISO-8859-1.
        post.setEntity(new UrlEncodedFormEntity(nvps));
		response = client.execute(post);
		entity = response.getEntity();
		// IOUtils.toString without a charset decodes with the platform default; the body is read
		// fully before consume releases the entity's stream, which lets the connection be reused.
		strResponseBody = IOUtils.toString(entity.getContent());
		EntityUtils.consume(entity);
		logger.info("added new printer to acmeprint live server: " + strResponseBody);

		// The body must hold a nested "printer" object; if parsing it throws, the configuration
		// keeps its previous id and the last catch discards the body.
		LocalPrinter tmpPrinter = localPrinterFromJson(strResponseBody);
		printerConfiguration.setId(tmpPrinter.getId());
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// An answer without the printer's id is no success
			strResponseBody = null;
		} finally {
			// Releasing in finally frees the connection even when execute or parsing throws; post
			// is null only if building the URL failed.
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}

	/**
	 * Sends the full printer record, id included, to the update endpoint and returns the raw
	 * response body, or null on failure. Unlike add, the form is built before connecting, and a
	 * null client becomes a LocalServiceException that is printed and swallowed.
	 */
	public String updateLocalPrinter(PrinterConfiguration printerConfiguration, ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/update.action";
			post = new HttpPost(url);
			
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("id", 
                printerConfiguration.getId()));
        nvps.add(new BasicNameValuePair("description", 
                printerConfiguration.getDescription()));
        nvps.add(new BasicNameValuePair("physicalName", 
                printerConfiguration.getPhysicalName()));
        // A null format is sent as "PDF"; add sends whatever getFormat returns, null included.
        if (printerConfiguration.getFormat() == null) {
            nvps.add(new BasicNameValuePair("format", 
            "PDF"));
        } else {
            nvps.add(new BasicNameValuePair("format", 
                printerConfiguration.getFormat()));
        }
        nvps.add(new BasicNameValuePair("logicalName", 
                printerConfiguration.getLogicalName()));
        nvps.add(new BasicNameValuePair("location", 
                printerConfiguration.getLocation()));
        post.setEntity(new UrlEncodedFormEntity(nvps));
		HttpClient client = connectionService
		.connect(connectionConfiguration);
		if (client == null) {
		throw new LocalServiceException("Failed to log in");
		}
		response = client.execute(post);
		entity = response.getEntity();
		strResponseBody = IOUtils.toString(entity.getContent());
		EntityUtils.consume(entity);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}
	
	/**
	 * Sends only the printer id to the delete endpoint and returns the raw body; errors are
	 * printed and give null. As in add, the client is used without a null check.
	 */
	public String deleteLocalPrinter(PrinterConfiguration printerConfiguration, ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/delete.action";
			post = new HttpPost(url);
			
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("id", 
                printerConfiguration.getId()));
        post.setEntity(new UrlEncodedFormEntity(nvps));
		HttpClient client = connectionService
		.connect(connectionConfiguration);
		response = client.execute(post);
		entity = response.getEntity();
		strResponseBody = IOUtils.toString(entity.getContent());
		EntityUtils.consume(entity);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}

	/**
	 * Fetches the printer list as JSON and turns it into LocalPrinter objects through
	 * localPrintersFromJson.
	 */
	public List<LocalPrinter> getLocalPrinters(ConnectionConfiguration connectionConfiguration) {
		String strJsonLocalPrinters = getLocalPrintersAsJson(connectionConfiguration);
		return localPrintersFromJson(strJsonLocalPrinters);
	}
	
	/**
	 * Same as the other overload, but the server filters by the given location.
	 */
	public List<LocalPrinter> getLocalPrinters(String location, ConnectionConfiguration connectionConfiguration) {
		String strJsonLocalPrinters = getLocalPrintersAsJson(location, connectionConfiguration);
		return localPrintersFromJson(strJsonLocalPrinters);
	}

	/**
	 * A failed login is a LocalServiceException, so
	 * every failure returns null.
	 */
	public String getLocalPrintersAsJson(ConnectionConfiguration connectionConfiguration) {
		// The list endpoint takes no parameters, so this POST carries no body.
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/list.action";
			post = new HttpPost(url);
			
		HttpClient client = connectionService
		.connect(connectionConfiguration);
		if (client == null) {
		throw new LocalServiceException("Failed to log in");
		}
		response = client.execute(post);
		entity = response.getEntity();
		strResponseBody = IOUtils.toString(entity.getContent());
		EntityUtils.consume(entity);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}
	
	/**
	 * The location is the only form field; returns the body, or null after a login or I/O failure.
	 */
	public String getLocalPrintersAsJson(String location ,ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/listLocalPrintersByLocation.action";
			post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("location", 
	                location));
	        post.setEntity(new UrlEncodedFormEntity(nvps));
		HttpClient client = connectionService
		.connect(connectionConfiguration);
		if (client == null) {
		throw new LocalServiceException("Failed to log in");
		}
		response = client.execute(post);
		entity = response.getEntity();
		strResponseBody = IOUtils.toString(entity.getContent());
		EntityUtils.consume(entity);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}
	
	/**
	 * Unlike the printer lists, the spool-file fetches propagate failures: login and I/O problems
	 * reach the caller as LocalServiceException rather than a null body.
	 */
	public List<LocalPrintSpoolFile> getLocalSpoolFiles(ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		String json = getLocalSpoolFilesAsJson(connectionConfiguration);
		return localPrintSpoolFilesFromJson(json);
	}
	
	public List<LocalPrintSpoolFile> getLocalSpoolFiles(String location, ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		String json = getLocalSpoolFilesAsJson(location, connectionConfiguration);
		return localPrintSpoolFilesFromJson(json);
	}

	/**
	 * Tells the server that the spool file with this id has been handled. Nothing is returned: the
	 * body is only logged and login or I/O errors are logged and swallowed, so a caller cannot
	 * tell from here whether the commit took effect.
	 */
	public void commitLocalPrintSpoolFile(LocalPrintSpoolFile localPrintSpoolFile, ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/commitLocalPrintSpoolFile.action";
			post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("id", 
	                localPrintSpoolFile.getId()));
	        post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService
			.connect(connectionConfiguration);
			if (client == null) {
				throw new LocalServiceException("Failed to connect for commit for file " + localPrintSpoolFile.getId());
			}
			response = client.execute(post);
			entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
			EntityUtils.consume(entity);
			logger.info("commit local print spool file, result: " + strResponseBody);
		} catch (IOException e) {
			logger.error("", e);
		} catch (LocalServiceException e) {
			logger.error("", e);
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
	}

	public boolean isLocalPrinterUsed(PrinterConfiguration printerConfiguration, ConnectionConfiguration connectionConfiguration) {
		// Starts as true, so a failed login, an I/O error or an answer without "used" all report
		// the printer as in use; only a readable answer can yield false.
		boolean isUsed = true;
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/distribution/isLocalPrinterUsed.action";
			post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("localPrinterId", 
	                printerConfiguration.getId()));
	        post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService
			.connect(connectionConfiguration);
			if (client == null) {
				throw new LocalServiceException("Failed to log in");
			}
			response = client.execute(post);
			entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
			EntityUtils.consume(entity);
			logger.info("isLocalPrinterUsed, result: " + strResponseBody);
			String strIsUsed = JsonHelper.stringFromJson("used", strResponseBody);
			if (strIsUsed == null) {
				logger.error("Checking printer usage failed, unknown response: " + response);
			} else {
				// Exact, case-sensitive match: if JsonHelper returns "true" the result is true,
				// while "false", "TRUE" or any other text gives a non-zero compareTo and therefore
				// false.
				isUsed = strIsUsed.compareTo("true") == 0;
			}
		} catch (LocalServiceException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return isUsed;
	}

	/**
	 * The only request sent as GET, with no parameters. An IOException is wrapped in
	 * LocalServiceException and thrown, so the caller sees I/O and login failures through one
	 * exception type.
	 */
	public String getLocalSpoolFilesAsJson(ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		HttpGet get = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/listLocalPrintSpoolFiles.action";
			logger.debug("Trying to connect to " + connectionConfiguration.getBaseApiUrl());
			get = new HttpGet(url);
			HttpClient client = connectionService
					.connect(connectionConfiguration);
			if (client == null) {
				throw new LocalServiceException("Failed to log in");
			}
			logger.debug("Calling " + url);
			response = client.execute(get);
			logger.debug("Starting parsing of response");
			entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
			EntityUtils.consume(entity);
			logger.debug("Response parsed");

		} catch (IOException e) {
			throw new LocalServiceException(e);
		} finally {
			if (get != null) {
				get.releaseConnection();
			}
		}
		return strResponseBody;
	}

	/**
	 * Posts the location to the by-location spool endpoint; failures propagate as
	 * LocalServiceException, as in the variant above.
	 */
	public String getLocalSpoolFilesAsJson(String location, ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		String strResponseBody = null;
		try {
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/printer/listLocalPrintSpoolFilesByLocation.action";
			post = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("location", 
	                location));
	        post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService
			.connect(connectionConfiguration);
			if (client == null) {
			throw new LocalServiceException("Failed to login");
			}
			response = client.execute(post);
			entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
			EntityUtils.consume(entity);

		} catch (IOException e) {
			throw new LocalServiceException(e);
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}

	
	/**
	 * Reads the "printers" field as a string, parses it as a JSON array and maps each element to a
	 * LocalPrinter. json-lib's getString throws JSONException for a missing key and nothing here
	 * catches it, so one incomplete element aborts the whole conversion, unlike the per-entry
	 * handling for spool files.
	 */
	private List<LocalPrinter> localPrintersFromJson (String json) {
		List<LocalPrinter> lpList = new ArrayList<LocalPrinter>();
		String strLP = JsonHelper.stringFromJson("printers", json);
		JSONArray jsonLPs = JSONArray.fromObject(strLP);
		for (int j=0;j<jsonLPs.size();++j) {
			JSONObject jObj = jsonLPs.getJSONObject(j);
			LocalPrinter lp = new LocalPrinter();
			lp.setDescription(jObj.getString("description"));
			lp.setFormat(jObj.getString("format"));
			lp.setId(jObj.getString("id"));
			lp.setLogicalName(jObj.getString("logicalName"));
			lp.setLocation(jObj.getString("location"));
			lpList.add(lp);
		}
		return lpList;
	}
	
	/**
	 * Pulls the nested "printer" object out as a string, then reads each field from that string
	 * with a second lookup; addLocalPrinter uses only the resulting id.
	 */
	private LocalPrinter localPrinterFromJson (String json) {
		String strLP = JsonHelper.stringFromJson("printer", json);
		LocalPrinter lp = new LocalPrinter();
		lp.setId(JsonHelper.stringFromJson("id", strLP));
		lp.setDescription(JsonHelper.stringFromJson("description", strLP));
		lp.setLogicalName(JsonHelper.stringFromJson("logicalName", strLP));
		lp.setLocation(JsonHelper.stringFromJson("location", strLP));
		return lp;
	}
	

	/**
	 * Turns the "spoolFiles" array into spool files, keeping an entry only if it has a non-empty
	 * id and status, a localPrinter with non-empty logicalName, format and location, and a
	 * printFileResource with a non-empty id. Each failed check logs the reason with the spool id
	 * and skips just that entry. Example: an entry whose localPrinter has "format":"" is logged as
	 * having no format and left out, while the rest of the array is still returned.
	 */
	private List<LocalPrintSpoolFile> localPrintSpoolFilesFromJson (String json) {
		List<LocalPrintSpoolFile> lpSpoolFileList = new ArrayList<LocalPrintSpoolFile>();
		String strSpoolFiles = JsonHelper.stringFromJson("spoolFiles", json);
		JSONArray jsonSpoolFiles = JSONArray.fromObject(strSpoolFiles);
		if (jsonSpoolFiles != null) {
			logger.debug("Number of files received: " + jsonSpoolFiles.size());
		}
		for (int i=0;i<jsonSpoolFiles.size();++i) {
			JSONObject jObjSpoolFile = jsonSpoolFiles.getJSONObject(i);
			if (jObjSpoolFile != null) {
				// Declared outside the try so the JSONException log can report whichever ids were
				// read before the failure; resourceId stays empty when parsing fails before the
				// resource is reached.
				String resourceId = "";
				String id = "";
				try {
					LocalPrintSpoolFile lpSpoolFile = new LocalPrintSpoolFile();
					id = jObjSpoolFile.getString("id");
					// StringUtils.isEmpty is true for both null and "", so either counts as
					// missing.
					if (StringUtils.isEmpty(id)) {
						logger.error("Found spool file object with no id"); 
					} else {
						logger.debug("Processing spool file with id: " + id);
						lpSpoolFile.setId(jObjSpoolFile.getString("id"));
						String status = jObjSpoolFile.getString("status");
						if (StringUtils.isEmpty(status)) {
							logger.error("Found spool file with no status. Id=" + id); 
						} else {
							JSONObject jObjLocalPrinter = jObjSpoolFile.getJSONObject("localPrinter");
							if (jObjLocalPrinter == null) {
								logger.error("Found spool file with no local printer object. Id=" + id);
							} else {
								LocalPrinter lp = new LocalPrinter();
								String logicalName = jObjLocalPrinter.getString("logicalName");
								if (StringUtils.isEmpty(logicalName)) {
									logger.error("Found spool file with no local printer logical name. Id=" + id);
								} else {
									lp.setLogicalName(logicalName);
									String format = jObjLocalPrinter.getString("format");
									if (StringUtils.isEmpty(format)) {
										logger.error("Found spool file with no local printer format. Id=" + id);
									} else {
										lp.setFormat(format);
										String location = jObjLocalPrinter.getString("location");
										if (StringUtils.isEmpty(location)) {
											logger.error("Found spool file with no local printer location. Id=" + id);
										} else {
											lp.setLocation(location);
											// The printer is attached before the resource checks,
											// but the spool file is only added to the list at the
											// end, so a partly filled object is dropped.
											lpSpoolFile.setLocalPrinter(lp);
											JSONObject jObjResource = jObjSpoolFile.getJSONObject("printFileResource");
											if (jObjResource == null) {
												logger.error("Found spool file with no resource object. Id=" + id);
											} else {
												Resource resource = new Resource();
												// The MIME type is fixed to PDF for every entry and
												// is not read from the response.
												String mimeType = "application/pdf";
												resource.setMimeType(mimeType);
												resourceId = jObjResource.getString("id");
												if (StringUtils.isEmpty(resourceId)) {
													logger.error("Found spool file with no resource id. Id=" + id);
												} else {
													logger.debug("Processing spool file with resource id: " + resourceId);
													// The resource name is copied without an emptiness
													// check.
													String name = jObjResource.getString("name");
													resource.setName(name);
													resource.setId(resourceId);
													lpSpoolFile.setResource(resource);
													lpSpoolFile.setStatus(status);
													lpSpoolFileList.add(lpSpoolFile);
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// json-lib's getString and getJSONObject throw JSONException when a key is
					// missing, so an absent field ends up here rather than in the isEmpty checks;
					// only the current entry is skipped.
					logger.error("JSONException thrown when parsing list of spool files. Skipping current file. Spool file id:" + id + "Resource id:" + resourceId, e);
				}
			} else {
				logger.debug("Null value json spool file object found.");
			}
		}
		return lpSpoolFileList;
	}
}
