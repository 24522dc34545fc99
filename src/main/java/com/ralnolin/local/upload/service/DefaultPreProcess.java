package com.ralnolin.local.upload.service;

import java.io.File;

public class DefaultPreProcess implements PreProcess {

	@Override
	public PreprocessResult preProcess(File file, boolean retry) {
		PreprocessResult result = new DefaultPreprocessResult();
		
		//does nothing, just returns the original file
		result.setUploadFile(file);
		
		return result;
	}

}
