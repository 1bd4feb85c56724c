/*
 * Stand-in for the cloud-save server, which cannot be had here. Written from CloudBackup's calls:
 * it serves save_upload.php and save_download.php over HTTPS on port 443 of this machine, keeps the
 * saves in memory per p_name and ID, and answers as CloudBackup expects. It reads its parameters
 * from the query string whatever the method. The tests start it; the test JVM resolves the
 * server's name to 127.0.0.1 (stubs/hosts) and trusts the key store it serves with (pom.xml).
 */
package cloudsave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudSaveServer {
    private static final String ERROR = "9999";
    private static final String NONE = "0";

    /** What one player (p_name and ID) holds on the server. */
    private static class Account {
        final List<byte[]> normalSaves = new ArrayList<>();
        byte[] changeSave;
        String changeInfo;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private HttpsServer server;

    /** Serves with the key store that the JVM trusts (javax.net.ssl.trustStore). */
    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The normal saves held for a player, oldest first. */
    public synchronized List<byte[]> normalSaves(String pName, String id) {
        return account(pName, id).normalSaves;
    }

    /** The device-change save held for a player, or null. */
    public synchronized byte[] deviceChangeSave(String pName, String id) {
        return account(pName, id).changeSave;
    }

    private Account account(String pName, String id) {
        return accounts.computeIfAbsent(pName + "\n" + id, k -> new Account());
    }

    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        synchronized (this) {
            if (path.endsWith("/save_upload.php")) {
                answer = upload(params, body).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/save_download.php")) {
                answer = download(params);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String upload(Map<String, String> p, byte[] body) {
        String id = p.getOrDefault("kemcoid", "");
        if (id.isEmpty()) return ERROR;
        Account account = account(p.get("p_name"), id);
        String type = p.getOrDefault("save_type", "");
        if (type.equals("confirm")) {
            return String.valueOf(account.normalSaves.size());
        }
        String md5 = md5(body);
        if (!md5.equalsIgnoreCase(p.getOrDefault("md5", ""))) return ERROR;
        switch (type) {
            case "normal":
                account.normalSaves.add(body);
                return md5;
            case "change":
                if (account.changeSave != null) return ERROR;
                // fall through: a first device-change save is stored as a rewrite would be
            case "change_rewrite":
                account.changeSave = body;
                account.changeInfo = String.join(",", md5, p.getOrDefault("device_name", ""),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                        p.getOrDefault("app_ver", ""), p.getOrDefault("savedata_ver", ""));
                return md5;
            default:
                return ERROR;
        }
    }

    private byte[] download(Map<String, String> p) {
        String id = p.getOrDefault("kemcoid", "");
        if (id.isEmpty()) return ERROR.getBytes(StandardCharsets.UTF_8);
        Account account = account(p.get("p_name"), id);
        String answer;
        switch (p.getOrDefault("load_type", "")) {
            case "confirm":
                answer = account.changeSave == null ? NONE : account.changeInfo;
                break;
            case "download":
                if (account.changeSave != null) return account.changeSave;
                answer = NONE;
                break;
            case "commit":
                // The new device has written the save: the transfer is done.
                answer = account.changeSave == null ? NONE : "1";
                account.changeSave = null;
                account.changeInfo = null;
                break;
            default:
                answer = ERROR;
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
