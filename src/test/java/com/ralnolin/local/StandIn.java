package com.ralnolin.local;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stub.RalnolinServerStub;

/**
 * Test helper: the server stand-in on a free port with a copy of its data folder, and a copy of
 * the example settings (conf/) in a work folder that point at it.
 */
public class StandIn {

    public final File dir;
    public final File data;
    public final RalnolinServerStub server;

    public StandIn(File dir) throws IOException {
        // Port 0 leaves the choice to the stub; the conf copies use getPort, so they name the port
        // actually bound.
        this(dir, 0);
    }

    public StandIn(File dir, int port) throws IOException {
        this.dir = dir;
        this.data = new File(dir, "server");
        // The filter rejects directories, so only top-level files are copied; subfolders such as
        // spool or received exist only once something writes into them.
        FileUtils.copyDirectory(new File("stubs/server/data"), data, File::isFile);
        server = new RalnolinServerStub(port, data);
        // Relative paths resolve against the working directory, so tests must run from the folder
        // holding conf/ and stubs/; otherwise listFiles returns null here.
        for (File conf : new File("conf").listFiles()) {
            // Only values directly after "=" are rewritten, e.g. "x=data/files" becomes
            // "x=<dir>/data/files"; a line written "x = data/files" is left pointing at the real
            // folder.
            String text = FileUtils.readFileToString(conf, StandardCharsets.UTF_8)
                    .replace("=live.printservice.example", "=localhost:" + server.getPort())
                    .replace("=data/", "=" + dir.getAbsolutePath() + "/data/")
                    .replace("=conf/", "=" + dir.getAbsolutePath() + "/conf/");
            FileUtils.writeStringToFile(new File(dir, "conf/" + conf.getName()), text, StandardCharsets.UTF_8);
        }
    }

    /** Loads the contexts and gives them the connection settings, as the main programs do. */
    public ClassPathXmlApplicationContext load(String... contexts) throws LocalServiceException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(contexts);
        // The constructor has already refreshed the context, so only reads made after this call
        // see the copied connection settings.
        connectionDao(context).setPropertyFilename(connection());
        return context;
    }

    public static ConnectionConfigurationDao connectionDao(ClassPathXmlApplicationContext context) {
        return context.getBean("connectionConfigurationDao", ConnectionConfigurationDao.class);
    }

    /** The connection settings file, as given with -p. */
    public String connection() {
        return file("conf/connection.properties").getAbsolutePath();
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /** Sets one key of a settings file in conf/. */
    public void set(String settings, String key, Object value) throws Exception {
        PropertiesConfiguration configuration = new PropertiesConfiguration(file("conf/" + settings));
        configuration.setProperty(key, value);
        configuration.save();
    }

    /** The files the stand-in received for a batch type. */
    public File[] received(String batchType) {
        File[] files = new File(data, "received/" + batchType).listFiles();
        // listFiles is null while the folder does not exist yet; an empty array spares callers the
        // check.
        return files == null ? new File[0] : files;
    }

    /** Runs a service's polling loop in a thread of its own. */
    public static Thread run(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.start();
        return thread;
    }

    /** Ends a polling loop: they go on after an interrupt their own catch takes, so interrupt until it ends. */
    public static void stop(Thread loop) throws InterruptedException {
        // Tolerates a null thread for tests that never started a loop; after 100 rounds of 100 ms
        // it gives up and leaves the thread running.
        for (int i = 0; loop != null && loop.isAlive() && i < 100; i++) {
            loop.interrupt();
            loop.join(100);
        }
    }

    /** Waits up to 30 seconds for the condition. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms is the 30 seconds; on timeout it returns quietly, so the assertions
        // that follow must do the checking.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    /** A file dropped into a spool folder of the stand-in, e.g. spool/print/Invoices. */
    public File spool(String folder, String name, byte[] content) throws IOException {
        // writeByteArrayToFile creates missing parent folders, which the copied data folder lacks.
        File file = new File(data, folder + "/" + name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }
}
