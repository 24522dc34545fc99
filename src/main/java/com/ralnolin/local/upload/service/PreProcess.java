package com.ralnolin.local.upload.service;

import com.ralnolin.local.core.controller.LocalServiceException;

import java.io.File;

/**
 * Each implementation turns one local file into the file to upload.
 */
public interface PreProcess
{
	//this is an interface to allow additional upload stream processing.
	public PreprocessResult preProcess(File localFile, boolean retry) throws LocalServiceException;
	
}
