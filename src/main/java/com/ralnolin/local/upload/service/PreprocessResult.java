/*
 * Holds a preprocessor's output: the file to upload, which may be null, the paths to delete
 * afterwards, and extra files to upload.
 */
package com.ralnolin.local.upload.service;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface PreprocessResult
{
	public File getUploadFile();
	public void setUploadFile(File uploadFile);
	
	public List<String> getFilesToDelete();
	public void setFilesToDelete(List<String> filesToDelete);

	public Map<String, String> getExtraFilesToUpload();
}
