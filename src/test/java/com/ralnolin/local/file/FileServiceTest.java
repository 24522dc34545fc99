package com.ralnolin.local.file;

import static com.ralnolin.local.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import com.ralnolin.local.StandIn;
import com.ralnolin.local.file.dao.FileConfigurationDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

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
        StandIn.stop(service);
        standIn.server.stop();
        context.close();
    }

    @Test
    public void spoolFilesAreDownloadedWithTheExtensionOfTheirMimeTypeAndCommitted() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        standIn.set("file.properties", "job.poll.intervall", 1);
        for (String name : new String[] { "report.xml", "doc.pdf", "pack.zip", "notes.txt" }) {
            standIn.spool("spool/file", name, ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }

        context = standIn.load("spring/file-context.xml", "spring/core-context.xml");
        context.getBean("fileConfigurationDao", FileConfigurationDao.class).setPropertyFilename(StandIn.connectionDao(context).getLocalFilePropertyFile());
        service = StandIn.run(context.getBean("localFileApplication", LocalFileApplication.class)::start);

        File files = standIn.file("data/files");
        waitFor(() -> files.list() != null && files.list().length == 4 && new File(standIn.data, "spool/file").list().length == 0);
        List<String> names = Arrays.asList(files.list());
        names.sort(null);
        assertEquals(Arrays.asList("file-doc.pdf", "file-notes.xml", "file-pack.zip", "file-report.xml"), names);
        assertEquals("content of notes.txt", FileUtils.readFileToString(new File(files, "file-notes.xml"), StandardCharsets.UTF_8));
        assertEquals(0, new File(standIn.data, "spool/file").list().length);
    }
}
