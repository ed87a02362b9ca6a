/*
 * ScannerStandIn: a plain stand-in for the network scanner (a device these machines lack),
 * so that Scan can be run and tested. It is not the scanner's firmware.
 *
 * Start it from the checkout:
 *   java stubs/ScannerStandIn.java [options] page-file...
 *
 *   --port N         HTTP port on 127.0.0.1 (default 80)
 *   --family ID      the family id it answers (default 6)
 *   --maker NAME     the maker named in the title of its home page (default Generic)
 *   --busy           answers every profile with RESULT=91 (device busy)
 *   --auth USER:PW   every request but GET / answers 401 until the Basic header matches
 *   --https          TLS on 127.0.0.1:443 with a self-signed certificate made at start, no HTTP
 *
 * A scan is started at its "panel":  GET /panel/start?shortcut=N  (add &cancel=1 to cancel the job,
 * &keepalive=1 to check the connection with KEEPALIVECHECK first).
 * It then connects to the IPADDRESS:TCPPORT of that profile and sends the page files.
 * Each request and its body are printed on stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScannerStandIn {

    static final String FAMILY_PATH = "/cgi-bin/scanner/family"; // Label.Scan.ScannerPostUrl

    static int family = 6;
    static String maker = "Generic";
    static boolean busy = false;
    static String auth = null;
    static List<String> pages = new ArrayList<>();

    // profiles by NAME: { IPADDRESS, TCPPORT, SHORTCUT }
    static Map<String, String[]> profiles = new HashMap<>();
    static int nextShortcut = 1;

    public static void main(String[] args) throws Exception {
        int port = 80;
        boolean https = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--family": family = Integer.parseInt(args[++i]); break;
                case "--maker": maker = args[++i]; break;
                case "--busy": busy = true; break;
                case "--auth": auth = "Basic " + Base64.getEncoder().encodeToString(args[++i].getBytes()); break;
                case "--https": https = true; break;
                default: pages.add(args[i]);
            }
        }
        HttpServer server;
        if (https) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        server.createContext("/", ScannerStandIn::handle);
        server.start();
        System.out.println("scanner stand-in: family " + family + ", maker " + maker + ", "
                + (https ? "https port 443" : "http port " + port) + ", pages " + pages);
    }

    // a new self-signed certificate, made with the JDK's keytool
    static SSLContext selfSigned() throws Exception {
        File ks = File.createTempFile("standin", ".p12");
        ks.delete();
        ks.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "scanner", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1, OU=Scanner Stand-in, O=" + maker,
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // the path that the client posts profiles to, by family
    static String postPath() {
        if (family == 3 || family == 5) {
            return "/cgi-bin/posttest/netscan/post";
        }
        if (family <= 13) {
            return "/cgi-bin/posttest/printer/netscan/post";
        }
        return "/netscan/post";
    }

    static void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes()).trim();
            System.out.println(method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : "\n  " + body));

            if (method.equals("GET") && path.equals("/")) {
                reply(ex, 200, "text/html", "<html><head>\n<title>" + maker + " Network Scanner</title>\n"
                        + "</head><body>Scanner stand-in</body></html>\n");
            } else if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"scanner\"");
                reply(ex, 401, "text/html", "<html><body>401 Unauthorized</body></html>\n");
            } else if (path.equals(FAMILY_PATH)) {
                reply(ex, 200, "text/plain", "FAMILY=" + family + "\n");
            } else if (path.equals(postPath()) && method.equals("POST")) {
                reply(ex, 200, "text/plain", profile(parse(body)));
            } else if (path.equals("/panel/start")) {
                Map<String, String> q = parse(ex.getRequestURI().getQuery());
                reply(ex, 200, "text/plain", scan(q.get("SHORTCUT"), "1".equals(q.get("CANCEL")), "1".equals(q.get("KEEPALIVE"))));
            } else {
                reply(ex, 404, "text/html", "<html><body>404 Not Found</body></html>\n");
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        } finally {
            ex.close();
        }
    }

    static String profile(Map<String, String> form) {
        String name = form.get("NAME");
        if (form.isEmpty()) {
            return "";                                   // the authorization probe
        } else if ("2".equals(form.get("SCANTYPE"))) {
            if (busy) {
                return "RESULT=91\n";
            }
            if (profiles.containsKey(name)) {
                return "RESULT=1\n";
            }
            String shortcut = "" + nextShortcut++;
            profiles.put(name, new String[] { form.get("IPADDRESS"), form.get("TCPPORT"), shortcut });
            return "RESULT=0\nSHORTCUT=" + shortcut + "\n";
        } else if ("4".equals(form.get("SCANTYPE"))) {
            return profiles.remove(name) != null ? "RESULT=0\n" : "RESULT=2\n";
        }
        return "RESULT=3\n";
    }

    // connects to the profile's address and sends the pages as the panel would
    static String scan(String shortcut, boolean cancel, boolean keepalive) throws Exception {
        for (String[] p : profiles.values()) {
            if (p[2].equals(shortcut)) {
                if (keepalive) {
                    try (Socket s = new Socket(p[0], Integer.parseInt(p[1]))) {
                        s.getOutputStream().write(new byte[] { 0, 1 });
                        s.getOutputStream().write(command("KEEPALIVECHECK"));
                    }
                }
                try (Socket s = new Socket(p[0], Integer.parseInt(p[1]))) {
                    OutputStream out = s.getOutputStream();
                    out.write(new byte[] { 0, 1 });
                    byte[] linfo = "ROTATE=0&PAGES=".concat("" + pages.size()).getBytes();
                    out.write(command("LINFO=" + String.format("%06d", linfo.length)));
                    out.write(linfo);
                    for (int i = 0; i < pages.size(); i++) {
                        if (i > 0) {
                            out.write(command("NEWFILE"));
                        }
                        byte[] data = Files.readAllBytes(new File(pages.get(i)).toPath());
                        for (int off = 0; off < data.length; off += 4096) {
                            int n = Math.min(4096, data.length - off);
                            out.write(command("BLOCK=" + String.format("%06d", n)));
                            out.write(data, off, n);
                        }
                        if (cancel) {
                            break;
                        }
                    }
                    out.write(command(cancel ? "JOBCANCEL" : "JOBDONE"));
                    out.flush();
                }
                System.out.println("scanned " + pages.size() + " page(s) to " + p[0] + ":" + p[1]
                        + (cancel ? ", cancelled" : ""));
                return "OK\n";
            }
        }
        return "NO SUCH SHORTCUT\n";
    }

    // an 18-byte command
    static byte[] command(String c) {
        return String.format("%-18s", c).getBytes();
    }

    static Map<String, String> parse(String form) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).toUpperCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws Exception {
        byte[] bytes = text.getBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
