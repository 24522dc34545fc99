package com.ralnolin.local.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnolin.local.print.config.LocalPrintProperties;
import com.ralnolin.local.print.config.LocalPrinterPropertyHelper;
import com.ralnolin.local.upload.service.OnDemandApp;
import com.ralnolin.local.utils.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools, started as the README starts them.
 */
public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.ISO_8859_1);
        return file;
    }

    @Test
    public void mainWritesTheAddressesOfTheDocumentsThatAreNotListed() throws Exception {
        File input = write("in.txt", "<document id=\"1\">\n2 Anna Berg\nStreet 1\n123 45 Town\nSweden\n"
                + "<document id=\"2\">\n2 Bo Ek\nRoad 2\n543 21 City\nSweden\n"
                + "<document id=\"3\">\n2 Cecilia Al\nLane 3\n111 22 Village\nNorway\n");
        File remove = write("remove.txt", "<document id=\"2\">\n");
        File output = new File(tmp.getRoot(), "out.csv");

        // Main is in the default package, which named packages cannot import
        Class.forName("Main").getMethod("main", String[].class).invoke(null, (Object) new String[] { input.getPath(), output.getPath(), remove.getPath() });

        assertEquals("Namn;Adress1;Adress2;Adress3\r\nAnna Berg;Street 1;123 45 Town;Sweden\r\n"
                + "Cecilia Al;Lane 3;111 22 Village;Norway\r\n", FileUtils.readFileToString(output, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void onDemandAppSplitsTheIndexIntoChunksOf2000Documents() throws Exception {
        StringBuilder index = new StringBuilder();
        for (int i = 1; i <= 4000; i++) {
            index.append("GROUP_FILENAME:doc").append(i).append(".pdf\nGROUP_OFFSET:").append(i).append("\n\n");
        }
        File input = write("big.ind", index.toString());

        OnDemandApp.main(new String[] { input.getPath() });

        int[] expected = { 1999, 2000, 1 };
        for (int chunk = 1; chunk <= 3; chunk++) {
            List<String> lines = FileUtils.readLines(new File(input.getPath() + "_" + chunk + ".ind"), StandardCharsets.ISO_8859_1);
            assertEquals(expected[chunk - 1], lines.stream().filter(line -> line.startsWith("GROUP_FILENAME")).count());
        }
        assertTrue(FileUtils.readLines(new File(input.getPath() + "_2.ind"), StandardCharsets.ISO_8859_1).get(0).equals("GROUP_FILENAME:doc2000.pdf"));
        assertFalse(new File(input.getPath() + "_4.ind").exists());
    }

    @Test
    public void onDemandAppReportsAnIndexFileItCannotRead() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            OnDemandApp.main(new String[] { new File(tmp.getRoot(), "missing.ind").getPath() });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Failed to split index file") && printed.toString().contains("missing.ind"));
    }

    @Test
    public void propertyHelperEncryptsTheStoredPasswordInPlace() throws Exception {
        File settings = write("print.properties", "smock.service.user=demo\nsmock.service.pwd=s3cret\nlocalprint.location=Office\n");

        LocalPrinterPropertyHelper.main(new String[] { "-p", settings.getPath() });

        Properties stored = new Properties();
        stored.load(new java.io.StringReader(FileUtils.readFileToString(settings, StandardCharsets.ISO_8859_1)));
        assertFalse(stored.getProperty("smock.service.pwd").contains("s3cret"));
        assertEquals("s3cret", CryptoUtils.decrypt(stored.getProperty("smock.service.pwd")));
        assertEquals("demo", stored.getProperty("smock.service.user"));
        assertEquals("Office", stored.getProperty("localprint.location"));
    }

    @Test
    public void renamedPrinterKeepsItsTrayAndScale() throws Exception {
        LocalPrintProperties.initialize();
        String[][] settings = { { "physical.name", "PDF" }, { "vertical.margin", "0" }, { "horizontal.margin", "0" }, { "physical.tray", "Tray 2" }, { "scale", "0.9" } };
        for (String[] setting : settings) {
            LocalPrintProperties.getInstance().setProperty("Old.printer." + setting[0], setting[1]);
        }
        LocalPrinterPropertyHelper helper = new LocalPrinterPropertyHelper("Old");
        helper.setLogicalPrinterName("New");
        assertEquals("Tray 2", helper.getPhysicalTray());
        assertEquals(0.9, helper.getScale(), 0);
    }
}
