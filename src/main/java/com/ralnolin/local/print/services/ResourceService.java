/*
 * Downloads a spool file's content by id and stores it in a new temporary file under the
 * configured temp directory. getFile is the public entry and delegates to downloadFile, which
 * posts the id to the getSpoolFile endpoint with the HttpClient from the injected
 * ConnectionService and streams the response body to disk. setConnectionService must be called
 * before the first download. On success the file is left in place for the caller.
 */
package com.ralnolin.local.print.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ResourceService {
	private ConnectionService connectionService;
	private static Log logger = LogFactory.getLog(ResourceService.class);
	
	public File getFile(String id, String filename, ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		return downloadFile(id, filename, connectionConfiguration);
	}
	
	public void setConnectionService(ConnectionService connectionService) {
		this.connectionService = connectionService;
	}

	/**
	 * Saves the body as raw bytes. On failure, an error status included,
	 * the error is logged, the temp file deleted and null returned.
	 */
	private File downloadFile(String id, String filename, ConnectionConfiguration connectionConfiguration) throws LocalServiceException {
		HttpPost post = null;
		HttpEntity entity;
		String url;
		HttpResponse response;
		File printFile = null;
		InputStream inputStream = null;
		OutputStream out = null;
		try {
			File tempDir = new File(connectionConfiguration.getTempDir());
			if (!tempDir.exists()) {
				// mkdirs also creates missing parents; its result is not checked, so a directory
				// that cannot be created surfaces as an IOException from createTempFile and a null
				// result.
				tempDir.mkdirs();
			}
			// The file is created before the download and deleted again when the request fails.
			// createTempFile needs a prefix of at least three characters.
			printFile = File.createTempFile(filename, ".pdf", tempDir);
			logger.debug("Tempfile = " + printFile.getAbsolutePath());
			url = connectionConfiguration
					.getBaseApiUrl()
					+ "members/localservices/resource/getSpoolFile.action";
			post = new HttpPost(url);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", id));
			post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient client = connectionService
					.connect(connectionConfiguration);
			response = client.execute(post);
			// Only 2xx counts as success; a 404 or 500, for example, throws here before anything
			// is written, so the empty temp file is deleted and no error page ends up in the .pdf
			// file.
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Unexpected response status: " + response.getStatusLine());
			}
			entity = response.getEntity();
			inputStream = entity.getContent();
			
			out = new FileOutputStream(printFile);   
			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies the body in 1024-byte chunks until end of stream. The finally block closes the
			// streams on failure too.
			while ((read = inputStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}

			// Flushed and closed here so the file is complete on disk before it is returned;
			// closeQuietly in finally then has no effect on these streams.
			inputStream.close();
			out.flush();
			out.close();

			EntityUtils.consume(entity);

		} catch (IOException e) {
			logger.error("I/O error while downloading file", e);
			// deleteQuietly accepts null, which covers a failure before the temp file was created.
			FileUtils.deleteQuietly(printFile);
			printFile = null;
		} catch (Exception e) {
			logger.error("Error while downloading file", e);
			FileUtils.deleteQuietly(printFile);
			printFile = null;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(out);
			if (post != null) {
				post.releaseConnection();
			}
		}
		return printFile;
	}
}
