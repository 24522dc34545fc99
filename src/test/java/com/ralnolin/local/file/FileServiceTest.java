package com.ralnolin.local.file;

import static com.ralnolin.local.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralnolin.local.StandIn;
import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.file.dao.FileConfigurationDao;
import com.ralnolin.local.file.om.FileConfiguration;
import com.ralnolin.local.file.services.FileConfigurationService;
import com.ralnolin.local.file.services.LocalFileService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The file service as FileApp joins it.
 */
public class FileServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIn standIn;
    private ClassPathXmlApplicationContext context;
    private Thread service;

    @After
    public void stop() throws Exception {
        // The polling thread goes first so it is not calling the stub or context beans while they
        // shut down; it is null in tests that never start it.
        StandIn.stop(service);
        standIn.server.stop();
        context.close();
    }

    /** Loads the contexts and settings as FileApp does. */
    private void load() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        context = standIn.load("spring/file-context.xml", "spring/core-context.xml");
        // The file settings path is read from the connection settings, so this only works after
        // load has set the connection file.
        context.getBean("fileConfigurationDao", FileConfigurationDao.class).setPropertyFilename(StandIn.connectionDao(context).getLocalFilePropertyFile());
    }

    @Test
    public void spoolFilesAreDownloadedWithTheExtensionOfTheirMimeTypeAndCommitted() throws Exception {
        load();
        // The shortest interval, so several polls fit well inside waitFor's 30 seconds.
        standIn.set("file.properties", "job.poll.intervall", 1);
        for (String name : new String[] { "report.xml", "doc.pdf", "pack.zip", "notes.txt" }) {
            standIn.spool("spool/file", name, ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }

        service = StandIn.run(context.getBean("localFileApplication", LocalFileApplication.class)::start);

        File files = standIn.file("data/files");
        // Files can land before their spool entries are committed, so both the four downloads and
        // an empty spool folder are awaited.
        waitFor(() -> files.list() != null && files.list().length == 4 && new File(standIn.data, "spool/file").list().length == 0);
        List<String> names = Arrays.asList(files.list());
        // File.list gives no defined order, so the names are sorted before comparing.
        names.sort(null);
        // Names are "file-" plus the spool name with the extension of its mime type, which is why
        // notes.txt comes back as file-notes.xml with its content unchanged.
        assertEquals(Arrays.asList("file-doc.pdf", "file-notes.xml", "file-pack.zip", "file-report.xml"), names);
        assertEquals("content of notes.txt", FileUtils.readFileToString(new File(files, "file-notes.xml"), StandardCharsets.UTF_8));
        assertEquals(0, new File(standIn.data, "spool/file").list().length);
    }

    @Test
    public void savedSettingsKeepTheServiceNameAndTheChangedPollInterval() throws Exception {
        load();
        FileConfigurationService settings = context.getBean("fileConfigurationService", FileConfigurationService.class);
        FileConfiguration configuration = settings.load();
        configuration.setPollInterval(7);
        settings.save(configuration);
        PropertiesConfiguration saved = new PropertiesConfiguration(standIn.file("conf/file.properties"));
        // The test never changes the name, so this checks that save writes back keys it did not
        // touch.
        assertEquals("Local File", saved.getString("ralnolin.localfile.service.name"));
        assertEquals(7, saved.getInt("job.poll.intervall"));
    }

    @Test
    public void aFailedLoginIsALocalServiceException() throws Exception {
        load();
        ConnectionConfiguration connection = context.getBean("connectionService", ConnectionService.class).load();
        connection.setPassword("wrong");
        // Unlike connect, which returns null, a failed login here surfaces as
        // LocalServiceException.
        assertThrows(LocalServiceException.class, () -> context.getBean("localFileService", LocalFileService.class).getLocalSpoolFilesAsJson(connection));
    }
}
