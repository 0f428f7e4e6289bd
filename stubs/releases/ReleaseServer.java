package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the release host the updater asks (its latest-release API and the asset
 * download), serving one APK on 127.0.0.1: the release's tag is the APK's versionName, and its
 * single asset carries the APK's name, size and SHA-256 digest. Downloads honour Range requests.
 * Run: java -cp target/classes releases.ReleaseServer APK [DIR [PORT]]; over https it makes DIR's
 * key, trust store and hosts file on first start (see README).
 */
public final class ReleaseServer {
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/latest");
    private static final Pattern ASSET = Pattern.compile("/([^/]+)/([^/]+)/releases/download/([^/]+)/([^/]+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    static final String[] HOSTS = {"api.github.com", "github.com",
            "release-assets.githubusercontent.com", "objects.githubusercontent.com"};
    static final String PASSWORD = "changeit";

    private final File apk;
    private final String tag;
    private final String name;
    private final String digest;
    private final HttpServer server;

    /** Serves apk on 127.0.0.1:port (0 picks a free one), over https when tls is given. */
    public ReleaseServer(File apk, int port, SSLContext tls) throws IOException {
        this.apk = apk;
        tag = versionName(apk);
        name = "GDroid-" + tag.replaceFirst("^[vV]", "") + ".apk";
        digest = sha256(apk);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) server = HttpServer.create(address, 0);
        else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher latest = LATEST.matcher(path);
            Matcher asset = ASSET.matcher(path);
            // Every owner and repository gets the same release here, while GitHub's latest-release
            // endpoint answers 404 for a repository that does not exist or has no published
            // release.
            if (latest.matches()) release(exchange, latest.group(1), latest.group(2));
            else if (asset.matches() && asset.group(3).equals(tag) && asset.group(4).equals(name)) download(exchange);
            else send(exchange, 404, "{\"message\":\"Not Found\"}");
        } finally {
            exchange.close();
        }
    }

    private void release(HttpExchange exchange, String owner, String repo) throws IOException {
        String url = "https://github.com/" + owner + "/" + repo + "/releases/download/" + tag + "/" + name;
        // The release carries only a few of the fields of GitHub's release object, with no id,
        // dates, author or page URLs, so a client that reads those finds them missing.
        send(exchange, 200, "{\"tag_name\":\"" + tag + "\",\"name\":\"" + tag + "\",\"draft\":false,"
                + "\"prerelease\":false,\"body\":\"Served by the local release server.\",\"assets\":[{"
                + "\"name\":\"" + name + "\",\"size\":" + apk.length() + ",\"digest\":\"sha256:" + digest
                + "\",\"browser_download_url\":\"" + url + "\"}]}");
    }

    /** The whole APK, or from the first byte a Range names to its last (or the end). */
    private void download(HttpExchange exchange) throws IOException {
        // GitHub answers a browser_download_url with a redirect to its asset host, while here the
        // same request gets the bytes directly, with no redirect.
        long size = apk.length();
        long from = 0, to = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            // Only a single bytes=FIRST-[LAST] range is accepted. Suffix ranges such as bytes=-500
            // and lists of ranges get 416 here, while HTTP lets a server serve them or ignore a
            // Range it does not support and send the whole file.
            if (!m.matches() || Long.parseLong(m.group(1)) >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(status, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(apk, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) md.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The versionName of the APK's binary AndroidManifest.xml (its manifest element). */
    static String versionName(File apk) throws IOException {
        byte[] xml;
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) throw new IOException(apk + " holds no AndroidManifest.xml.");
            try (InputStream in = zip.getInputStream(entry)) { xml = in.readAllBytes(); }
        }
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = null;
        for (int at = b.getShort(2) & 0xffff; at + 8 <= xml.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff, header = b.getShort(at + 2) & 0xffff;
            if (type == 0x0001) strings = strings(b, at);
            if (type != 0x0102 || strings == null) continue;
            if (!"manifest".equals(strings[b.getInt(at + 20)])) continue;
            int first = at + header + (b.getShort(at + 24) & 0xffff);
            int each = b.getShort(at + 26) & 0xffff, count = b.getShort(at + 28) & 0xffff;
            for (int i = 0; i < count; i++) {
                int a = first + i * each;
                if (!"versionName".equals(strings[b.getInt(a + 4)])) continue;
                int raw = b.getInt(a + 8);
                return strings[raw >= 0 ? raw : b.getInt(a + 16)];
            }
            break;
        }
        throw new IOException(apk + " names no versionName.");
    }

    private static String[] strings(ByteBuffer b, int at) {
        int count = b.getInt(at + 8);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int data = at + b.getInt(at + 20);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            int p = data + b.getInt(at + 28 + 4 * i);
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                int len = b.get(p) & 0xff;
                if ((len & 0x80) != 0) { len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff); p++; }
                out[i] = new String(b.array(), p + 1, len, StandardCharsets.UTF_8);
            } else {
                int len = b.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff); p += 2; }
                out[i] = new String(b.array(), p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return out;
    }

    /** The server's key (made with keytool on first start), valid for the release hosts. */
    static SSLContext tls(File dir) throws Exception {
        File key = new File(dir, "server.p12"), trust = new File(dir, "trust.p12"), cert = new File(dir, "server.crt");
        if (!key.isFile()) {
            dir.mkdirs();
            StringBuilder san = new StringBuilder();
            for (String host : HOSTS) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.github.com", "-ext", san.toString(), "-keystore", key.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", key.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            trust.delete();
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.writeString(new File(dir, "hosts").toPath(), "127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", args));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ReleaseServer APK [DIR [PORT]]");
            System.exit(2);
        }
        File dir = new File(args.length > 1 ? args[1] : "target/release");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        ReleaseServer server = new ReleaseServer(new File(args[0]), port, tls(dir));
        server.start();
        System.out.println("Serving " + server.name + " (" + server.tag + ", sha256 " + server.digest
                + ") on https://127.0.0.1:" + server.port() + "; hosts file " + new File(dir, "hosts")
                + ", trust store " + new File(dir, "trust.p12") + " (password " + PASSWORD + ")");
    }
}
