/*
 * Builds the player's in-game profile (name, country, language, avatar and a 64-bit Steam ID) from
 * app preferences, cached data from a linked Steam account and the device locale, and writes it
 * into a game library's cfg folder. compute gathers everything into a Snapshot, and snapshot
 * prefers a Bundle from SteamIdentityProvider, falling back to compute when that fails. saveSteam
 * caches fetched Steam data under the owning ID in "steam_for", and compute uses that cache only
 * while it matches the currently linked ID. install turns a Snapshot into a key-values text file
 * plus raw RGBA avatar files, and the language helpers use a marker file so a language command is
 * emitted only when the chosen language changes.
 */
package com.calvinor.flat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class PlayerProfile {

    /**
     * Resolved player name: exec equals value for custom and Steam names and is null for the
     * "unnamed" fallback, and source is one of the SOURCE_ constants.
     */
    public static final class Name {
        final String value;
        final String exec;
        final String source;

        public Name(String value, String exec, String source) {
            this.value = value;
            this.exec = exec;
            this.source = source;
        }
    }

    /**
     * Fetched Steam account data that saveSteam reads; a non-null avatarHash combined with a null
     * hash argument there means the stored Steam avatar is removed.
     */
    public static final class SteamInfo {
        final long steamId;
        String name;
        String country;
        byte[] avatarHash;

        public SteamInfo(long steamId) {
            this.steamId = steamId;
        }
    }

    /**
     * One resolved profile; toBundle and fromBundle use the same keys, so a round trip keeps every
     * field.
     */
    public static final class Snapshot {
        String name;
        String execName;
        String nameSource;
        String country;
        String countrySource;
        String language;
        boolean linked;
        boolean avatarEnabled;
        long steamId64;
        String avatarPath;
        String avatarSource;
        String defaultAvatarPath;
        String steamName;
        long steamFetched;

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("name", name);
            b.putString("exec_name", execName);
            b.putString("name_source", nameSource);
            b.putString("country", country);
            b.putString("country_source", countrySource);
            b.putString("language", language);
            b.putBoolean("linked", linked);
            b.putBoolean("avatar_enabled", avatarEnabled);
            b.putLong("steamid64", steamId64);
            b.putString("avatar_path", avatarPath);
            b.putString("avatar_source", avatarSource);
            b.putString("default_avatar_path", defaultAvatarPath);
            b.putString("steam_name", steamName);
            b.putLong("steam_fetched", steamFetched);
            return b;
        }

        /**
         * Missing keys fall back to null, false or 0, except language ("") and avatar_enabled
         * (true). A missing name or country or a zero ID throws, which snapshot catches so it can
         * fall back to compute.
         */
        public static Snapshot fromBundle(Bundle b) {
            Snapshot s = new Snapshot();
            s.name = b.getString("name"); s.execName = b.getString("exec_name");
            s.nameSource = b.getString("name_source"); s.country = b.getString("country");
            s.countrySource = b.getString("country_source");
            s.language = b.getString("language", "");
            s.linked = b.getBoolean("linked"); s.avatarEnabled = b.getBoolean("avatar_enabled", true);
            s.steamId64 = b.getLong("steamid64");
            s.avatarPath = b.getString("avatar_path"); s.avatarSource = b.getString("avatar_source");
            s.defaultAvatarPath = b.getString("default_avatar_path");
            s.steamName = b.getString("steam_name"); s.steamFetched = b.getLong("steam_fetched");
            if (s.name == null || s.country == null || s.steamId64 == 0) {
                throw new IllegalStateException("Incomplete profile");
            }
            return s;
        }
    }

    /**
     * Edge length of every written avatar; each RGBA file is therefore 12 + 184 * 184 * 4 = 135436
     * bytes.
     */
    static final int AVATAR_SIZE = 184;
    /**
     * 64-bit ID with account number 0 in the public universe, individual type and desktop
     * instance; local IDs are offsets from it.
     */
    static final long STEAM_BASE = 76561197960265728L;
    static final String PREFS = "player_profile";
    static final String COUNTRY_KEY = "country";
    static final String LANGUAGE_KEY = "language";
    static final String AVATAR_KEY = "avatar_enabled";
    static final String STEAM_ATTEMPT = "steam_attempt";
    static final String STEAM_FETCHED = "steam_fetched";
    static final String SOURCE_CUSTOM = "custom";
    static final String SOURCE_STEAM = "steam";
    static final String SOURCE_DEVICE = "device";
    static final String SOURCE_DEFAULT = "default";
    static final String SOURCE_NONE = "none";
    static final String AVATAR_FILE = "calvinor_avatar.rgba";
    static final String DEFAULT_AVATAR_FILE = "calvinor_avatar_default.rgba";
    static final String PROFILE_CONFIG = "calvinor_profile.txt";

    /**
     * Finds the first string-valued "sub" claim of 1 to 20 digits in the decoded JWT payload; this
     * is a regex match, not a JSON parse.
     */
    private static final Pattern SUB = Pattern.compile(
            "\"sub\"\\s*:\\s*\"(\\d{1,20})\"");
    private static final String STEAM_ACCOUNT = "steam_account";
    private static final String STEAM_ID = "steam_id64";
    private static final String STEAM_NAME = "steam_name";
    private static final String STEAM_COUNTRY = "steam_country";
    private static final String STEAM_FOR = "steam_for";
    private static final String STEAM_AVATAR_HASH = "steam_avatar_hash";
    private static final String LANGUAGE_MARKER = ".calvinor_language_applied";

    private PlayerProfile() {}

    /**
     * Accepts exactly three dot-separated parts and decodes only the middle one with the URL-safe
     * Base64 alphabet, rejecting payloads longer than 16384 characters. The subject is parsed as
     * unsigned, so a 20-digit value above 2^64 - 1 throws, and that or any bad Base64 is caught
     * and returns null. Only individual desktop IDs are returned.
     */
    public static Long jwtSubject(String jwt) {
        if (jwt == null) return null;
        try {
            String[] parts = jwt.split("\\.", -1);
            if (parts.length != 3 || parts[1].isEmpty() || parts[1].length() > 16384) return null;
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher m = SUB.matcher(json);
            if (!m.find()) return null;
            long sub = Long.parseUnsignedLong(m.group(1));
            return isIndividualSteamId(sub) ? sub : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Drops quotes, control, format and surrogate code points, trims the rest, caps it at 31 UTF-8
     * bytes and then validates it, returning null when validation fails.
     */
    public static String steamName(String raw) {
        if (raw == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length();) {
            int c = raw.codePointAt(i);
            i += Character.charCount(c);
            int type = Character.getType(c);
            if (c == '"' || Character.isISOControl(c) || type == Character.FORMAT
                    || type == Character.SURROGATE) continue;
            sb.appendCodePoint(c);
        }
        String clean = sb.toString().trim();
        StringBuilder result = new StringBuilder();
        int bytes = 0;
        // Truncate to at most 31 UTF-8 bytes without splitting a code point.
        for (int i = 0; i < clean.length();) {
            int c = clean.codePointAt(i);
            // Byte cost of this code point: 1 for ASCII, up to 4 for supplementary characters.
            // With eleven 3-byte characters, ten fit in 30 bytes and the eleventh would make 33,
            // so the loop stops there.
            int n = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > 31) break;
            bytes += n;
            i += Character.charCount(c);
            result.appendCodePoint(c);
        }
        try {
            return PlayerName.validate(result.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A custom name that fails validation is ignored silently, so the Steam name and then
     * "unnamed" are used in that order.
     */
    public static Name name(String custom, String steamName) {
        if (custom != null) {
            try {
                String name = PlayerName.validate(custom);
                return new Name(name, name, SOURCE_CUSTOM);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return steamName != null
                ? new Name(steamName, steamName, SOURCE_STEAM)
                : new Name("unnamed", null, SOURCE_DEFAULT);
    }

    public static String country(String raw) {
        String code = countryOrNull(raw);
        if (code == null) {
            throw new IllegalArgumentException(
                    "Enter a two-letter country code, such as US or DE.");
        }
        return code;
    }

    /**
     * Uppercases with Locale.ROOT so the result does not depend on the device locale. For example
     * " de " becomes "DE", while "DEU" or "D1" give null.
     */
    public static String countryOrNull(String raw) {
        if (raw == null) return null;
        String code = raw.trim().toUpperCase(Locale.ROOT);
        return code.matches("[A-Z]{2}") ? code : null;
    }

    /**
     * Precedence is a valid Steam country, then a valid device country, then "US".
     */
    public static String automaticCountry(String steam, String device) {
        String steamCountry = countryOrNull(steam);
        if (steamCountry != null) return steamCountry;
        String deviceCountry = countryOrNull(device);
        return deviceCountry != null ? deviceCountry : "US";
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; a"b\c
     * becomes a\"b\\c.
     */
    public static String quote(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Emits a quoted root name, then braces around tab-separated quoted key/value lines in the
     * map's iteration order. Every value must be non-null, because quote calls replace on it.
     */
    public static String keyValues(String root, Map<String, String> values) {
        StringBuilder text = new StringBuilder()
                .append('"').append(quote(root)).append("\"\n{\n");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text.append("\t\"").append(quote(entry.getKey()))
                    .append("\"\t\"").append(quote(entry.getValue())).append("\"\n");
        }
        return text.append("}\n").toString();
    }

    /**
     * The LinkedHashMap fixes the key order starting with version "1", and the ID is printed
     * unsigned in decimal.
     */
    public static String profileText(Snapshot s) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("version", "1");
        values.put("name", s.name);
        values.put("steamid64", Long.toUnsignedString(s.steamId64));
        values.put("linked", s.linked ? "1" : "0");
        values.put("country", s.country);
        values.put("language", s.language);
        values.put("avatar", s.avatarEnabled ? "1" : "0");
        return keyValues("GModProfile", values);
    }

    // "GMAV" header, little-endian width and height, then RGBA bytes per pixel.
    public static byte[] rgbaFile(int width, int height, int[] pixels) {
        // The check guarantees the buffer size below matches the pixel count exactly.
        if (width <= 0 || height <= 0 || pixels == null || pixels.length != width * height) {
            throw new IllegalArgumentException("Avatar pixels do not match the size");
        }
        ByteBuffer b = ByteBuffer.allocate(12 + pixels.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put("GMAV".getBytes(StandardCharsets.US_ASCII)).putInt(width).putInt(height);
        // Android packs pixels as ARGB, with alpha in bits 24-31 and red, green and blue below it;
        // this reorders them to R, G, B, A, so 0x80FF0000 is written as FF 00 00 80.
        for (int argb : pixels) {
            b.put((byte) (argb >> 16)).put((byte) (argb >> 8))
                    .put((byte) argb).put((byte) (argb >>> 24));
        }
        return b.array();
    }

    /**
     * Two lowercase hex digits per byte, but the result is null unless at least one byte is
     * non-zero.
     */
    public static String avatarHex(byte[] hash) {
        if (hash == null) return null;
        StringBuilder hex = new StringBuilder();
        boolean known = false;
        for (byte b : hash) {
            known |= b != 0;
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return known ? hex.toString() : null;
    }

    /**
     * Returns "" when no language is set, when it equals the already-applied value or when
     * gmodCode does not know it. Otherwise returns one gmod_language line spelled as
     * installedSpelling picks from the localization file list.
     */
    public static String languageCommand(String language, String applied, String[] files) {
        if (language == null || language.isEmpty() || language.equals(applied)) return "";
        String key = SteamLanguages.gmodCode(language);
        if (key == null) return "";
        return "gmod_language \"" + SteamLanguages.installedSpelling(key, files) + "\"\n";
    }

    /**
     * Private preferences file holding the cached Steam data and the profile choices read by
     * compute.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static File dir(Context context) {
        return new File(context.getFilesDir(), "profile");
    }

    public static File customAvatar(Context context) {
        return new File(dir(context), "avatar_custom.png");
    }

    public static File steamAvatar(Context context) {
        return new File(dir(context), "avatar_steam.png");
    }

    public static File defaultAvatar(Context context) {
        return new File(dir(context), "avatar_default.png");
    }

    // Public universe, individual account type, desktop instance, non-zero account number.
    public static boolean isIndividualSteamId(long id) {
        // Bit layout from the top is universe (8 bits), account type (4 bits), instance (20 bits)
        // and account number (32 bits). STEAM_BASE + 1 passes, and STEAM_BASE itself fails on the
        // zero account.
        return id >>> 56 == 1 && ((id >>> 52) & 15) == 1 && ((id >>> 32) & 0xfffff) == 1
                && (id & 0xffffffffL) != 0;
    }

    // Local IDs use account numbers in the top quarter of the 32-bit range.
    public static boolean isLocalSteamId(long id) {
        // Accepts accounts 0xc0000000 through 0xffffffff. Such IDs also pass isIndividualSteamId,
        // because adding at most 0xffffffff to STEAM_BASE never carries into the instance bits.
        long account = id - STEAM_BASE;
        return account >= 0xc0000000L && account <= 0xffffffffL;
    }

    public static long localSteamId(int seed) {
        // Masking the seed to 30 bits keeps the result in the local range; a seed of -1 gives
        // account 0xffffffff.
        return STEAM_BASE + 0xc0000000L + (seed & 0x3fffffffL);
    }

    private static File localIdFile(Context context) {
        return new File(dir(context), "local_steamid");
    }

    /**
     * Returns the stored local ID unless force is set, otherwise draws a random one and stores it
     * through a temp file and a move. Without force, the move refuses to overwrite, so an ID
     * written meanwhile by another writer is returned instead. An existing file that is unreadable
     * or out of range is overwritten directly. If writing fails, the new ID is returned unsaved,
     * so the next call may produce a different one.
     */
    public static synchronized long localSteamId(Context context, boolean force) {
        File file = localIdFile(context);
        if (!force) {
            Long existing = readLocalId(file);
            if (existing != null) return existing;
        }
        long id = localSteamId(new SecureRandom().nextInt());
        try {
            Storage.mkdir(file.getParentFile());
            File temp = new File(file.getPath() + ".tmp");
            Files.write(temp.toPath(),
                    (Long.toUnsignedString(id) + "\n").getBytes(StandardCharsets.UTF_8));
            if (force) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return id;
            }
            try {
                Files.move(temp.toPath(), file.toPath());
                return id;
            } catch (FileAlreadyExistsException exists) {
                Files.deleteIfExists(temp.toPath());
                Long winner = readLocalId(file);
                if (winner == null) {
                    Files.write(file.toPath(),
                            (Long.toUnsignedString(id) + "\n").getBytes(StandardCharsets.UTF_8));
                    return id;
                }
                return winner;
            }
        } catch (IOException e) {
            Log.w("GDroid", "Local profile ID not saved");
            return id;
        }
    }

    /**
     * Yields null for a missing file, text that is not an unsigned number, or an ID outside the
     * local range.
     */
    private static Long readLocalId(File file) {
        try {
            long id = Long.parseUnsignedLong(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            return isLocalSteamId(id) ? id : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Ignores an empty account or a non-individual ID; commit writes synchronously, so
     * linkedSteamId can read the pair back at once.
     */
    public static void rememberSteamId(Context context, String account, long steamId) {
        if (account == null || account.isEmpty() || !isIndividualSteamId(steamId)) return;
        prefs(context).edit()
                .putString(STEAM_ACCOUNT, account)
                .putString(STEAM_ID, Long.toUnsignedString(steamId))
                .commit();
    }

    /**
     * Runs entirely under the SteamCredentialStore class lock and returns null when there is no
     * saved session. The cached ID is used only if it was remembered for the same account name;
     * otherwise the ID is taken from the token's subject and cached. Any exception while reading
     * the token yields null.
     */
    public static Long linkedSteamId(Context context) {
        synchronized (SteamCredentialStore.class) {
            SteamCredentialStore store = new SteamCredentialStore(context);
            if (!store.hasSavedSession()) return null;
            String account = store.username();
            SharedPreferences prefs = prefs(context);
            if (account.equals(prefs.getString(STEAM_ACCOUNT, ""))) {
                try {
                    long id = Long.parseUnsignedLong(prefs.getString(STEAM_ID, ""));
                    if (isIndividualSteamId(id)) return id;
                } catch (NumberFormatException ignored) {
                }
            }
            try {
                String jwt = store.token(account);
                if (jwt == null) return null;
                Long id = jwtSubject(jwt);
                if (id == null) return null;
                rememberSteamId(context, account, id);
                return id;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Cached Steam name, country and avatar belong to this ID only when "steam_for" holds its
     * unsigned decimal form.
     */
    public static boolean steamCacheFor(SharedPreferences prefs, long steamId) {
        return Long.toUnsignedString(steamId).equals(prefs.getString(STEAM_FOR, ""));
    }

    /**
     * Order matters: the linked ID decides whether the Steam cache may be used, and an unlinked
     * player gets the persisted local ID instead. The custom name comes from the "settings"
     * preferences.
     */
    public static Snapshot compute(Context context) {
        SharedPreferences player = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences profile = prefs(context);
        Snapshot s = new Snapshot();
        Long steamId = linkedSteamId(context);
        s.linked = steamId != null;
        s.steamId64 = s.linked ? steamId : localSteamId(context, false);
        boolean steamCache = s.linked && steamCacheFor(profile, steamId);
        // The cached name is sanitized again on read, so a stored value that fails the rules
        // becomes null.
        s.steamName = steamCache ? steamName(profile.getString(STEAM_NAME, null)) : null;
        s.steamFetched = steamCache ? profile.getLong(STEAM_FETCHED, 0) : 0;
        Name name = name(player.getString("gmod_player_name", null), s.steamName);
        s.name = name.value; s.execName = name.exec; s.nameSource = name.source;
        String customCountry = countryOrNull(profile.getString(COUNTRY_KEY, null));
        String steamCountry = steamCache ? countryOrNull(profile.getString(STEAM_COUNTRY, null)) : null;
        String deviceCountry = countryOrNull(Locale.getDefault().getCountry());
        s.country = customCountry != null ? customCountry : automaticCountry(steamCountry, deviceCountry);
        // The source follows the same precedence as the value: custom, Steam, device, then default
        // "US".
        s.countrySource = customCountry != null ? SOURCE_CUSTOM
                : steamCountry != null ? SOURCE_STEAM
                : deviceCountry != null ? SOURCE_DEVICE : SOURCE_DEFAULT;
        s.language = SteamLanguages.gmodKey(profile.getString(LANGUAGE_KEY, ""));
        s.avatarEnabled = profile.getBoolean(AVATAR_KEY, true);
        File custom = customAvatar(context), steam = steamAvatar(context),
                def = defaultAvatar(context);
        // A custom picture wins, a Steam picture is used only while the cache matches the linked
        // ID, and otherwise there is no avatar path.
        if (custom.isFile()) {
            s.avatarPath = custom.getPath(); s.avatarSource = SOURCE_CUSTOM;
        } else if (steamCache && steam.isFile()) {
            s.avatarPath = steam.getPath(); s.avatarSource = SOURCE_STEAM;
        } else {
            s.avatarSource = SOURCE_NONE;
        }
        s.defaultAvatarPath = def.isFile() ? def.getPath() : null;
        return s;
    }

    /**
     * IOException or any RuntimeException, including fromBundle's IllegalStateException for an
     * incomplete profile, makes this compute the profile locally.
     */
    public static Snapshot snapshot(Context context) {
        try {
            return Snapshot.fromBundle(SteamIdentityProvider.profile(context));
        } catch (IOException | RuntimeException unavailable) {
            Log.w("GDroid", "Profile read locally: launcher provider unavailable");
            return compute(context);
        }
    }

    /**
     * A refetch for the same owner keeps the previous name and country when the new ones are empty
     * or invalid, while a different owner clears them. The avatar file is deleted when the account
     * reports a hash but none was given, replaced when a bitmap is given, and otherwise kept only
     * for the same owner. Preferences are committed last, so if savePng throws, none of these
     * edits are stored.
     */
    public static void saveSteam(Context context, SteamInfo info, String hash, Bitmap avatar)
            throws IOException {
        SharedPreferences prefs = prefs(context);
        String owner = Long.toUnsignedString(info.steamId);
        boolean sameOwner = owner.equals(prefs.getString(STEAM_FOR, ""));
        SharedPreferences.Editor edit = prefs.edit()
                .putString(STEAM_FOR, owner)
                .putLong(STEAM_FETCHED, System.currentTimeMillis());
        if (info.name != null && !info.name.isEmpty()) edit.putString(STEAM_NAME, info.name);
        else if (!sameOwner) edit.remove(STEAM_NAME);
        if (countryOrNull(info.country) != null) {
            edit.putString(STEAM_COUNTRY, countryOrNull(info.country));
        } else if (!sameOwner) {
            edit.remove(STEAM_COUNTRY);
        }
        File target = steamAvatar(context);
        if (info.avatarHash != null && hash == null) {
            Files.deleteIfExists(target.toPath());
            edit.remove(STEAM_AVATAR_HASH);
        } else if (avatar != null) {
            savePng(squareAvatar(avatar), target);
            edit.putString(STEAM_AVATAR_HASH, hash);
        } else if (!sameOwner) {
            Files.deleteIfExists(target.toPath());
            edit.remove(STEAM_AVATAR_HASH);
        }
        edit.commit();
    }

    /**
     * True only when the stored avatar was saved for this owner with this exact hash and the file
     * still exists.
     */
    public static boolean hasSteamAvatar(Context context, long steamId, String hash) {
        SharedPreferences prefs = prefs(context);
        return hash != null && steamCacheFor(prefs, steamId)
                && hash.equals(prefs.getString(STEAM_AVATAR_HASH, ""))
                && steamAvatar(context).isFile();
    }

    /**
     * Center-crops to the shorter edge, then scales to 184 with filtering in ARGB_8888. A 300x200
     * image is cropped from x 50 to 200x200, then scaled. An input already 184 square in ARGB_8888
     * is returned as is.
     */
    public static Bitmap squareAvatar(Bitmap avatar) {
        int edge = Math.min(avatar.getWidth(), avatar.getHeight());
        if (edge != avatar.getWidth() || edge != avatar.getHeight()) {
            avatar = Bitmap.createBitmap(avatar, (avatar.getWidth() - edge) / 2,
                    (avatar.getHeight() - edge) / 2, edge, edge);
        }
        if (edge == AVATAR_SIZE && avatar.getConfig() == Bitmap.Config.ARGB_8888) {
            return avatar;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(avatar, AVATAR_SIZE, AVATAR_SIZE, true);
        if (scaled.getConfig() != Bitmap.Config.ARGB_8888) {
            scaled = scaled.copy(Bitmap.Config.ARGB_8888, false);
        }
        return scaled;
    }

    /**
     * Writes and syncs a temp file before replacing the destination, so the destination path holds
     * either the old file or a complete new one.
     */
    public static void savePng(Bitmap avatar, File destination) throws IOException {
        Storage.mkdir(destination.getParentFile());
        File temp = new File(destination.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            if (!avatar.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Could not save the picture");
            }
            out.getFD().sync();
        }
        Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the profile text, then the avatar (removed when avatars are disabled or there is no
     * path), then the default avatar, all under library/cfg.
     */
    public static void install(File library, Snapshot s) throws IOException {
        File cfg = new File(library, "cfg");
        Storage.atomicText(new File(cfg, PROFILE_CONFIG), profileText(s));
        writeAvatar(new File(cfg, AVATAR_FILE),
                s.avatarEnabled ? s.avatarPath : null);
        writeAvatar(new File(cfg, DEFAULT_AVATAR_FILE), s.defaultAvatarPath);
    }

    /**
     * A null source or a file that BitmapFactory cannot decode deletes any earlier output, so a
     * stale avatar does not remain.
     */
    private static void writeAvatar(File out, String source) throws IOException {
        Bitmap avatar = source == null ? null : BitmapFactory.decodeFile(source);
        if (avatar == null) {
            Files.deleteIfExists(out.toPath());
            return;
        }
        avatar = squareAvatar(avatar);
        int[] pixels = new int[AVATAR_SIZE * AVATAR_SIZE];
        // The stride equals the width, so the array is filled row by row with no gaps, as rgbaFile
        // expects.
        avatar.getPixels(pixels, 0, AVATAR_SIZE, 0, 0, AVATAR_SIZE, AVATAR_SIZE);
        Storage.atomicBytes(out, rgbaFile(AVATAR_SIZE, AVATAR_SIZE, pixels));
    }

    /**
     * A missing marker leaves applied null, so any known language produces a command; list returns
     * null when the localization folder does not exist.
     */
    public static String languageCommand(File library, File game, String language) {
        String applied = null;
        try {
            applied = new String(Files.readAllBytes(new File(library,
                    "cfg/" + LANGUAGE_MARKER).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        return languageCommand(language, applied,
                new File(game, "garrysmod/resource/localization").list());
    }

    /**
     * Null is stored as an empty line, which reads back as ""; a write failure is only logged, so
     * the command is emitted again on the next launch.
     */
    public static void languageApplied(File library, String language) {
        try {
            Storage.atomicText(new File(library, "cfg/" + LANGUAGE_MARKER),
                    (language == null ? "" : language) + "\n");
        } catch (IOException e) {
            Log.w("GDroid", "Profile language marker not saved", e);
        }
    }
}
