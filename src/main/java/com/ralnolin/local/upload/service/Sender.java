/*
 * Declares two operations that take a caller-supplied HttpClient plus connection and upload
 * configurations: sending a file, and asking for a batch's status by its id. Each returns a String
 * or raises LocalServiceException.
 */
package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.upload.om.UploadConfiguration;

import java.io.File;

import org.apache.http.client.HttpClient;

public interface Sender {

	public abstract String sendFile(HttpClient httpclient, File theFile, ConnectionConfiguration connectionConfiguration,
			UploadConfiguration uploadConfiguration) throws LocalServiceException;

	public abstract String getStatus(HttpClient httpclient, String batchId, ConnectionConfiguration connectionConfiguration,
			UploadConfiguration uploadConfiguration) throws LocalServiceException;

}
