package com.ralnolin.local.upload;

import static com.ralnolin.local.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnolin.local.StandIn;
import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.upload.backup.Cleaner;
import com.ralnolin.local.upload.dao.UploadConfigurationDao;
import com.ralnolin.local.upload.om.UploadConfiguration;
import com.ralnolin.local.upload.service.FTPSender;
import com.ralnolin.local.upload.service.SbcPreProcess;
import com.ralnolin.local.upload.service.SbcVismaPreProcess;
import com.ralnolin.local.upload.service.Uploader;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The upload service as DirectoryUploadApp joins it: files dropped into the upload folder, then what
 * arrives at the server stand-in and what is left in the folders.
 */
public class UploadServiceTest {

    private static final String UPLOAD = "upload.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected StandIn standIn;
    protected ClassPathXmlApplicationContext context;
    private Thread poller;

    @Before
    public void startStandIn() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        standIn.set(UPLOAD, "ralnolin.upload.poll.interval", 1);
    }

    @After
    public void stop() throws Exception {
        StandIn.stop(poller);
        standIn.server.stop();
        if (context != null) {
            context.close();
        }
    }

    /** Loads the contexts and settings as DirectoryUploadApp does and returns the uploader. */
    protected Uploader uploader() throws Exception {
        context = standIn.load("spring/upload-context.xml", "spring/core-context.xml");
        context.getBean("uploadConfigurationDao", UploadConfigurationDao.class).setPropertyFilename(StandIn.connectionDao(context).getLocalUploadPropertyFile());
        return context.getBean("uploader", Uploader.class);
    }

    /** Starts the uploader's polling loop, as DirectoryUploadApp does. */
    protected void poll(final Uploader uploader) throws Exception {
        UploadConfiguration config = uploader.init(new String[0]);
        assertTrue(uploader.verify(config));
        poller = StandIn.run(() -> {
            try {
                uploader.poll();
            } catch (LocalServiceException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void start(String batchType) throws Exception {
        standIn.set(UPLOAD, "ralnolin.upload.batch.type", batchType);
        poll(uploader());
    }

    /** A file in the upload folder that was last changed a minute ago. */
    protected File drop(String name, String content) throws IOException {
        File file = standIn.file("data/upload/" + name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.ISO_8859_1);
        file.setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    private File receivedOne(final String batchType) throws Exception {
        waitFor(() -> standIn.received(batchType).length > 0);
        assertEquals(1, standIn.received(batchType).length);
        return standIn.received(batchType)[0];
    }

    /** The second file the stand-in received for a batch type, after the given first one. */
    private File receivedSecond(String batchType, File first) throws Exception {
        waitFor(() -> standIn.received(batchType).length > 1);
        List<File> files = new ArrayList<File>(Arrays.asList(standIn.received(batchType)));
        files.remove(first);
        assertEquals(1, files.size());
        return files.get(0);
    }

    private static String text(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
    }

    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(new File(entry.getName()).getName());
            }
        }
        return names;
    }

    private static String entry(File zip, String suffix) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (entry.getName().endsWith(suffix)) {
                    return IOUtils.toString(zipFile.getInputStream(entry), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private List<String> left(String folder) {
        String[] names = standIn.file("data/" + folder).list();
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    @Test
    public void sentFileArrivesUnderItsBatchTypeAndMovesToBackupWithoutClash() throws Exception {
        start("Invoice");
        drop("inv.xml", "<invoice>1</invoice>");
        assertEquals("<invoice>1</invoice>", text(receivedOne("Invoice")));
        waitFor(() -> left("backup").size() == 1);
        assertEquals(Arrays.asList("inv.xml"), left("backup"));
        assertTrue(left("upload").isEmpty());

        // the same name again: the backup copy gets a time stamp instead of replacing the first
        drop("inv.xml", "<invoice>2</invoice>");
        waitFor(() -> left("backup").size() == 2);
        assertTrue(left("backup").toString(), left("backup").stream().anyMatch(name -> name.matches("inv-[0-9-]+\\.xml")));
    }

    @Test
    public void oneInterruptEndsThePolling() throws Exception {
        start("Invoice");
        Thread.sleep(1500);
        poller.interrupt();
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void changedSettingsArePickedUpWhileRunning() throws Exception {
        start("Invoice");
        drop("first.xml", "<a/>");
        receivedOne("Invoice");

        // copy off: the next file is deleted once sent
        standIn.set(UPLOAD, "ralnolin.upload.copy.enabled", false);
        Thread.sleep(1500);
        drop("second.txt", "plain");
        waitFor(() -> left("upload").isEmpty() && standIn.received("Invoice").length == 2);
        assertEquals(2, standIn.received("Invoice").length);
        assertTrue(left("upload").isEmpty());
        assertEquals(Arrays.asList("first.xml"), left("backup"));
    }

    /** Only XML files are sent; the others wait in the upload folder unless move.nomatch is set. */
    private void sendXmlOnly() throws Exception {
        standIn.set(UPLOAD, "ralnolin.upload.filter.files", true);
        standIn.set(UPLOAD, "ralnolin.upload.match.pattern", ".*[.]xml");
    }

    @Test
    public void fileNotMatchingTheFilterMovesToNoMatchFolderUnsent() throws Exception {
        sendXmlOnly();
        standIn.set(UPLOAD, "ralnolin.upload.move.nomatch", true);
        start("Invoice");
        drop("other.txt", "x");
        drop("inv.xml", "<a/>");
        receivedOne("Invoice");
        waitFor(() -> left("nomatch").size() == 1);
        assertEquals(Arrays.asList("other.txt"), left("nomatch"));
        assertTrue(standIn.received("Invoice")[0].getName().endsWith("inv.xml"));
    }

    @Test
    public void dpuScanJobIsZippedWithItsPdfsAndAJobWithoutDocumentsIsDropped() throws Exception {
        sendXmlOnly();
        drop("scan1.pdf", "%PDF-1.4 scan");
        drop("job.xml", "<job><forms><form><fields><field Name=\"PdfFileName\">scan1.pdf</field>"
                + "<field Name=\"ExternalReference\">R100</field></fields></form></forms></job>");
        // its PDF is missing: nothing is sent for it, it is deleted and the service goes on
        drop("empty.xml", "<job><forms><form><fields><field Name=\"PdfFileName\">missing.pdf</field></fields></form></forms></job>");
        start("DpuScan");

        File zip = receivedOne("DpuScan");
        assertTrue(entries(zip).contains("scan1.pdf"));
        assertTrue(entry(zip, ".xml").contains("<externalDocumentId>R100</externalDocumentId>"));
        waitFor(() -> left("upload").isEmpty());
        assertTrue(left("upload").toString(), left("upload").isEmpty());
    }

    @Test
    public void pdfNamedByTheRuleIsZippedWithItsImportXml() throws Exception {
        start("Pdf");
        drop("R123_DN_20200101_P1_S2_bob_High.pdf", "%PDF-1.4 doc");
        File zip = receivedOne("Pdf");
        assertTrue(entries(zip).contains("R123_DN_20200101_P1_S2_bob_High.pdf"));
        String xml = entry(zip, ".xml");
        assertTrue(xml, xml.contains("<externalDocumentId>R123</externalDocumentId>") && xml.contains("<attachmentOwner>bob</attachmentOwner>")
                && xml.contains("<attachmentPriority>0001</attachmentPriority>"));

        // a name with the reference alone is zipped too, its other fields empty
        drop("R9.pdf", "%PDF-1.4 doc");
        File second = receivedSecond("Pdf", zip);
        assertTrue(entries(second).contains("R9.pdf"));
        xml = entry(second, ".xml");
        assertTrue(xml, xml.contains("<externalDocumentId>R9</externalDocumentId>") && xml.contains("<externalDocumentType></externalDocumentType>"));
    }

    @Test
    public void tdxLogIsZippedWithItsAttachments() throws Exception {
        sendXmlOnly();
        drop("att1.pdf", "%PDF-1.4 attachment");
        drop("log.xml", "<TDXFAKTURA><FAKTURA><FAKTURABILAGA><FAKTURABILAGA_FIL>att1.pdf</FAKTURABILAGA_FIL>"
                + "</FAKTURABILAGA></FAKTURA></TDXFAKTURA>");
        start("TdxLog");
        File zip = receivedOne("TdxLog");
        assertEquals(Arrays.asList("att1.pdf", "log.xml"), entries(zip));
        waitFor(() -> left("upload").isEmpty());
        assertTrue(left("upload").isEmpty());
    }

    @Test
    public void sbcInvoiceBatchIsEnrichedFromTheDataService() throws Exception {
        Uploader uploader = uploader();
        context.getBean("sbcPreProcess", SbcPreProcess.class).setBaseUrl("http://localhost:" + standIn.server.getPort() + "/api/avidata/");
        standIn.set(UPLOAD, "ralnolin.upload.batch.type", "Sbc");
        // the data service's answer for C2 lacks keys: that document goes without values, the other gets them
        FileUtils.writeStringToFile(new File(standIn.data, "sbc.json"), "{\"contracts\": {\"C2\": {\"Password\": \"p2\"},"
                + "\"C1001\": {\"Password\": \"secret1001\", \"AGPrint\": \"Y\", \"InternalFund\": \"F12\", \"Office\": \"Stockholm\"}}}", StandardCharsets.UTF_8);
        poll(uploader);
        drop("sbc.xml", "<batch id=\"b1\"><section name=\"s1\"><document><invoice type=\"INV01\"><invoiceDetails>"
                + "<text>Kontrakt:C2</text></invoiceDetails></invoice></document><document><invoice type=\"INV01\"><invoiceDetails>"
                + "<text>Kontrakt:C1001</text></invoiceDetails></invoice></document></section></batch>");
        File first = receivedOne("Sbc");
        String enriched = text(first);
        assertTrue(enriched, enriched.contains("<text>Password:secret1001</text>") && enriched.contains("<text>Office:Stockholm</text>")
                && !enriched.contains("p2"));

        // a batch that cannot be parsed fails its preprocessing, so the uploader sends it as it is
        drop("broken.xml", "<batch><section>");
        assertEquals("<batch><section>", text(receivedSecond("Sbc", first)));
    }

    @Test
    public void sbcVismaInvoicesAreEnrichedAndEnclosuresZippedToTheAttachmentFolder() throws Exception {
        File enclosure = tmp.newFile("enclosure.pdf");
        FileUtils.writeStringToFile(new File(standIn.data, "sbc.json"), "{\"invoices\": {"
                + "\"INV1\": {\"OutputDestination\": \"EFH\", \"MediusInvoiceType\": \"401\", \"HasEnclosures\": \"True\", \"Enclosures\": [\"" + enclosure.getAbsolutePath() + "\"]},"
                + "\"INV2\": {\"OutputDestination\": \"PRINT\", \"MediusInvoiceType\": \"402\", \"HasEnclosures\": \"False\", \"Enclosures\": []}}}", StandardCharsets.UTF_8);
        Uploader uploader = uploader();
        SbcVismaPreProcess preProcess = context.getBean("sbcVismaPreProcess", SbcVismaPreProcess.class);
        preProcess.setBaseUrl("http://localhost:" + standIn.server.getPort() + "/api/InvoiceData/");
        preProcess.setAttachmentUploadFolder(standIn.file("data/attachments").getAbsolutePath());
        standIn.set(UPLOAD, "ralnolin.upload.batch.type", "SbcVisma");
        poll(uploader);
        drop("invoices.txt", head("INV1") + "ROW\t1\n" + head("INV2") + "ROW\t2\n");

        File first = receivedOne("SbcVisma");
        String enriched = text(first);
        assertTrue(enriched, enriched.contains("EXTRA\tEFH\t401\tTrue") && enriched.contains("EXTRA\tPRINT\t402\tFalse"));
        assertEquals(1, left("attachments").size());
        File attachments = standIn.file("data/attachments/" + left("attachments").get(0));
        assertTrue(entries(attachments).contains("enclosure.pdf"));
        assertTrue(entry(attachments, ".xml").contains("<externalDocumentId>INV1</externalDocumentId>"));

        // a HEAD row that lacks its columns fails the preprocessing: the file is sent as it is
        drop("short.txt", "HEAD\tx\n");
        assertEquals("HEAD\tx\n", text(receivedSecond("SbcVisma", first)));
    }

    /** A HEAD row of 62 tab-separated columns: invoice number in column 4, customer in 5. */
    private static String head(String invoiceNumber) {
        String[] columns = new String[62];
        Arrays.fill(columns, "x");
        columns[0] = "HEAD";
        columns[4] = invoiceNumber;
        columns[5] = "CUST1";
        columns[60] = "5555-1234";
        return String.join("\t", columns) + "\n";
    }

    @Test
    public void ftpSenderDeliversToFtpAndImplicitFtpsServers() throws Exception {
        // The FTP server is at the connection's host, so the login goes where ConnectionConfiguration
        // sends https://localhost: to localhost:8080/smock-web
        standIn.server.stop();
        standIn = new StandIn(tmp.newFolder(), 8080);
        standIn.set(UPLOAD, "ralnolin.upload.poll.interval", 1);
        standIn.set("connection.properties", "ralnolin.service.protocol", "https://");
        standIn.set("connection.properties", "ralnolin.service.host", "localhost");
        File home = tmp.newFolder("ftp");
        new File(home, "Invoice").mkdir();

        Uploader uploader = uploader();
        FTPSender ftpSender = context.getBean("ftpSender", FTPSender.class);
        uploader.setSender(ftpSender);
        poll(uploader);
        for (FTPSender.Mode mode : FTPSender.Mode.values()) {
            int port = freePort();
            FtpServer ftpServer = ftpServer(home, port, mode == FTPSender.Mode.ftps);
            ftpSender.setMode(mode);
            ftpSender.setPort(port);
            File dropped = drop(mode + ".xml", "<sent by=\"" + mode + "\"/>");
            // the remote file shows at the start of the transfer; the local one goes at its end
            waitFor(() -> new File(home, "Invoice").list().length == mode.ordinal() + 1 && !dropped.exists());
            ftpServer.stop();
        }
        List<String> delivered = new ArrayList<String>();
        for (File file : new File(home, "Invoice").listFiles()) {
            delivered.add(text(file));
        }
        Collections.sort(delivered);
        assertEquals(Arrays.asList("<sent by=\"ftp\"/>", "<sent by=\"ftps\"/>"), delivered);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Apache FtpServer with user demo/demo, plain or with implicit TLS on a key made here. */
    private FtpServer ftpServer(File home, int port, boolean implicitTls) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        if (implicitTls) {
            File keystore = new File(tmp.getRoot(), "ftp.jks");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.getAbsolutePath(), "-storepass", "secret", "-keypass", "secret")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(true);
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("demo");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    @Test
    public void cleanerDeletesBackupsOlderThanTheDaysToKeep() throws Exception {
        standIn.set(UPLOAD, "ralnolin.upload.copy.poll.interval", 1);
        File old = standIn.file("data/backup/old.xml");
        File recent = standIn.file("data/backup/recent.xml");
        FileUtils.writeStringToFile(old, "old", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(recent, "recent", StandardCharsets.UTF_8);
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);

        uploader();
        Thread cleaner = new Thread(context.getBean("cleaner", Cleaner.class));
        cleaner.start();
        waitFor(() -> !old.exists());
        cleaner.interrupt();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
