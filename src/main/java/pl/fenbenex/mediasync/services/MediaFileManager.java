/*
 * Keeps the device's media files in step with a server list. It finds storage directories,
 * downloads missing files over HTTP with a progress notification, checks each file's size and MD5,
 * and deletes files that are no longer listed or that crowd a full volume. updateMediaFiles drives
 * a run: it snapshots the file names already present, downloads default-playlist files first and
 * then the rest through downloadMedia, and recounts at the end. downloadMedia uses the
 * notification builder and manager that updateMediaFiles sets up, so it only works inside such a
 * run. Every static helper rebuilds the directory list through getDirectories, whose order decides
 * where files are looked up and placed.
 */
package pl.fenbenex.mediasync.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.exceptions.UpdateException;
import pl.fenbenex.mediasync.exceptions.UpdateExceptionCode;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.utils.AppInfo;

/**
 * Instance members carry the state of one download run (guard flag, notification, counters). The
 * static helpers keep no state and work on a freshly built directory list on each call.
 */
public class MediaFileManager {
    private final Context context;
    private final AppInfo appInfo;
    private final SharedPreferences sharedPreferences;
    private final NetPostService netPostService;
    private Logger log = LoggerFactory.getLogger(MediaFileManager.class);
    /**
     * Space one typical media file is assumed to need when isEnoughSpace decides whether a run may
     * start: 25 MiB.
     */
    private static final long AVERAGE_FILE_SIZE = 25 * 1024 * 1024;
    /**
     * Free space, 200 MiB, that every placement and space check must leave on a volume after the
     * new data is counted.
     */
    private static final long FREE_BYTES_LIMIT = 200 * 1024 * 1024;
    /**
     * Guards against overlapping runs on this instance. It is set on entry and cleared both on the
     * early no-space exit and in the finally block, so a failed run cannot leave it stuck.
     */
    private boolean isDownloading = false;

    /**
     * Assigned in updateMediaFiles before any download. downloadMedia reads it without a null
     * check, so it must not be called before a run has started.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * One-based position of the file being fetched, shown in the notification text. downloadMedia
     * increments it before the transfer and takes it back on failure, so only started downloads
     * that did not fail stay counted.
     */
    private int mFilesDownloaded;
    /**
     * Total of listed files missing at the start of the run, shown as the denominator in the
     * notification.
     */
    private int mFilesLeft;
    private static int NOTIFICATION_ID = 1;

    public MediaFileManager(Context context, AppInfo appInfo, SharedPreferences sharedPreferences, NetPostService netPostService) {
        this.context = context;
        this.appInfo = appInfo;
        this.sharedPreferences = sharedPreferences;
        this.netPostService = netPostService;
    }

    /**
     * Downloads every listed media file that is absent from all storage directories and returns
     * how many listed files are present afterwards, with messages and other media both counted. It
     * returns 0 for null input or when a run is already active. It throws UpdateException when no
     * volume has room or when a temp file cannot be placed. Any other exception is logged and ends
     * the run early, but the final count is still returned.
     */
    public int updateMediaFiles(Media[] media, Playlist defaultPlaylist, String token) throws UpdateException {
        if (media == null)
            return 0;

        // A second call made while a run is active returns 0 at once and does not wait for the
        // first run.
        if (!isDownloading) {
            isDownloading = true;
        } else {
            return 0;
        }

        // Checked before the try block, so the flag has to be cleared here; the finally block
        // below would not run for this exit.
        if (!isEnoughSpace(context)) {
            isDownloading = false;
            throw new UpdateException("no space left", UpdateExceptionCode.NO_SPACE_LEFT);
        }

        int downloaded = 0;
        int messages = 0;

        try {
            // Bare file names pooled across all directories. Membership means a file of that name
            // exists on some volume, whichever one it is.
            Set<String> filesInDeviceDirectories = filesInDirectories(context);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);

            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_download)
                    .setLargeIcon(icon)
                    .setContentTitle("MediaSync")
                    .setOngoing(true);

            mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Progress counters restart for each run because the notification text shows this
            // run's position only.
            mFilesDownloaded = 0;
            mFilesLeft = 0;

            // count files already present and files still to download
            for(Media m : media) {
                // The counts start from the files already present, so statistics posted later
                // report the library size and not just this run's downloads.
                if(filesInDeviceDirectories.contains(m.fileName)) {
                    if(m.isMessage)
                        messages++;
                    else
                        downloaded++;
                } else
                    mFilesLeft++;
            }

            // files of the default playlist are downloaded first
            if(defaultPlaylist != null) {
                // Wrapped in a set so each membership test during the pass over all media is a
                // hash lookup.
                Set<Integer> defaultPlaylistFileIds = new HashSet<>(defaultPlaylist.fileIds);
                for (Media m : media) {
                    if(defaultPlaylistFileIds.contains(m.fileId)) {
                        if (!filesInDeviceDirectories.contains(m.fileName)) {

                            if (!downloadMedia(m)) {
                                log.debug("updateMediaFiles: Failed downloading " + m.fileName);
                            } else {
                                if (m.isMessage)
                                    messages++;
                                else {
                                    downloaded++;

                                    // Statistics go out each time the running non-message total
                                    // reaches a multiple of five. For example, with 3 files
                                    // present at the start, the second successful download makes 5
                                    // and triggers a post.
                                    if (downloaded % 5 == 0)
                                        netPostService.postFileStats(token, downloaded);
                                }
                            }
                        }
                    }
                }
            }

            // Rescanned so the general pass skips files the playlist pass just fetched. Files that
            // failed in the first pass are still missing and get a second attempt here.
            filesInDeviceDirectories = filesInDirectories(context);

            for(Media m : media) {
                if(!filesInDeviceDirectories.contains(m.fileName)) {
                    if(!downloadMedia(m)) {
                        log.debug("updateMediaFiles: Failed downloading " + m.fileName);
                    } else {
                        if(m.isMessage)
                            messages++;
                        else {
                            downloaded++;

                            if(downloaded % 5 == 0)
                                netPostService.postFileStats(token, downloaded);
                        }
                    }
                }
            }
        } catch (UpdateException e) {
            // Re-thrown on purpose so the no-space code reaches the caller, while the catch below
            // swallows every other failure.
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage() == null ? "no message" : e.getMessage());
        } finally {
            // Null when the first call failed before the manager was assigned.
            if (mNotificationManager != null)
                mNotificationManager.cancelAll();

            // The return value is recounted from the disk instead of trusting the running
            // counters. Those counters include files counted before downloading and can miss
            // partial progress when an exception cut the loops short.
            downloaded = 0;
            messages = 0;
            Set<String> filesInDeviceDirectories = filesInDirectories(context);

            for(Media m : media) {
                if (filesInDeviceDirectories.contains(m.fileName)) {
                    if(m.isMessage)
                        messages++;
                    else
                        downloaded++;
                }
            }

            // Cleared last, after the recount, so a new run cannot start while this one still
            // scans the directories.
            isDownloading = false;
        }

        return downloaded + messages;
    }

    /**
     * Deletes every directory entry whose name appears in neither array, across all storage
     * directories. Listed files are kept wherever they are, and anything else there is removed.
     */
    public void cleanFiles(Media[] media, Media[] messages) {
        Set<String> s = new HashSet<>(media.length + messages.length);
        for(Media m : media)
            s.add(m.fileName);
        for(Media m : messages)
            s.add(m.fileName);
        cleanDirectories(context, s);
    }

    /**
     * Returns true when the file already exists on some volume or was downloaded and verified. It
     * returns false when no token is saved or any step fails, and only a temp-file placement
     * failure escapes as UpdateException. A file is downloaded into a temp file first and only
     * renamed to its real name after passing the checks, so a partial file never appears under a
     * listed name.
     */
    private boolean downloadMedia(Media media) throws UpdateException {
        log.debug( "Download: " + media.fileName);

        // Read on every call, so a token saved while a run is in progress takes effect for the
        // next file.
        String token = sharedPreferences.getString("saved_token", "");

        if (token.equals("")) {
            return false;
        } else {
            File file = null;
            try {
                // Only the file name is URL-encoded. The token is put into the query as it is
                // stored.
                URL url = new URL(appInfo.getServerUrl() + "update?token=" + token + "&filename=" + URLEncoder.encode(media.fileName, "UTF-8"));
                URLConnection connection = url.openConnection();
                // Ten seconds each for connecting and for every read, so a stalled server makes
                // this file fail instead of blocking the run.
                connection.setConnectTimeout(10000); //10s
                connection.setReadTimeout(10000);
                connection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                int total = 0;
                // A file already on any volume counts as success without a request body being
                // read.
                file = MediaFileManager.getFile(context, media.fileName);
                if(file == null) {
                    // The pre-increment makes the first file show as 1 of mFilesLeft. When the
                    // server sends no length, fileLength is -1 and the bar gets that as its
                    // maximum.
                    mBuilder.setProgress(fileLength, 0, false)
                            .setContentText(context.getString(R.string.download_notification_message, ++mFilesDownloaded, mFilesLeft));
                    // Issues the notification
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                    // Placed on the first volume, in directory order, that would still have 200
                    // MiB free after fileLength bytes.
                    file = MediaFileManager.getNewTempFile(context, fileLength);
                    if(file == null) {
                        throw new UpdateException("Couldn't find directory with enough space.", UpdateExceptionCode.NO_SPACE_LEFT);
                    }

                    // The final file goes into the same directory as the temp file, so the later
                    // rename stays within one volume.
                    File newFile = new File(file.getParent(), media.fileName);
                    // Canonical containment rejects a server-supplied name that resolves outside
                    // the chosen directory, for example one holding "../".
                    if (!isInDirectory(file.getParentFile(), newFile)) {
                        throw new IOException("Invalid file name: " + media.fileName);
                    }

                    InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(file);

                    byte data[] = new byte[1024];
                    int count;
                    // With reads of at most 1024 bytes, the notification is refreshed at most once
                    // per about 500 KiB, not on every read.
                    int updateProgress = 500;
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        total += count;

                        updateProgress--;
                        if(updateProgress == 0) {
                            // Updates the progress indicator every 500 reads
                            mBuilder.setProgress(fileLength, total, false);
                            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                            updateProgress = 500;
                        }
                    }

                    // Forced to full on completion because the last refresh inside the loop can
                    // lag up to 499 reads behind.
                    mBuilder.setProgress(fileLength, fileLength, false);
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                    log.debug("Downloaded: " + total + "/" + fileLength);

                    output.flush();
                    output.close();
                    input.close();

                    // The size is checked against the bytes actually read and, when the server
                    // reported it, against the content length, so a download cut short is dropped.
                    if(file.length() != total || (fileLength >= 0 && total != fileLength)) {
                        log.debug("downloadMedia: Wrong size of file!");
                        file.delete();
                    } else {
                        // The hash is compared as lowercase hex from getMD5 with an exact string
                        // match, so a server hash in another letter case fails verification.
                        if (media.hash != null) {
                            String md5 = MediaFileManager.getMD5(file);
                            log.debug(media.fileName + ": " + md5);
                            if (!md5.equals(media.hash)) {
                                log.debug("downloadMedia: Hash validation error!");
                                file.delete();
                            }
                        } else
                            log.debug("downloadMedia: Media has no hash to compare!");

                        // After a hash mismatch the temp file is already gone, so this rename does
                        // nothing and the existence check below reports the failure.
                        file.renameTo(newFile);
                    }
                    // A file that failed a check was deleted; the catch reports the failure.
                    if (!newFile.exists())
                        throw new IOException("Not verified: " + media.fileName);
                }
            } catch (IOException e) {
                log.error("Downloading IO error: " + (e.getMessage() == null ? "no error message" : e.getMessage()));

                if (file != null)
                    file.delete();

                // Undoes the pre-increment made for the notification, so the next file shows the
                // same position.
                mFilesDownloaded--;

                return false;
            } catch (Exception e) {
                log.error("Downloading error: " + (e.getMessage() == null ? "no error message" : e.getMessage()));

                if (file != null)
                    file.delete();

                mFilesDownloaded--;

                return false;
            }

            return true;
        }
    }

    /**
     * Adds the directory when it exists or can be created. A directory that mkdirs cannot create
     * is dropped silently, so callers only ever get usable paths.
     */
    private static void checkDirectory(File path, List<File> directories) {
        File dir = path;

        if (!dir.exists()) {
            if (!dir.mkdirs())
                dir = null;
        }

        if(dir != null)
            directories.add(dir);
    }

    /**
     * Builds the ordered list of places media may live. For every entry under /mnt/ and /storage/
     * whose name contains "sd", it uses that volume's app-specific files directory. Duplicates are
     * removed, the list is sorted by total volume size, largest first, and the app's internal
     * files directory is appended last as a fallback.
     */
    private static List<File> getDirectories(Context c) {
        String[] rootMountPoints = {"/mnt/", "/storage/"};
        List<File> directories = new ArrayList<>();

        for (String rootMountPoint : rootMountPoints) {
            File backBone = new File(rootMountPoint);

            File[] files = backBone.listFiles();
            if (files != null)
                for (File file : files) {
                    String name = file.getName();
                    if (name.contains("sd")) {
                        String packageName = c.getPackageName();
                        // The per-package directory on the volume, created when missing, so the
                        // app writes only under its own data path.
                        File mediaDir = new File(file.getPath(), "/Android/data/" + packageName + "/files");
                        // create path if missing
                        checkDirectory(mediaDir, directories);
                    }
                }
        }

        try {
            // Removes entries that are the same directory reached through different mount paths,
            // keeping the first one met. If resolving any path fails, the unfiltered list with its
            // duplicates is used.
            List<File> directoriesUnique = new ArrayList<>(directories.size());
            Set<String> canonicalFiles = new HashSet<>(directories.size());
            for(File f : directories) {
                String canonicalPath = f.getCanonicalPath();
                if(!canonicalFiles.contains(canonicalPath)) {
                    canonicalFiles.add(canonicalPath);
                    directoriesUnique.add(f);
                }
            }
            // Reversed before the sort. The sort is stable, so volumes of equal total size keep
            // this reversed discovery order.
            Collections.reverse(directoriesUnique);
            directories = directoriesUnique;
        } catch (IOException e) {
            LoggerFactory.getLogger(MediaFileManager.class).error("getDirectories: " + (e.getMessage() == null ? "no message" : e.getMessage()));
        }

        // largest storage first
        Collections.sort(directories, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // The long difference is reduced to its sign instead of being cast to int, which
                // could overflow for large volumes and give the wrong order.
                long r = rhs.getTotalSpace() - lhs.getTotalSpace();
                return r == 0 ? 0 : (r > 0 ? 1 : -1);
            }
        });

        // Added after sorting, so internal storage is always tried last, whatever its size.
        checkDirectory(c.getFilesDir(), directories);

        return directories;
    }

    /**
     * Returns true at the first name found on any volume, so with an empty list it returns false.
     */
    public static boolean existsAnyFile(Context context, List<String> files) {
        for(String file : files)
            if(MediaFileManager.getFile(context, file) != null)
                return true;

        return false;
    }

    /**
     * Returns the first existing match in directory order, so a name present on two volumes
     * resolves to the larger one. Names that escape the directory are never returned.
     */
    public static File getFile(Context c, String filename) {
        for (File dir : getDirectories(c)) {
            File path = new File(dir.getPath(), filename);
            if (isInDirectory(dir, path) && path.exists())
                return path;
        }
        return null;
    }

    /**
     * The separator is appended before the prefix test so that a sibling such as ".../files2" does
     * not count as inside ".../files". If either path cannot be resolved, the file is treated as
     * outside.
     */
    private static boolean isInDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String target = f.getCanonicalPath();
            // For example, with base "/a/files", the target "/a/files/x.mp4" passes, while
            // "/a/files2/x.mp4" fails because it does not start with "/a/files/".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a path, without creating the file, in the first directory that keeps at least 200
     * MiB free after size bytes. For example, 300 MiB free and a 90 MiB file leaves 210 MiB, so it
     * qualifies. It returns null when no directory qualifies.
     */
    public static File getNewFile(Context c, String filename, long size) {
        for (File dir : getDirectories(c)) {
            long bytesAvailable = dir.getFreeSpace();
            if(bytesAvailable - size >= FREE_BYTES_LIMIT) {
                return new File(dir.getPath(), filename);
            }
        }
        return null;
    }

    /**
     * Every download uses the same temp name, which only works because one run downloads one file
     * at a time.
     */
    public static File getNewTempFile(Context c, long size) {
        return getNewFile(c, "temp.md", size);
    }

    /**
     * Joins every file in the internal logs directory, in path-name order, into a new file with a
     * random name in that same directory. The new file is created after the listing, so it is not
     * part of its own contents. It returns null when writing fails.
     */
    public static File getLogFile(Context c) {
        File logDir = new File(c.getFilesDir().toString() + "/logs");
        File [] files = logDir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return file1.toString().compareTo(file2.toString());
            }
        });
        UUID guid = UUID.randomUUID();
        File logFile = new File(c.getFilesDir().toString() + "/logs/" + guid.toString() + ".txt");
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)));
            for (File file : files) {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = in.readLine()) != null) {
                    out.write(line);
                    out.newLine();
                }
                in.close();
            }
            out.close();
        } catch (IOException e) {
            LoggerFactory.getLogger(MediaFileManager.class).error("Log file write failed: " + e.toString());
            logFile = null;
        }

        return logFile;
    }

    /**
     * True when some directory would still keep 200 MiB free after one 25 MiB file. For example,
     * 230 MiB free leaves 205 MiB and passes, while 220 MiB free leaves 195 MiB and fails.
     */
    public static boolean isEnoughSpace(Context c) {
        for (File dir : getDirectories(c)) {
            long bytesAvailable = dir.getFreeSpace();
            bytesAvailable -= AVERAGE_FILE_SIZE;
            if(bytesAvailable >= FREE_BYTES_LIMIT)
                return true;
        }

        return false;
    }

    private static void filesInDirectory(File dir, Set<String> result) {
        // The listing is null when the directory cannot be read.
        String[] names = dir.list();
        if (names != null)
            for(String f : names)
                result.add(f);
    }

    /**
     * A name that occurs on several volumes appears once in the set, which holds only names, not
     * paths.
     */
    public static Set<String> filesInDirectories(Context c) {
        Set<String> result = new HashSet<>();
        for (File dir : getDirectories(c))
            filesInDirectory(dir, result);
        return result;
    }

    /**
     * Deletes each entry whose name is not in the keep set, including the shared temp file when it
     * is left over.
     */
    private static void cleanDirectory(File dir, Set<String> s) {
        File[] files = dir.listFiles();
        if (files != null)
            for(File f : files) {
                if(!s.contains(f.getName())) {
                    f.delete();
                }
            }
    }

    public static void cleanDirectories(Context c, Set<String> s) {
        for (File dir : getDirectories(c))
            cleanDirectory(dir, s);
    }

    /**
     * Deletes entries in listing order, checking free space again before each one, and stops as
     * soon as the directory has 200 MiB free again. Which files go depends only on that order, not
     * on size or age.
     */
    private static void cleanFullDirectory(File dir) {
        Logger log = LoggerFactory.getLogger(MediaFileManager.class);
        long bytesAvailable = dir.getFreeSpace();
        if(bytesAvailable < FREE_BYTES_LIMIT) {
            File[] files = dir.listFiles();
            for (File f : files) {
                bytesAvailable = dir.getFreeSpace();
                if(bytesAvailable < FREE_BYTES_LIMIT) {
                    log.debug("cleanFullDirectory: " + f.getPath());
                    f.delete();
                } else
                    break;
            }
        }
    }

    /**
     * The first directory in the list, the largest volume, is never trimmed. All the others are.
     */
    public static void cleanFullDirectories(Context c) {
        File dirs[] = getDirectories(c).toArray(new File[0]);
        for (int i = 0; i < dirs.length; i++)
            if(i != 0)
                cleanFullDirectory(dirs[i]);
    }

    /**
     * Returns the CRC-32 checksum of the file's bytes, read in 64 KiB blocks. A real checksum fits
     * in 0 to 2^32-1, so -1 can mark a read failure.
     */
    private static long getCRC32(File f) {
        Logger log = LoggerFactory.getLogger(MediaFileManager.class);
        try
        {
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[0x10000];

            for (int rd; (rd = is.read(buffer)) != -1; ) {
                crc.update(buffer, 0, rd);
            }

            return crc.getValue();
        }
        catch (FileNotFoundException e) {
            log.error("getCRC32: file not found " + f.getPath());
            return -1;
        }
        catch (IOException e) {
            log.error("getCRC32: IOException");
            return -1;
        }
    }

    /**
     * Returns the file's MD5 as lowercase hex, read in 64 KiB blocks, or an empty string when the
     * file cannot be read or MD5 is unavailable.
     */
    private static String getMD5(File f) {
        Logger log = LoggerFactory.getLogger(MediaFileManager.class);
        try
        {
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[0x10000];

            for (int rd; (rd = is.read(buffer)) != -1; ) {
                md.update(buffer, 0, rd);
            }
            is.close();

            byte[] mdbytes = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            // Each byte is masked to 0 to 255 and padded to two digits. For example, byte 0x0A
            // gives "a" from toHexString, which becomes "0a", so the result is always 32
            // characters long.
            for (int i = 0; i < mdbytes.length; i++) {
                String s = Integer.toHexString(0xff & mdbytes[i]);
                if(s.length() == 1)
                    sb.append('0');
                sb.append(s);
            }

            return sb.toString();
        } catch (FileNotFoundException e) {
            log.error("getCRC32: file not found " + f.getPath());
            return "";
        } catch (IOException e) {
            log.error("getCRC32: IOException");
            return "";
        } catch (NoSuchAlgorithmException e) {
            log.error("getCRC32: NoSuchAlgorithmException");
            return "";
        }
    }
}
