/*
 * Talks to the server's batch upload actions over HTTP POST, using an HttpClient that the caller
 * supplies. sendFile first posts the batch type and file name to the init action and takes the
 * batchId from its JSON reply. It then posts the file and that batchId as multipart to the upload
 * action, and returns the batchId. getStatus later posts that batchId to the status action and
 * returns the status the server reports. A reply other than HTTP 200 throws LocalServiceException,
 * and each reply body must be a JSON object with a boolean "success".
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.upload.om.UploadConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public  class  RestSender implements  Sender
{
	private static Log log = LogFactory.getLog(RestSender.class);
	private ConnectionService connectionService;
	/**
	 * Action paths are appended straight to getBaseApiUrl(), so that base must end with "/".
	 */
	private static String uploadCommand = "members/upload/uploadBatch.action";
	private static String initCommand = "members/upload/initBatchUpload.action";
	private static String checkStatusCommand = "members/upload/getBatchStatus.action";
	
	public void setConnectionService(ConnectionService connectionService)
	{
		this.connectionService = connectionService;
	}
	
	/**
	 * Posts batchId as a form field to the status action and returns the JSON "status" string, or
	 * "error" when "success" is false; a non-200 reply throws instead.
	 */
	@Override
	public  String getStatus(HttpClient httpClient, String batchID, ConnectionConfiguration connectionConfiguration, UploadConfiguration uploadConfiguration) throws LocalServiceException
	{
		String reqUrl;
		HttpPost post=null;
		
		
		try
		{
			reqUrl = connectionConfiguration.getBaseApiUrl() + checkStatusCommand;
		
			//==================================================================================
			// This is a hack for local testing on a host which cannot do https
			if (reqUrl.startsWith("https://192.168"))
			{
				reqUrl=reqUrl.replace("https", "http");
				// After the scheme is lowered to http, every "/api" in the URL gains port 8080 and
				// the smock-web prefix.
				reqUrl=reqUrl.replace("/api", ":8080/smock-web/api");
			}
			
			reqUrl = connectionConfiguration.getBaseApiUrl() + checkStatusCommand;
	
			//==================================================================================
			// This is a hack for local testing on a host which cannot do https
			if (reqUrl.startsWith("https://192.168"))
			{
				reqUrl=reqUrl.replace("https", "http");
				reqUrl=reqUrl.replace("/api", ":8080/smock-web/api");
			}
			
			// HTTP POST instance for batch status check
			post = new HttpPost(reqUrl);

			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("batchId", batchID));

			// sets the request parameters
			post.setEntity(new  UrlEncodedFormEntity(nvps));
			post.setHeader("http.protocol.content-charset", "UTF_8");
			// executes the post request
			HttpResponse response = httpClient.execute(post);
			
	        // checks the http status code
			if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
				throw  new  LocalServiceException("Http post returned "+String.valueOf(response.getStatusLine().getStatusCode()));

			// processes the entity
			HttpEntity entity = response.getEntity();
			// The reply body is decoded as ISO-8859-1 whatever charset the server declares, then
			// cast to a single JSON object, so a JSON array reply fails the cast.
			String responseBody = EntityUtils.toString(entity, "ISO-8859-1");
				
			JSONObject json = (JSONObject) JSONSerializer.toJSON(responseBody);
			// Consuming the entity after reading it frees its content stream so the connection can
			// be reused.
			EntityUtils.consume(entity);
			boolean result = json.getBoolean("success");
			String status="error";
			// status starts as "error", so a false success needs no server field; only a true
			// success reads "status", which must then be present.
			if (!result)
				status="error";
			else
			{
				status = json.getString("status");
			}
			
			return status;
		}
		catch(IOException e)
		{
			throw  new  LocalServiceException("I/O exception while uploading file",e);
		}	
		catch(Exception e)
		{
			// Runtime failures such as a JSON parse error, a failed cast or a missing key are
			// wrapped here too.
			throw  new  LocalServiceException("Uncaught Exception while uploading file",e);
		}	
		finally
		{
			// for  any case releases the connection
			if (post!=null)
				post.releaseConnection();
		}
	}
	
	/**
	 * Needs two round trips: init returns a batchId, then the file is uploaded under it; the
	 * returned batchId is what getStatus later takes.
	 */
	@Override
	public String sendFile(HttpClient httpClient, File localFile, ConnectionConfiguration connectionConfiguration, UploadConfiguration uploadConfiguration) throws LocalServiceException
	{
		
		String reqUrl;
		HttpPost post=null;
		
		String batchId = null;
		try
		{
			reqUrl = connectionConfiguration.getBaseApiUrl() + uploadCommand;
		
			//==================================================================================
			// This is a hack for local testing on a host which cannot do https
			if (reqUrl.startsWith("https://192.168"))
			{
				reqUrl=reqUrl.replace("https", "http");
				reqUrl=reqUrl.replace("/api", ":8080/smock-web/api");
			}
			// The upload URL is kept before reqUrl is reused for the init action, which has to run
			// first.
			String uploadUrl = reqUrl;
			
			reqUrl = connectionConfiguration.getBaseApiUrl() + initCommand;
	
			//==================================================================================
			// This is a hack for local testing on a host which cannot do https
			if (reqUrl.startsWith("https://192.168"))
			{
				reqUrl=reqUrl.replace("https", "http");
				reqUrl=reqUrl.replace("/api", ":8080/smock-web/api");
			}
			
			// HTTP POST instance
			post = new HttpPost(reqUrl);
			post.setHeader("http.protocol.content-charset", "UTF_8");

			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// The init request names the batch type from the upload configuration and only the
			// file's base name, not its path.
			nvps.add(new BasicNameValuePair("batchTypeName", uploadConfiguration.getBatchType()));
			nvps.add(new BasicNameValuePair("fileName", localFile.getName()));

			// sets the request parameters, encoded in UTF-8 as the header above asks
			post.setEntity(new  UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			
	        // checks the http status code
			if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
				throw  new  LocalServiceException("Http post returned "+String.valueOf(response.getStatusLine().getStatusCode()));

			// processes the entity
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity, "ISO-8859-1");
				
			JSONObject json = (JSONObject) JSONSerializer.toJSON(responseBody);
			EntityUtils.consume(entity);
			boolean result = json.getBoolean("success");
			// A false success on init stops here, before any file bytes are sent.
			if (!result)
				throw  new LocalServiceException("Failed to upload file " + localFile.getName());
			// The server-issued batchId ties the multipart upload to this init call and is sent
			// again as a text part.
			batchId = json.getString("batchId");

			// HTTP POST instance
			post = new HttpPost(uploadUrl);
			post.setHeader("http.protocol.content-charset", "UTF_8");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			// Browser-compatible mode writes the parts with only the headers a browser form would
			// send.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The file goes as part "batchFile" with a generic binary content type and its own
			// file name.
			builder.addBinaryBody(
								"batchFile",
								localFile,
								ContentType.DEFAULT_BINARY,
								localFile.getName()
								);
			builder.addTextBody("batchId",batchId);

			// sets the request parameters
			HttpEntity postEntity = builder.build();
			// Buffering reads the whole multipart body into memory, giving a repeatable entity
			// with a known length, so memory use grows with the file size.
			BufferedHttpEntity bufferedEntity=new BufferedHttpEntity(postEntity);
			post.setEntity(bufferedEntity);
			response = httpClient.execute(post);
		
	        // checks the http status code
			if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
				throw  new  LocalServiceException("Http post returned "+String.valueOf(response.getStatusLine().getStatusCode()));

			// processes the entity
			entity = response.getEntity();
			responseBody = EntityUtils.toString(entity, "ISO-8859-1");
			json = (JSONObject) JSONSerializer.toJSON(responseBody);
			// The upload reply is checked the same way as the init reply; its success must be true
			// before the batchId is returned.
			result = json.getBoolean("success");
			EntityUtils.consume(entity);
			if (!result)
				throw  new LocalServiceException("Failed to upload file " + localFile.getName());
			return batchId;
		}
		catch(IOException e)
		{
			throw  new  LocalServiceException("I/O exception while uploading file",e);
		}	
		catch(Exception e)
		{
			throw  new  LocalServiceException("Uncaught Exception while uploading file",e);
		}	
		finally
		{
			// for  any case releases the connection
			if (post!=null)
				post.releaseConnection();
		}
	}
}
