/*
 * Fetches the server's document type list over HTTP and reduces it to the distinct batch type
 * names. getBatchTypeNames posts to the document type list endpoint under the connection's base
 * API URL, using a client from the injected ConnectionService, reads the body as a string, then
 * walks the documentTypes array and collects each entry's batchType name into a set.
 * setConnectionService must be called before any lookup.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.utils.JsonHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class DefaultBatchTypeService implements BatchTypeService {
	private static Log log = LogFactory.getLog(DefaultBatchTypeService.class); 
	
	private ConnectionService connectionService;
	
	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}

	@Override
	public Set<String> getBatchTypeNames(ConnectionConfiguration connectionConfiguration) {
		String docTypeJson = getDocumentTypesAsJson(connectionConfiguration);
		return batchTypesFromJson(docTypeJson);
	}

	/**
	 * Expects documentTypes to hold an array whose items each contain a batchType object with a
	 * name, for example [{"batchType":{"name":"Invoice"}},{"batchType":{"name":"Invoice"}}], which
	 * yields the one-element set {Invoice} because the HashSet drops duplicates and keeps no
	 * order.
	 */
	private Set<String> batchTypesFromJson(String json) {
		Set<String> foundBatchTypes = new HashSet<String>();
		
		String documentTypesString = JsonHelper.stringFromJson("documentTypes",json);
		JSONArray documentTypes = JSONArray.fromObject(documentTypesString);
		for(int i =0;i<documentTypes.size();i++) {
			JSONObject documentType = documentTypes.getJSONObject(i);
			JSONObject batchTypeJson = documentType.getJSONObject("batchType");
			String batchType =  batchTypeJson.getString("name");
			log.info("Batch type when getting fron JSON "+batchType);
			foundBatchTypes.add(batchType);
		}
		return foundBatchTypes;
	}

	
	/**
	 * On IOException or LocalServiceException the stack trace is printed and null is returned, and
	 * that null is handed on to batchTypesFromJson.
	 */
	private String getDocumentTypesAsJson(ConnectionConfiguration connectionConfiguration) {
		HttpPost post = null;
		String strResponseBody =null;
		
		try {
			// The path is appended without a separator, so the base URL must end with a slash.
			String url = connectionConfiguration.getBaseApiUrl()+"members/documentType/list.action";
			post = new HttpPost(url);

			HttpClient client = connectionService.connect(connectionConfiguration);
			HttpResponse response = client.execute(post);

			
			
			HttpEntity entity = response.getEntity();
			// IOUtils.toString without a charset decodes the body with the platform default
			// encoding.
			strResponseBody = IOUtils.toString(entity.getContent());
			log.info("BatchType response "+strResponseBody);
			
		    //Fully consume the response
			EntityUtils.consume(entity);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LocalServiceException e) {
			e.printStackTrace();
		} finally {
			if (post !=null) {
				// Runs on success and failure alike, so the connection is released whichever path
				// is taken.
				post.releaseConnection();
			}
		}
		return strResponseBody;
	}

}
