// Stand-in for the MediaSync server (not available here): the catalog and per-device state it serves.
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The loaded catalog. All fields are public and mutable; a test may change them between calls
 * (the server reads them afresh on every request and holds the Catalog's monitor while it does).
 *
 * Format of catalog.json (files named by fileName / apk.fileName live in the "files" subfolder;
 * every key is optional, lists default to empty):
 * <pre>
 * {
 *   "accounts": [ { "login": "shop", "password": "music", "pin": "1234", "deviceId": "DEMO-0001",
 *                   "active": true,
 *                   "deviceSettings": { ...the app's DeviceSettings JSON, e.g. "frequencyUpdate": 5,
 *                                       "timeZone": "Europe/Warsaw", "DeviceDaysPlay": [...] },
 *                   "favorites": [1],                        (fileIds; optional)
 *                   "expirationDate": "2020-01-01T00:00:00"  (optional; sent only while in the past)
 *               } ],
 *   "media":    [ { "fileId": 1, "fileName": "a.mp3", "originalName": "A.mp3", "title": "A",
 *                   "artist": "X", "genre": "Pop", "musicType": 1, "musicClimate": 1, "musicTempo": 2 } ],
 *   "messages": [ same shape as media ],
 *   "playlists": [ { "id": 1, "name": "Morning", "fileIds": [1, 2], "properties": 0, "blockFiltration": false } ],
 *   "schedule": { "mediaLayer": [...], "messageLayer": [...], "volumeLayer": [...],   (the app's JSON)
 *                 "defaultPlaylist": 1, "editDefaultPlaylistDate": "2024-01-01T00:00:00" },
 *   "specialLayers": [ { "id": 1, "name": "Sale", "IsActive": true, "Message": "..." } ],
 *   "tutorialMessages": [ { "id": 1, "title": "Hi", "message": "..." } ],
 *   "musicClimates": [ { "id": 1, "name": "Calm" } ],
 *   "blockOtherPlaylist": false,
 *   "apk": { "fileName": "MediaSync-2.apk", "versionCode": 2, "versionName": "2.0" }   (optional)
 * }
 * </pre>
 * The MD5 of a media/message file is computed from its bytes in files/ each time it is needed.
 */
public class Catalog {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<Account> accounts = new ArrayList<>();
    public List<MediaFile> media = new ArrayList<>();
    public List<MediaFile> messages = new ArrayList<>();
    public List<Playlist> playlists = new ArrayList<>();
    public ObjectNode schedule = MAPPER.createObjectNode();
    public List<ObjectNode> specialLayers = new ArrayList<>();
    public List<ObjectNode> tutorialMessages = new ArrayList<>();
    public List<ObjectNode> musicClimates = new ArrayList<>();
    public boolean blockOtherPlaylist;
    public Apk apk;
    /** Folder holding the files; set by load(), may be changed by a test. */
    public Path filesDir;

    /** A device account plus the state the server keeps for it. */
    public static class Account {
        public String login;
        public String password;
        public String pin;
        public String deviceId;
        public boolean active = true;
        public ObjectNode deviceSettings = MAPPER.createObjectNode();
        public String expirationDate;
        public Set<Integer> favorites = new TreeSet<>();
        /** Set by GET Playlist; null means the catalog schedule's defaultPlaylist. */
        public Integer defaultPlaylist;
        /** Set by GET Playlist; null means the catalog schedule's editDefaultPlaylistDate. */
        public String editDefaultPlaylistDate;
        /** Special layer id -> accept flag, from GET SpecialLayer/{id}. */
        public Map<Integer, Boolean> specialLayerAnswers = new HashMap<>();
        /** Tutorial ids answered with GET TutorialMessage/{id}. */
        public Set<Integer> answeredTutorials = new HashSet<>();
    }

    public static class MediaFile {
        public int fileId;
        public String fileName;
        public String originalName;
        public String title;
        public String artist;
        public String genre;
        public int musicType;
        public int musicClimate;
        public int musicTempo;
    }

    public static class Playlist {
        public int id;
        public String name;
        public List<Integer> fileIds = new ArrayList<>();
        public int properties;
        public boolean blockFiltration;
    }

    public static class Apk {
        public String fileName;
        public int versionCode;
        public String versionName;
    }

    /** Reads dir/catalog.json; files are looked up in dir/files. */
    public static Catalog load(Path dir) throws IOException {
        Catalog c = MAPPER.readValue(dir.resolve("catalog.json").toFile(), Catalog.class);
        c.filesDir = dir.resolve("files");
        return c;
    }

    public Account accountByDeviceId(String deviceId) {
        for (Account a : accounts)
            if (a.deviceId != null && a.deviceId.equals(deviceId))
                return a;
        return null;
    }

    /** A media or message entry by file name, or null. */
    public MediaFile fileByName(String fileName) {
        for (List<MediaFile> list : List.of(media, messages))
            for (MediaFile m : list)
                if (m.fileName != null && m.fileName.equals(fileName))
                    return m;
        return null;
    }

    /** The file in filesDir, or null when the name leaves the folder or the file is missing. */
    public Path file(String fileName) {
        if (fileName == null || fileName.isEmpty())
            return null;
        Path p = filesDir.resolve(fileName).normalize();
        return p.startsWith(filesDir.normalize()) && Files.isRegularFile(p) ? p : null;
    }

    /** Lower-case hex MD5 of the file's bytes, or null when the file is missing. */
    public String md5(String fileName) throws IOException {
        Path p = file(fileName);
        return p == null ? null : hex(digest(Files.readAllBytes(p)));
    }

    /** The app's JSON for a list of media or message files, hashes included. */
    public ArrayNode mediaJson(List<MediaFile> list, boolean isMessage) throws IOException {
        ArrayNode arr = MAPPER.createArrayNode();
        for (MediaFile m : list) {
            ObjectNode n = MAPPER.valueToTree(m);
            n.put("hash", md5(m.fileName));
            n.put("isMessage", isMessage);
            arr.add(n);
        }
        return arr;
    }

    /** A positive number (never 0 or 1) derived from the media list and its file hashes. */
    public long mediaHashCode() throws IOException {
        byte[] d = digest(MAPPER.writeValueAsBytes(mediaJson(media, false)));
        long h = 0;
        for (int i = 0; i < 8; i++)
            h = (h << 8) | (d[i] & 0xff);
        h &= Long.MAX_VALUE;
        return h <= 1 ? h + 2 : h;
    }

    static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
