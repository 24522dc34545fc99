/*
 * Talks to a remote API over HTTP to list pending file spool entries and to mark them committed.
 * Each request appends a fixed path to the configuration's base API URL, gets an HttpClient from
 * the injected ConnectionService, reads the whole response body as a string and releases the
 * connection in a finally block. getLocalSpoolFiles fetches the listing and turns its JSON into
 * LocalFileSpoolFile objects, dropping malformed entries. The ConnectionService must be set before
 * any request method is called.
 */
package com.ralnolin.local.file.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.file.model.LocalFileSpoolFile;
import com.ralnolin.local.print.model.Resource;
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

public class LocalFileService {

	private static Log logger = LogFactory.getLog(LocalFileService.class);

	private ConnectionService connectionService;
	public void setConnectionService(ConnectionService connectionService){
		this.connectionService=connectionService;
	}

	/**
	 * Throws LocalServiceException when connecting or reading fails; individual entries missing
	 * required fields are dropped instead of failing the whole list.
	 */
	public List<LocalFileSpoolFile> getLocalSpoolFiles(ConnectionConfiguration connectionConfiguration) throws LocalServiceException{
		String json = getLocalSpoolFilesAsJson(connectionConfiguration);
		return localFileSpoolFilesFromJson(json);
	}

	/**
	 * Posts the spool file id as an "id" form field. Connection and I/O failures are only logged
	 * and never thrown, so the caller gets no signal about whether the commit reached the server.
	 */
	public void commitLocalFileSpoolFile(LocalFileSpoolFile localFileSpoolFile, ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		try {
			String url=connectionConfiguration.getBaseApiUrl()+"members/localservices/file/commitLocalFileSpoolFile.action";
			post = new HttpPost(url);
			List <NameValuePair> nvps = new ArrayList <NameValuePair> ();
		    nvps.add(new BasicNameValuePair("id", localFileSpoolFile.getId()));
		    post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService.connect(connectionConfiguration);
			if(client==null)
				throw new LocalServiceException("Failed to connect for commit for file " + localFileSpoolFile.getId());
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			String strResponseBody = IOUtils.toString(entity.getContent());
            // Consuming the entity after the body is read lets the underlying connection be
            // reused.
            EntityUtils.consume(entity);
			logger.info("commit local print spool file, result: "+strResponseBody);
		} catch (IOException e) {
			logger.error("",e);
		} catch(LocalServiceException e){
			logger.error("",e);
		}finally{
			// post stays null only if the URL or request could not be built, so the connection is
			// released exactly when a request object exists.
			if(post!=null)
				post.releaseConnection();
		}
	}

	/**
	 * Sends a GET to the file listing endpoint and returns the raw response body; an IOException
	 * is wrapped in a LocalServiceException.
	 */
	public String getLocalSpoolFilesAsJson(ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		HttpGet get=null;
		String strResponseBody=null;
		try {
			String url=connectionConfiguration.getBaseApiUrl()+"members/localservices/file/listLocalFileSpoolFiles.action";
			get = new HttpGet(url);
			// As in the other two requests, a null client is reported as a login failure.
			HttpClient client = connectionService.connect(connectionConfiguration);
			if(client==null)
				throw new LocalServiceException("Failed to log in");
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
            EntityUtils.consume(entity);
		} catch (IOException e) {
			throw new LocalServiceException(e);
		}finally{
			if(get!=null)
				get.releaseConnection();
		}
		return strResponseBody;
	}
	
	/**
	 * Overload that POSTs the location as a "location" form field to a printer listing endpoint
	 * and returns the raw body, with the same error handling as the GET version.
	 */
	public String getLocalSpoolFilesAsJson(String location, ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		HttpPost post=null;
		String strResponseBody=null;
		try {
			String url=connectionConfiguration.getBaseApiUrl()+"members/localservices/printer/listLocalPrintSpoolFilesByLocation.action";
			post = new HttpPost(url);
			List <NameValuePair> nvps = new ArrayList <NameValuePair> ();
		    nvps.add(new BasicNameValuePair("location", location));
		    post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService.connect(connectionConfiguration);
			if(client==null)
				throw new LocalServiceException("Failed to login");
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			strResponseBody = IOUtils.toString(entity.getContent());
            EntityUtils.consume(entity);
		} catch (IOException e) {
			throw new LocalServiceException(e);
		}finally{
			if(post!=null)
				post.releaseConnection();
		}
		return strResponseBody;
	}

	/**
	 * Reads the "spoolFiles" value through JsonHelper, parses it as a JSON array and builds one
	 * LocalFileSpoolFile per entry that has a non-empty id, a non-empty status, a fileResource
	 * object and a non-empty resource id. Entries failing these checks, or throwing JSONException,
	 * are logged and skipped. For example, an array of three entries where one lacks a status
	 * yields a list of two. The returned list may be empty but is never null.
	 */
	@SuppressWarnings("unchecked")
	private List<LocalFileSpoolFile> localFileSpoolFilesFromJson(
			String json) {
		List<LocalFileSpoolFile> localFileSpoolFileList = new ArrayList<LocalFileSpoolFile>();
		String strSpoolFiles = JsonHelper.stringFromJson("spoolFiles", json);

		JSONArray jsonSpoolFiles = JSONArray.fromObject(strSpoolFiles);
		if(jsonSpoolFiles!=null){
			logger.debug("Number of files received: " + jsonSpoolFiles.size());
		}
		for(int i=0;i<jsonSpoolFiles.size();i++){
			JSONObject jsonSpoolFile = jsonSpoolFiles.getJSONObject(i);
			if(jsonSpoolFile!=null){
				//Spool File
				String resourceId = "";
				String id = "";
				try {

					LocalFileSpoolFile localFileSpoolFile = new LocalFileSpoolFile();
					id = jsonSpoolFile.getString("id");
					if (id == null || StringUtils.isEmpty(id)) {
						logger.error("Found spool file object with no id");
						continue;
					}
					logger.debug("Processing spool file with id: " + id);

					localFileSpoolFile.setId(jsonSpoolFile.getString("id"));

					String status = jsonSpoolFile.getString("status");
					if (status == null || StringUtils.isEmpty(status)) {
						logger.error("Found spool file with no status. Id=" + id);
						continue;
					}

					//Resource for spool file
					JSONObject jsonResource = jsonSpoolFile.getJSONObject("fileResource");

					if (jsonResource == null) {
						logger.error("Found spool file with no resource object. Id="+ id);
						continue;
					}

					Resource resource = new Resource();
					String mimeType = jsonResource.getString("mimeType");
					if (mimeType == null || StringUtils.isEmpty(mimeType)) {
						// mimeType is optional: a missing or empty value falls back to
						// application/pdf instead of dropping the entry.
						mimeType = "application/pdf"; //Set default
					}
					resource.setMimeType(mimeType);

					resourceId = jsonResource.getString("id");
					if (resourceId == null || StringUtils.isEmpty(resourceId)) {
						logger.error("Found spool file with no resource id. Id="+ id);
						continue;
					} 
					
					logger.debug("Processing spool file with resource id: "	+ resourceId);

					// name is stored as received, with no emptiness check.
					String name = jsonResource.getString("name");

					resource.setName(name);
					resource.setId(resourceId);

					// The object is added only after every required check has passed, so no partly
					// built spool file enters the list.
					localFileSpoolFile.setResource(resource);
					localFileSpoolFile.setStatus(status);

					localFileSpoolFileList.add(localFileSpoolFile);

				} catch(JSONException e) {
					logger.error("JSONException thrown when parsing list of spool files. Skipping current file. Spool file id:"+id+"Resource id:"+resourceId,e);
					continue;
				}
			} else {
				logger.debug("Null value json spool file object found.");
			}
		}
		return localFileSpoolFileList;
	}

}
