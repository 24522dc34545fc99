package com.ralnolin.local.print;

import static com.ralnolin.local.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralnolin.local.StandIn;
import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;
import com.ralnolin.local.print.dao.PrintConfigurationDao;
import com.ralnolin.local.print.om.PrinterConfiguration;
import com.ralnolin.local.print.services.LocalPrintService;
import com.ralnolin.local.print.services.ResourceService;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The print service as PrintApp joins it, printing on CUPS's PDF printer (setup-machine.sh), whose
 * output lands in $HOME/PDF.
 */
public class PrintServiceTest {

    /**
     * Needs the CUPS PDF printer on the machine; without it no output appears and the print tests
     * fail after waitFor's timeout.
     */
    private static final File CUPS_PDF_OUTPUT = new File(System.getProperty("user.home"), "PDF");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIn standIn;
    private ClassPathXmlApplicationContext context;
    private Thread service;
    private byte[] pdf;
    private File spooled;

    @Before
    public void spoolAPdf() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        standIn.set("print.properties", "ralnolin.localprint.job.poll.intervall", 1);
        pdf = FileUtils.readFileToByteArray(new File("src/test/resources/sample.pdf"));
        // Spooled before the service starts, so the very first poll finds the file.
        spooled = standIn.spool("spool/print/Invoices", "inv1001.pdf", pdf);
    }

    @After
    public void stop() throws Exception {
        StandIn.stop(service);
        standIn.server.stop();
        context.close();
    }

    /** Loads the contexts and settings as PrintApp does and starts the service. */
    private void startPrintService() throws Exception {
        context = standIn.load("spring/print-context.xml", "spring/core-context.xml");
        context.getBean("printConfigurationDao", PrintConfigurationDao.class).setPropertyFilename(StandIn.connectionDao(context).getLocalPrintPropertyFile());
        service = StandIn.run(context.getBean("localPrintApplication", LocalPrintApplication.class)::start);
    }

    private void assertPrintedAndCommitted() throws Exception {
        // The PDF folder is shared across runs, so a snapshot taken before the service starts
        // separates this job's output from older files.
        Set<String> before = new HashSet<String>(Arrays.asList(outputs()));
        startPrintService();
        // Waits for both the commit and new output, since either can come first.
        waitFor(() -> !spooled.exists() && outputs().length > before.size());
        assertFalse("the spool file is committed", spooled.exists());
        assertTrue(new File(standIn.data, "committed/inv1001.pdf").exists());
        Set<String> printed = new HashSet<String>(Arrays.asList(outputs()));
        printed.removeAll(before);
        // Only a new file whose name starts with Ralnolin counts, so unrelated jobs landing in the
        // folder do not pass the test.
        assertTrue("a new PDF in " + CUPS_PDF_OUTPUT, printed.stream().anyMatch(name -> name.startsWith("Ralnolin")));
    }

    private static String[] outputs() {
        String[] names = CUPS_PDF_OUTPUT.list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void spoolFileIsPrintedOnTheMappedPhysicalPrinterAndCommitted() throws Exception {
        assertPrintedAndCommitted();
    }

    @Test
    public void printerWithATrayThatNoMediaMatchesPrintsOnTheDefaultTray() throws Exception {
        // A tray name no media matches; the test expects printing still to happen on the default
        // tray, with margin and scale applied alongside.
        standIn.set("print.properties", "Invoices.printer.physical.tray", "Tray 9");
        standIn.set("print.properties", "Invoices.printer.horizontal.margin", 5);
        standIn.set("print.properties", "Invoices.printer.scale", 0.9);
        assertPrintedAndCommitted();
    }

    @Test
    public void aMissingResourceAndAFailedLoginAreHandledAsFailures() throws Exception {
        context = standIn.load("spring/print-context.xml", "spring/core-context.xml");
        ConnectionConfiguration connection = context.getBean("connectionService", ConnectionService.class).load();
        // A missing resource yields null rather than an exception.
        assertNull(context.getBean("resourceService", ResourceService.class).getFile("Invoices-missing", "Invoices-missing", connection));

        LocalPrintService printService = context.getBean("localPrintService", LocalPrintService.class);
        connection.setPassword("wrong");
        PrinterConfiguration printer = new PrinterConfiguration();
        printer.setId("1");
        // When the login fails, the printer is reported as in use rather than free.
        assertTrue("in use when the service cannot be asked", printService.isLocalPrinterUsed(printer, connection));
        assertThrows(LocalServiceException.class, () -> printService.getLocalSpoolFilesAsJson(connection));
    }

    @Test
    public void fileModeCopiesThePdfToTheFileFolderAsResourceId() throws Exception {
        // File mode writes the PDF to data/printed instead of CUPS, so no output snapshot is
        // needed; the copy is named batch type, dash, spool name.
        standIn.set("print.properties", "ralnolin.localprint.type.file", true);
        startPrintService();
        File copy = standIn.file("data/printed/Invoices-inv1001.pdf");
        waitFor(() -> copy.exists() && !spooled.exists());
        assertArrayEquals(pdf, FileUtils.readFileToByteArray(copy));
        assertFalse(spooled.exists());
    }
}
