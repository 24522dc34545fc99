package com.ralnolin.local.ui;

import static org.junit.Assert.assertEquals;

import com.ralnolin.local.ui.model.LocalUploadModel;
import com.ralnolin.local.ui.model.LocalUploadModelStatus;
import com.ralnolin.local.upload.om.UploadConfiguration;

import org.junit.Test;

public class LocalUploadModelTest {

    @Test
    public void changedCopyFolderAloneMarksTheModelChangedSoSaveWritesIt() {
        UploadConfiguration configuration = new UploadConfiguration();
        configuration.setCopyFolder("data/backup");
        LocalUploadModel model = new LocalUploadModel(configuration);

        model.setUploadCopyFolder("data/backup");
        assertEquals(LocalUploadModelStatus.ORIGINAL, model.getStatus());
        model.setUploadCopyFolder("/srv/copies");
        assertEquals(LocalUploadModelStatus.CHANGED, model.getStatus());
    }

    @Test
    public void uploadFolderSetWhereThereWasNoneMarksTheModelChanged() {
        LocalUploadModel model = new LocalUploadModel(new UploadConfiguration());
        model.setUploadFolderName("data/upload");
        assertEquals(LocalUploadModelStatus.CHANGED, model.getStatus());
    }
}
