package in.dragonbra.javasteam.standin;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesBase.CMsgIPAddress;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgClientGMSServerQuery;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverGameservers.CMsgGMSClientServerQueryResponse;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.PublishedFileDetails;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.util.Adler32;
import in.dragonbra.javasteam.util.SteamKitWebRequestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Steam's data: the folder named by the system property steam.standin, read on each
 * request (its format is in the README: accounts, apps with depot file trees, Workshop items, servers).
 * Depot manifests and chunks are computed from the files.
 */
public final class SteamFolder {
    private static final int CHUNK = 1024 * 1024;
    private static final int DEFAULT_QUERY_PORT = 27015;
    private static final Map<String, Tree> TREES = new ConcurrentHashMap<>();

    private final File root;

    private SteamFolder(File root) {
        this.root = root;
    }

    /** The folder, or null when steam.standin names none (Steam can't be reached). */
    public static SteamFolder open() {
        String path = System.getProperty("steam.standin");
        if (path == null || path.isEmpty() || !new File(path).isDirectory()) return null;
        return new SteamFolder(new File(path));
    }

    /** The folder, as a content server request reaches it. */
    public static SteamFolder reach() throws IOException {
        SteamFolder folder = open();
        if (folder == null) throw new ConnectException("Steam content servers can't be reached.");
        return folder;
    }

    private static Properties load(File file) throws IOException {
        if (!file.isFile()) return null;
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** Comma-separated unsigned ids; an absent list is empty. */
    public static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        if (list == null) return ids;
        for (String id : list.split(",")) if (!id.isBlank()) ids.add(Long.parseUnsignedLong(id.trim()));
        return ids;
    }

    public static byte[] unhex(String hex) {
        if (hex == null || hex.isBlank()) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** A non-zero number that Steam derives from the given parts (tokens, request codes, manifest ids). */
    static long derive(Object... parts) {
        long value = 0;
        byte[] hash = digest("SHA-256", Arrays.toString(parts));
        for (int i = 0; i < 8; i++) value = value << 8 | (hash[i] & 0xff);
        return value == 0 ? 1 : value;
    }

    public Properties account(String name) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) return null;
        return load(new File(root, "accounts/" + name + ".properties"));
    }

    public Properties accountById(long steamId) throws IOException {
        File[] files = new File(root, "accounts").listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) for (File file : files) {
            Properties account = load(file);
            if (steamId(account) == steamId) return account;
        }
        return null;
    }

    public static long steamId(Properties account) {
        return Long.parseUnsignedLong(account.getProperty("steamid", "0").trim());
    }

    /** Consumes an approval of a pending sign-in, given by the file accounts/NAME.approved. */
    public boolean takeApproval(String name) {
        return new File(root, "accounts/" + name + ".approved").delete();
    }

    /** A refresh token (JWT) whose subject is the account's SteamID, signed with its password. */
    public String refreshToken(String name, Properties account) {
        // Signed with HMAC-SHA256 keyed by the account password, so changing the password voids
        // every earlier token. Steam signs its tokens with its own key (EdDSA), not with the
        // password.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(("{\"iss\":\"steam\",\"sub\":\"" + Long.toUnsignedString(steamId(account))
                + "\",\"aud\":[\"client\",\"renew\"],\"iat\":" + System.currentTimeMillis() / 1000 + "}")
                .getBytes(StandardCharsets.UTF_8));
        return signed + "." + signature(account, signed);
    }

    /** Whether the token was issued for this account and its current password. */
    public boolean tokenValid(Properties account, String token) {
        // Only the signature and the subject are checked. The claims hold no exp, so a token never
        // expires here, while Steam's tokens carry an expiry.
        if (token == null || token.indexOf('.') < 0 || token.indexOf('.') == token.lastIndexOf('.')) return false;
        int end = token.lastIndexOf('.');
        if (!MessageDigest.isEqual(signature(account, token.substring(0, end)).getBytes(StandardCharsets.UTF_8),
                token.substring(end + 1).getBytes(StandardCharsets.UTF_8))) return false;
        String claims = new String(Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1, end)),
                StandardCharsets.UTF_8);
        return claims.contains("\"sub\":\"" + Long.toUnsignedString(steamId(account)) + "\"");
    }

    private static String signature(Properties account, String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(("password:" + account.getProperty("password", ""))
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private Properties app(int app) throws IOException {
        Properties properties = load(new File(root, "apps/" + app + "/app.properties"));
        return properties == null ? new Properties() : properties;
    }

    public boolean listsDepot(int app, int depot) {
        File depots = new File(root, "apps/" + app + "/depots");
        return new File(depots, Integer.toString(depot)).exists() || new File(depots, depot + ".properties").exists();
    }

    public List<Long> anonymousDepots(int app) throws IOException {
        return ids(app(app).getProperty("anonymous_depots"));
    }

    /** The app's info as Steam's app info key values, or null for an unknown app. */
    public KeyValue appInfo(int app) throws IOException {
        File depotsDir = new File(root, "apps/" + app + "/depots");
        if (!new File(root, "apps/" + app).isDirectory()) return null;
        KeyValue info = new KeyValue("appinfo", null);
        info.getChildren().add(new KeyValue("appid", Integer.toString(app)));
        KeyValue common = new KeyValue("common", null);
        common.getChildren().add(new KeyValue("name", app(app).getProperty("name", Integer.toString(app))));
        info.getChildren().add(common);
        KeyValue depots = new KeyValue("depots", null);
        TreeMap<Long, File> ids = new TreeMap<>();
        String[] names = depotsDir.list();
        if (names != null) for (String name : names) {
            String id = name.endsWith(".properties") ? name.substring(0, name.length() - 11) : name;
            if (id.matches("[0-9]+")) ids.put(Long.parseLong(id), new File(depotsDir, id));
        }
        for (Map.Entry<Long, File> entry : ids.entrySet()) {
            KeyValue depot = new KeyValue(entry.getKey().toString(), null);
            Properties config = load(new File(depotsDir, entry.getKey() + ".properties"));
            if (config == null) config = new Properties();
            KeyValue settings = new KeyValue("config", null);
            for (String key : new String[] {"oslist", "osarch", "language", "lowviolence"}) {
                if (config.containsKey(key)) settings.getChildren().add(new KeyValue(key, config.getProperty(key)));
            }
            depot.getChildren().add(settings);
            for (String key : new String[] {"dlcappid", "depotfromapp"}) {
                if (config.containsKey(key)) depot.getChildren().add(new KeyValue(key, config.getProperty(key)));
            }
            if (entry.getValue().isDirectory()) {
                KeyValue published = new KeyValue("public", null);
                published.getChildren().add(new KeyValue("gid",
                        Long.toUnsignedString(tree(entry.getKey().intValue(), entry.getValue()).gid)));
                KeyValue manifests = new KeyValue("manifests", null);
                manifests.getChildren().add(published);
                depot.getChildren().add(manifests);
            }
            depots.getChildren().add(depot);
        }
        info.getChildren().add(depots);
        return info;
    }

    public byte[] depotKey(int depot) {
        // Every connection allowed to read the depot gets this same key, hashed from the depot id
        // alone, whereas Steam's depot keys can't be worked out from the id.
        return digest("SHA-256", "depot key " + depot);
    }

    public long requestCode(int depot, long manifest) {
        return derive("manifest request", depot, manifest);
    }

    public String contentHost() {
        return "cdn." + root.getName() + ".standin";
    }

    public String cdnToken(int depot, String host) {
        // The token depends only on depot and host, so it never changes or expires here, while
        // Steam's CDN tokens come with an expiration time.
        return "?token=" + Long.toUnsignedString(derive("cdn token", depot, host), 16);
    }

    /** Depots whose properties say cdn_token=true are served only with the host's CDN token. */
    private void checkToken(int depot, String host, String token) throws IOException {
        File[] apps = new File(root, "apps").listFiles();
        if (apps != null) for (File app : apps) {
            Properties config = load(new File(app, "depots/" + depot + ".properties"));
            if (config != null && Boolean.parseBoolean(config.getProperty("cdn_token"))
                    && !cdnToken(depot, host).equals(token)) {
                throw new SteamKitWebRequestException("The content server refused the request.", 403);
            }
        }
    }

    /** Folders whose files may make up a version of the depot: app depot trees and Workshop items. */
    private List<File> candidates(int depot) throws IOException {
        List<File> found = new ArrayList<>();
        File[] apps = new File(root, "apps").listFiles();
        if (apps != null) for (File app : apps) {
            File tree = new File(app, "depots/" + depot);
            if (tree.isDirectory()) found.add(tree);
        }
        File[] items = new File(root, "workshop").listFiles((dir, name) -> name.endsWith(".properties"));
        if (items != null) for (File item : items) {
            File tree = new File(item.getPath().substring(0, item.getPath().length() - 11));
            Properties details = load(item);
            if (tree.isDirectory() && Integer.toString(depot).equals(details.getProperty("app", "").trim())) {
                found.add(tree);
            }
        }
        return found;
    }

    private Tree find(int depot, long manifest) throws IOException {
        for (File folder : candidates(depot)) {
            Tree tree = tree(depot, folder);
            if (tree.gid == manifest) return tree;
        }
        return null;
    }

    public DepotManifest manifest(int depot, long manifest, long requestCode, byte[] key, String host, String token)
            throws IOException {
        if (requestCode != requestCode(depot, manifest)) {
            throw new SteamKitWebRequestException("The manifest request code was refused.", 401);
        }
        checkToken(depot, host, token);
        Tree tree = find(depot, manifest);
        if (tree == null) throw new SteamKitWebRequestException("No such manifest.", 404);
        // Without the depot's key the file names can't be decrypted.
        return new DepotManifest(depot, manifest, !Arrays.equals(key, depotKey(depot)), tree.files);
    }

    public int chunk(int depot, ChunkData chunk, byte[] destination, byte[] key, String host, String token)
            throws IOException {
        checkToken(depot, host, token);
        String id = hex(chunk.getChunkID());
        for (File folder : candidates(depot)) {
            Slice slice = tree(depot, folder).chunks.get(id);
            if (slice == null) continue;
            // The key is only compared; no bytes are decrypted. Steam's chunks arrive encrypted,
            // so a wrong key fails at decryption there.
            if (!Arrays.equals(key, depotKey(depot))) throw new IOException("The chunk could not be decrypted.");
            try (RandomAccessFile file = new RandomAccessFile(slice.file, "r")) {
                file.seek(slice.offset);
                file.readFully(destination, 0, slice.length);
            }
            return slice.length;
        }
        throw new SteamKitWebRequestException("No such chunk.", 404);
    }

    /** Workshop items from workshop/ID.properties, their content from the folder workshop/ID. */
    public List<PublishedFileDetails> details(List<Long> ids, boolean children, boolean tags) throws IOException {
        List<PublishedFileDetails> found = new ArrayList<>();
        for (long id : ids) {
            String name = Long.toUnsignedString(id);
            Properties item = load(new File(root, "workshop/" + name + ".properties"));
            PublishedFileDetails.Builder details = PublishedFileDetails.newBuilder().setPublishedfileid(id);
            if (item == null) {
                found.add(details.setResult(EResult.FileNotFound.code()).build());
                continue;
            }
            int app = Integer.parseInt(item.getProperty("app", "0").trim());
            List<Long> linked = ids(item.getProperty("children"));
            details.setResult(EResult.OK.code()).setConsumerAppid(app).setTitle(item.getProperty("title", name))
                    .setFileType(Integer.parseInt(item.getProperty("file_type", linked.isEmpty() ? "0" : "2").trim()));
            long updated = 0;
            File content = new File(root, "workshop/" + name);
            if (content.isDirectory()) {
                Tree tree = tree(app, content);
                details.setHcontentFile(tree.gid).setFileSize(tree.size);
                updated = tree.updated / 1000;
            }
            details.setTimeUpdated((int) Long.parseLong(item.getProperty("time_updated", Long.toString(updated)).trim()));
            if (item.containsKey("file_url")) details.setFileUrl(item.getProperty("file_url"));
            if (children) for (long child : linked) details.addChildrenBuilder().setPublishedfileid(child);
            if (tags) for (String tag : item.getProperty("tags", "").split(",")) {
                if (!tag.isBlank()) details.addTagsBuilder().setTag(tag.trim());
            }
            found.add(details.build());
        }
        return found;
    }

    /** Lines of servers.txt: "IP:PORT APPID [secure]". */
    private List<String[]> servers() throws IOException {
        List<String[]> servers = new ArrayList<>();
        File list = new File(root, "servers.txt");
        if (!list.isFile()) return servers;
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) servers.add(line.trim().split("\\s+"));
        }
        return servers;
    }

    public boolean serverSecure(String address) throws IOException {
        for (String[] server : servers()) {
            if (server[0].equals(address) && Arrays.asList(server).contains("secure")) return true;
        }
        return false;
    }

    /** Answers a master server query: the listed servers of the app its filter names, up to its maximum. */
    public CMsgGMSClientServerQueryResponse serverQuery(CMsgClientGMSServerQuery query) throws IOException {
        int app = query.getAppId();
        // Only the \appid\ key of the filter text is honoured. Keys such as \map\ or \gamedir\,
        // which Steam's master server applies, are ignored.
        Matcher filter = Pattern.compile("\\\\appid\\\\([0-9]+)").matcher(query.getFilterText());
        if (filter.find()) app = Integer.parseInt(filter.group(1));
        int limit = query.getMaxServers() == 0 ? Integer.MAX_VALUE : query.getMaxServers();
        CMsgGMSClientServerQueryResponse.Builder reply = CMsgGMSClientServerQueryResponse.newBuilder()
                .setDefaultServerData(CMsgGMSClientServerQueryResponse.Server.newBuilder()
                        .setQueryPort(DEFAULT_QUERY_PORT));
        for (String[] server : servers()) {
            if (reply.getServersCount() >= limit) break;
            if (server.length < 2 || !server[1].equals(Integer.toString(app))) continue;
            int colon = server[0].lastIndexOf(':');
            int ip = 0;
            for (String octet : server[0].substring(0, colon).split("\\.")) ip = ip << 8 | Integer.parseInt(octet);
            int port = Integer.parseInt(server[0].substring(colon + 1));
            // Servers on the default query port leave it to default_server_data.
            CMsgGMSClientServerQueryResponse.Server.Builder entry = CMsgGMSClientServerQueryResponse.Server.newBuilder()
                    .setServerIp(CMsgIPAddress.newBuilder().setV4(ip));
            if (port != DEFAULT_QUERY_PORT) entry.setQueryPort(port);
            reply.addServers(entry);
        }
        return reply.build();
    }

    /** One depot version computed from a folder, cached while its files stay unchanged. */
    private static Tree tree(int depot, File folder) throws IOException {
        List<File> files = new ArrayList<>();
        walk(folder, files);
        long size = 0;
        long updated = 0;
        for (File file : files) {
            size += file.length();
            updated = Math.max(updated, file.lastModified());
        }
        String stamp = files.size() + ":" + size + ":" + updated;
        String key = depot + ":" + folder.getCanonicalPath();
        Tree cached = TREES.get(key);
        if (cached != null && cached.stamp.equals(stamp)) return cached;
        Tree built = new Tree(depot, folder, files, stamp, size, updated);
        TREES.put(key, built);
        return built;
    }

    private static void walk(File folder, List<File> into) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            into.add(child);
            if (child.isDirectory()) walk(child, into);
        }
    }

    private record Slice(File file, long offset, int length) {
    }

    private static final class Tree {
        final String stamp;
        final long size;
        final long updated;
        final long gid;
        final List<FileData> files = new ArrayList<>();
        final Map<String, Slice> chunks = new HashMap<>();

        Tree(int depot, File folder, List<File> entries, String stamp, long size, long updated) throws IOException {
            this.stamp = stamp;
            this.size = size;
            this.updated = updated;
            StringBuilder listing = new StringBuilder().append(depot);
            int prefix = folder.getPath().length() + 1;
            for (File entry : entries) {
                String name = entry.getPath().substring(prefix).replace(File.separatorChar, '/');
                if (entry.isDirectory()) {
                    files.add(new FileData(name, EnumSet.of(EDepotFileFlag.Directory), 0, new byte[20], List.of()));
                    listing.append('\n').append(name).append('/');
                    continue;
                }
                List<ChunkData> parts = new ArrayList<>();
                MessageDigest whole = sha1();
                byte[] buffer = new byte[CHUNK];
                long offset = 0;
                try (InputStream input = new FileInputStream(entry)) {
                    for (int read; (read = input.readNBytes(buffer, 0, CHUNK)) > 0; offset += read) {
                        byte[] part = Arrays.copyOf(buffer, read);
                        whole.update(part);
                        byte[] id = sha1().digest(part);
                        // Compressed and uncompressed lengths are both the byte count read,
                        // because chunks are served as the raw file bytes, while Steam's CDN
                        // serves them compressed and encrypted.
                        parts.add(new ChunkData(id, Adler32.calculate(part), offset, read, read));
                        chunks.put(hex(id), new Slice(entry, offset, read));
                    }
                }
                byte[] hash = whole.digest();
                files.add(new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), offset, hash, parts));
                listing.append('\n').append(name).append(' ').append(offset).append(' ').append(hex(hash));
            }
            gid = derive(listing.toString());
        }

        private static MessageDigest sha1() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (GeneralSecurityException missing) {
                throw new IllegalStateException(missing);
            }
        }
    }
}
