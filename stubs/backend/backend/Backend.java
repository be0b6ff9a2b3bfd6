// Stand-in for the program's server, which is no part of this program: a loopback HTTP server that
// reads the app's SOAP 1.2 envelopes, dispatches on the body's operation and answers from the state
// its parts keep in memory. Tests and the start example run it; the app never links it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class Backend {
    /** Computes the reply object of one operation, such as {"MRRESP":{...}}. */
    public interface Operation {
        JSONObject handle(Request request) throws Exception;
    }

    /** One request as the server reads it: its operation, service page and WAREQ fields. */
    public static class Request {
        public final String operation;
        public final String path;
        public final Map<String, String> fields;

        Request(String operation, String path, Map<String, String> fields) {
            this.operation = operation;
            this.path = path;
            this.fields = fields;
        }

        /** A WAREQ field's text, or "" when the request lacks it. */
        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    private static final Pattern OPERATION = Pattern.compile("<soap:Body>\\s*<([A-Za-z0-9_]+)");
    private static final Pattern S_REQUEST = Pattern.compile("<sRequest>(.*?)</sRequest>", Pattern.DOTALL);

    private final HttpServer server;
    private final Map<String, Operation> operations = new HashMap<>();
    /** Every request served, oldest first. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Bills bills = new Bills(this);
    public final Fino fino = new Fino(this);
    public final Profile profile = new Profile(this);
    public final MoneyTransfer money = new MoneyTransfer(this);
    public final FancyNumbers fancyNumbers = new FancyNumbers(this);
    /** How long the server waits before it reads each request, as over a slow network. */
    public volatile int delayMillis;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
    }

    /** Starts a server on a free loopback port, with every part's operations. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    /** The base address that the app's settings take, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void on(String operation, Operation handler) {
        operations.put(operation, handler);
    }

    /** A reply object: {root:{"STCODE":stcode,"STMSG":stmsg}}. */
    public static JSONObject reply(String root, int stcode, Object stmsg) throws Exception {
        return new JSONObject().put(root, new JSONObject().put("STCODE", stcode).put("STMSG", stmsg));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            Request request = parse(exchange.getRequestURI().getPath(), body);
            requests.add(request);
            Operation handler = operations.get(request.operation);
            if (handler == null) {
                throw new IllegalArgumentException("unknown operation " + request.operation);
            }
            String json = handler.handle(request).toString();
            answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap:Body><" + request.operation + "Response xmlns=\"http://tempuri.org/\"><" + request.operation + "Result>"
                    + json + "</" + request.operation + "Result></" + request.operation + "Response></soap:Body></soap:Envelope>";
        } catch (Exception e) {
            status = 500;
            answer = "soap:Receiver " + e;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Request parse(String path, String envelope) throws Exception {
        Matcher operation = OPERATION.matcher(envelope);
        Matcher sRequest = S_REQUEST.matcher(envelope);
        if (!operation.find() || !sRequest.find()) {
            throw new IllegalArgumentException("not a SOAP request");
        }
        String wareq = URLDecoder.decode(sRequest.group(1), "UTF-8");
        Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(wareq.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, String> fields = new LinkedHashMap<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(child.getNodeName(), child.getTextContent());
            }
        }
        String page = path.substring(path.lastIndexOf('/') + 1);
        return new Request(operation.group(1), page, fields);
    }
}
