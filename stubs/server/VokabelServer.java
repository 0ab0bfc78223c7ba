/*
 * Stand-in for the Moodle based vocabulary web service and the file host of "URL/Datei", which
 * can't be had here. A small HTTP server on this machine; the emulator's JVM reaches it as its
 * http proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so no URL in the MIDlets
 * changes. Every answer is computed from the request and the data file (vokabeln.txt beside this
 * file); any other path is served as a file from the folder files/.
 *
 *   java -cp target/classes server.VokabelServer [port [data file [files folder]]]
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VokabelServer {

    private final File dataFile;
    private final File filesDir;
    private final HttpServer http;

    public VokabelServer(int port, File dataFile, File filesDir) throws IOException {
        this.dataFile = dataFile;
        this.filesDir = filesDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/vokabeln.txt");
        File files = new File(args.length > 2 ? args[2] : "stubs/server/files");
        VokabelServer server = new VokabelServer(port, data, files);
        System.out.println("Vokabel-Server stand-in on 127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // a POST's form fields, the login among them, come in its body
        query.putAll(parseQuery(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1")).readLine()));
        byte[] body;
        int status = 200;
        try {
            String page = path.substring(path.lastIndexOf('/') + 1);
            if (page.equals("login07a.php")) {
                body = xml(login(query.get("user"), query.get("pass")));
            } else if (page.equals("moodle_zeige_gebiete.php")) {
                body = xml(areas(query.get("courseid")));
            } else if (page.equals("moodle_zeige_vokabel.php")) {
                body = xml(vocabulary(query.get("ID_name")));
            } else {
                File file = new File(filesDir, path).getCanonicalFile();
                if (file.getPath().startsWith(filesDir.getCanonicalPath()) && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = ("not found: " + path).getBytes("ISO-8859-1");
                }
            }
        } catch (IOException e) {
            status = 500;
            body = e.toString().getBytes("ISO-8859-1");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String login(String user, String passHash) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] u : records("user")) {
            if (u[1].equals(user) && u[2].equalsIgnoreCase(passHash)) {
                for (String[] c : records("course")) {
                    if (c[1].equals(user)) {
                        sb.append("<modul><name>").append(escape(c[3])).append("</name><gid>")
                            .append(escape(c[2])).append("</gid></modul>\n");
                    }
                }
                return sb.toString();
            }
        }
        return "<modul><error>" + escape(user) + "</error></modul>\n";
    }

    private String areas(String courseId) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] a : records("area")) {
            if (a[1].equals(courseId)) {
                sb.append("<gebiet><anzahl>").append(entries(a[2]).size()).append("</anzahl><name>")
                    .append(escape(a[3])).append("</name><gid>").append(escape(a[2]))
                    .append("</gid></gebiet>\n");
            }
        }
        return sb.toString();
    }

    private String vocabulary(String areaId) throws IOException {
        List<String[]> entries = entries(areaId);
        StringBuilder sb = new StringBuilder("<title><anzahl>" + entries.size() + "</anzahl></title>\n");
        for (String[] v : entries) {
            sb.append("<title><vok>").append(escape(v[2])).append("</vok><ant>").append(escape(v[3]))
                .append("</ant></title>\n");
        }
        return sb.toString();
    }

    private List<String[]> entries(String areaId) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String[] v : records("vok")) {
            if (v[1].equals(areaId)) {
                result.add(v);
            }
        }
        return result;
    }

    /** The lines of the data file that start with kind, split at tabs. */
    private List<String[]> records(String kind) throws IOException {
        List<String[]> result = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(dataFile), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields[0].equals(kind)) {
                    result.add(fields);
                }
            }
        }
        return result;
    }

    private static byte[] xml(String content) throws IOException {
        return ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<catalog>\n" + content + "</catalog>\n")
            .getBytes("ISO-8859-1");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
