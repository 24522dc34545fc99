package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * STAND-IN, not the product: a small replacement for the Ralnolin service and the SBC data service,
 * which this machine cannot reach. It answers the calls that the agents and the configuration
 * window make, from the files of its data folder and from what it is sent:
 * <ul>
 * <li>users.properties: user=password pairs that may log in</li>
 * <li>batchtypes.txt: the batch types, one a line</li>
 * <li>printers.json: the local printers it starts with (kept in memory while it runs)</li>
 * <li>sbc.json: the SBC data service's answers, by contract and by invoice number</li>
 * <li>spool/print/&lt;logical printer&gt;/: files waiting to be printed on that printer</li>
 * <li>spool/file/: files waiting for the file service</li>
 * <li>received/&lt;batch type&gt;/: what uploads sent; committed/: spool files that were committed</li>
 * </ul>
 * Start: stub.RalnolinServerStub [port, default 80] [data folder, default stubs/server/data]
 */
public class RalnolinServerStub {

    private static final String SESSION_COOKIE = "RSESSION";
    private static final String MEMBERS = "/api/members/";

    private final File dataFolder;
    private final HttpServer server;
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, JSONObject> printers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String[]> batches = new ConcurrentHashMap<String, String[]>();
    private int lastPrinterId;

    public RalnolinServerStub(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        for (Object printer : JSONArray.fromObject(read("printers.json"))) {
            addPrinter((JSONObject) printer);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        new RalnolinServerStub(port, data);
        System.out.println("Server stand-in listening on port " + port + ", data folder " + data.getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The printers it keeps now. */
    public List<JSONObject> getPrinters() {
        return printersAt(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // ConnectionConfiguration sends https://localhost logins to localhost:8080/smock-web
            String path = exchange.getRequestURI().getPath().replaceFirst("^/smock-web/", "/");
            Map<String, String> params = params(exchange);
            if (path.equals("/api/login")) {
                login(exchange, params);
            } else if (path.equals("/api/login/result")) {
                String session = session(exchange);
                if (session != null && Boolean.TRUE.equals(sessions.get(session))) {
                    json(exchange, new JSONObject().element("success", "true").element("ticket", session));
                } else {
                    json(exchange, new JSONObject().element("success", "false").element("message", "Wrong user name or password"));
                }
            } else if (path.startsWith("/api/avidata/")) {
                answer(exchange, JSONObject.fromObject(read("sbc.json")).optJSONObject("contracts"), path.substring("/api/avidata/".length()));
            } else if (path.startsWith("/api/InvoiceData")) {
                String invoice = JSONObject.fromObject(params.get("input")).optString("InvoiceNoFull");
                answer(exchange, JSONObject.fromObject(read("sbc.json")).optJSONObject("invoices"), invoice);
            } else if (path.startsWith(MEMBERS) && Boolean.TRUE.equals(sessions.get(String.valueOf(session(exchange))))) {
                member(exchange, path.substring(MEMBERS.length()), params);
            } else if (path.startsWith(MEMBERS)) {
                send(exchange, 401, "application/json", "{\"success\":false,\"message\":\"Not logged in\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        Properties users = new Properties();
        users.load(new java.io.StringReader(read("users.properties")));
        String password = users.getProperty(String.valueOf(params.get("user")));
        String session = UUID.randomUUID().toString();
        sessions.put(session, password != null && password.equals(params.get("pass")));
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "/result");
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private void member(HttpExchange exchange, String call, Map<String, String> params) throws Exception {
        switch (call) {
        case "documentType/list.action": {
            JSONArray types = new JSONArray();
            for (String batchType : batchTypes()) {
                types.add(new JSONObject().element("name", batchType).element("batchType", new JSONObject().element("name", batchType)));
            }
            json(exchange, new JSONObject().element("documentTypes", types));
            break;
        }
        case "upload/initBatchUpload.action": {
            if (!batchTypes().contains(params.get("batchTypeName"))) {
                json(exchange, new JSONObject().element("success", false).element("message", "Unknown batch type"));
                break;
            }
            String batchId = UUID.randomUUID().toString();
            batches.put(batchId, new String[] { params.get("batchTypeName"), "INITIALIZED" });
            json(exchange, new JSONObject().element("success", true).element("batchId", batchId));
            break;
        }
        case "upload/uploadBatch.action":
            uploadBatch(exchange);
            break;
        case "upload/getBatchStatus.action": {
            String[] batch = batches.get(params.get("batchId"));
            json(exchange, batch == null ? new JSONObject().element("success", false)
                    : new JSONObject().element("success", true).element("status", batch[1]));
            break;
        }
        case "localservices/printer/add.action": {
            JSONObject printer = printerFrom(params);
            printer.element("id", "");
            json(exchange, new JSONObject().element("printer", addPrinter(printer)));
            break;
        }
        case "localservices/printer/update.action":
            synchronized (this) {
                boolean known = printers.containsKey(params.get("id"));
                if (known) {
                    printers.put(params.get("id"), printerFrom(params).element("id", params.get("id")));
                }
                json(exchange, new JSONObject().element("success", known));
            }
            break;
        case "localservices/printer/delete.action":
            synchronized (this) {
                json(exchange, new JSONObject().element("success", printers.remove(params.get("id")) != null));
            }
            break;
        case "localservices/printer/list.action":
            json(exchange, new JSONObject().element("printers", JSONArray.fromObject(printersAt(null))));
            break;
        case "localservices/printer/listLocalPrintersByLocation.action":
            json(exchange, new JSONObject().element("printers", JSONArray.fromObject(printersAt(params.get("location")))));
            break;
        case "localservices/printer/listLocalPrintSpoolFiles.action":
            json(exchange, new JSONObject().element("spoolFiles", printSpoolFiles(null)));
            break;
        case "localservices/printer/listLocalPrintSpoolFilesByLocation.action":
            json(exchange, new JSONObject().element("spoolFiles", printSpoolFiles(params.get("location"))));
            break;
        case "localservices/file/listLocalFileSpoolFiles.action": {
            JSONArray spoolFiles = new JSONArray();
            for (File file : files(new File(dataFolder, "spool/file"))) {
                spoolFiles.add(new JSONObject().element("id", spoolId(file)).element("status", "WAITING").element("fileResource", resource(file)));
            }
            json(exchange, new JSONObject().element("spoolFiles", spoolFiles));
            break;
        }
        case "localservices/printer/commitLocalPrintSpoolFile.action":
        case "localservices/file/commitLocalFileSpoolFile.action": {
            File file = spoolFile(params.get("id"));
            if (file != null) {
                FileUtils.moveFileToDirectory(file, new File(dataFolder, "committed"), true);
            }
            json(exchange, new JSONObject().element("success", file != null));
            break;
        }
        case "localservices/resource/getSpoolFile.action": {
            File file = spoolFile(params.get("id"));
            if (file == null) {
                send(exchange, 404, "text/plain", "No such resource".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, mimeType(file), FileUtils.readFileToByteArray(file));
            }
            break;
        }
        case "localservices/distribution/isLocalPrinterUsed.action": {
            JSONObject printer;
            synchronized (this) {
                printer = printers.get(params.get("localPrinterId"));
            }
            // A printer is in use while documents wait in its spool folder
            boolean used = printer != null && !files(new File(dataFolder, "spool/print/" + printer.getString("logicalName"))).isEmpty();
            json(exchange, new JSONObject().element("used", String.valueOf(used)));
            break;
        }
        default:
            send(exchange, 404, "text/plain", ("Unknown call " + call).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void uploadBatch(HttpExchange exchange) throws Exception {
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(exchange.getRequestBody()),
                exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, String> fields = new HashMap<String, String>();
        byte[] content = null;
        String fileName = null;
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            if ("batchFile".equals(name)) {
                fileName = FilenameUtils.getName(part.getFileName());
                content = IOUtils.toByteArray(part.getInputStream());
            } else {
                fields.put(name, IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8));
            }
        }
        String[] batch = batches.get(fields.get("batchId"));
        if (batch == null || content == null) {
            json(exchange, new JSONObject().element("success", false).element("message", "Unknown batch or no file"));
            return;
        }
        // written beside the folder and then moved in, so received/ never shows a half-written file
        File part = new File(dataFolder, fields.get("batchId") + ".part");
        FileUtils.writeByteArrayToFile(part, content);
        File received = new File(dataFolder, "received/" + batch[0] + "/" + fields.get("batchId") + "_" + fileName);
        received.getParentFile().mkdirs();
        Files.move(part.toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);
        batch[1] = "RECEIVED";
        json(exchange, new JSONObject().element("success", true));
    }

    private void answer(HttpExchange exchange, JSONObject table, String key) throws IOException {
        if (table != null && table.has(key)) {
            json(exchange, table.getJSONObject(key));
        } else {
            send(exchange, 404, "text/plain", ("No data for " + key).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject addPrinter(JSONObject printer) {
        String id = printer.optString("id");
        if (id.length() == 0) {
            id = String.valueOf(lastPrinterId + 1);
        }
        lastPrinterId = Math.max(lastPrinterId, Integer.parseInt(id));
        printer.element("id", id);
        printers.put(id, printer);
        return printer;
    }

    private static JSONObject printerFrom(Map<String, String> params) {
        JSONObject printer = new JSONObject();
        for (String key : new String[] { "logicalName", "physicalName", "description", "format", "location" }) {
            printer.element(key, params.get(key) == null ? "" : params.get(key));
        }
        return printer;
    }

    private synchronized List<JSONObject> printersAt(String location) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject printer : printers.values()) {
            if (location == null || location.equals(printer.getString("location"))) {
                result.add(printer);
            }
        }
        return result;
    }

    /** The files waiting in the spool folders of the known printers at the location (any, if null). */
    private JSONArray printSpoolFiles(String location) {
        JSONArray spoolFiles = new JSONArray();
        for (JSONObject printer : printersAt(location)) {
            for (File file : files(new File(dataFolder, "spool/print/" + printer.getString("logicalName")))) {
                spoolFiles.add(new JSONObject().element("id", spoolId(file)).element("status", "WAITING")
                        .element("localPrinter", printer).element("printFileResource", resource(file)));
            }
        }
        return spoolFiles;
    }

    private JSONObject resource(File file) {
        return new JSONObject().element("id", spoolId(file)).element("name", file.getName()).element("mimeType", mimeType(file));
    }

    /** A spool file's id, also its resource's id: its folder and base name, e.g. Invoices-inv1001. */
    private static String spoolId(File file) {
        return file.getParentFile().getName() + "-" + FilenameUtils.getBaseName(file.getName());
    }

    private File spoolFile(String id) {
        List<File> spooled = files(new File(dataFolder, "spool/file"));
        File[] printerFolders = new File(dataFolder, "spool/print").listFiles();
        for (File folder : printerFolders == null ? new File[0] : printerFolders) {
            spooled.addAll(files(folder));
        }
        for (File file : spooled) {
            if (spoolId(file).equals(id)) {
                return file;
            }
        }
        return null;
    }

    private static List<File> files(File folder) {
        List<File> result = new ArrayList<File>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                result.add(file);
            }
        }
        return result;
    }

    private static String mimeType(File file) {
        String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        return extension.equals("pdf") ? "application/pdf" : extension.equals("zip") ? "application/zip" : "application/xml";
    }

    private List<String> batchTypes() throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : read("batchtypes.txt").split("\r?\n")) {
            if (line.trim().length() > 0) {
                result.add(line.trim());
            }
        }
        return result;
    }

    private String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(dataFolder, name), StandardCharsets.UTF_8);
    }

    private static String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        for (String header : cookies == null ? new ArrayList<String>() : cookies) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
                    return cookie.trim().substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    /** Query and form parameters; a multipart body is left for uploadBatch. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = contentType.startsWith("application/x-www-form-urlencoded")
                ? IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8) : "";
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
