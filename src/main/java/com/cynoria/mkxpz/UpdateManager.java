/*
 * Fetches a small JSON manifest over HTTPS, downloads and hashes a ZIP package, extracts it into a
 * work directory, and then moves it as one unit into a per-version container under
 * files/launcher/versions. Which install is in use is kept in SharedPreferences as active,
 * previous, pending and failed entries. The intended order is fetchManifest, then needsUpdate and
 * isBlocked, then install. After a launch, markLaunchHealthy confirms the new version and deletes
 * the other containers. If the launch is not confirmed, rollbackUnconfirmedLaunch restores the
 * previous install and blocks the new package hash.
 */
package com.cynoria.mkxpz;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Download, verification and atomic activation of MKXP-Z project updates. */
public final class UpdateManager {

    /**
     * Manifest endpoint; open() demands HTTPS both for this URL and for every redirect target it
     * follows.
     */
    public static final String VERSION_URL = "https://updates.example/version.json";

    /**
     * Preference keys. ACTIVE_* back getActive. PREVIOUS_* exist only between an install and its
     * confirmation or rollback. PENDING_SHA marks an unconfirmed install. FAILED_SHA is the hash
     * isBlocked reports.
     */
    private static final String PREFS = "launcher_state";
    private static final String ACTIVE_VERSION = "active_version";
    private static final String ACTIVE_SHA = "active_sha";
    private static final String ACTIVE_PATH = "active_path";
    private static final String PREVIOUS_VERSION = "previous_version";
    private static final String PREVIOUS_SHA = "previous_sha";
    private static final String PREVIOUS_PATH = "previous_path";
    private static final String PENDING_SHA = "pending_sha";
    private static final String FAILED_SHA = "failed_sha";

    /**
     * Limits work out to 256 KiB for the manifest, 8 GiB for the archive and 16 GiB summed over
     * all extracted entries. The L suffixes keep the products in long arithmetic, where int would
     * overflow.
     */
    private static final long MAX_MANIFEST_BYTES = 256L * 1024L;
    private static final long MAX_ARCHIVE_BYTES = 8L * 1024L * 1024L * 1024L;
    private static final long MAX_EXTRACTED_BYTES = 16L * 1024L * 1024L * 1024L;
    private static final int MAX_ZIP_ENTRIES = 250_000;

    /**
     * The total is -1 when unknown: downloadArchive passes it without a Content-Length, and
     * extractZip always does, with the entry count as done.
     */
    public interface Progress {
        void update(String text, long done, long total);
    }

    public static final class Manifest {
        public final String version;
        public final URL downloadUrl;
        public final String executable;
        public final String sha256;

        private Manifest(String version, URL downloadUrl, String executable, String sha256) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.executable = executable;
            this.sha256 = sha256;
        }

        /**
         * Each field must be non-empty after trimming and within its length cap. The hash is
         * lowercased before the 64-hex-digit check, so uppercase input passes. The exe name must
         * be a bare file name, because collectGameRoots matches it against file names inside a
         * single directory.
         */
        public static Manifest parse(String body) throws Exception {
            JSONObject object = new JSONObject(body);
            String version = required(object, "version", 128);
            String downloadUrl = required(object, "download_url", 2048);
            String executable = required(object, "exe", 256);
            String sha256 = required(object, "sha256", 64).toLowerCase(Locale.ROOT);
            URL url = new URL(downloadUrl);
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException("Ссылка загрузки должна использовать HTTPS");
            }
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Некорректный SHA-256 в version.json");
            }
            if (executable.contains("/") || executable.contains("\\") || executable.equals(".")
                    || executable.equals("..")) {
                throw new IOException("Некорректное имя exe в version.json");
            }
            return new Manifest(version, url, executable, sha256);
        }

        /**
         * A missing key yields the empty default and is rejected like a blank value.
         */
        private static String required(JSONObject object, String name, int maxLen)
                throws IOException {
            String value = object.optString(name, "").trim();
            if (value.isEmpty() || value.length() > maxLen) {
                throw new IOException("Отсутствует или некорректно поле " + name);
            }
            return value;
        }
    }

    /**
     * gameDirectory is the folder holding Game.ini, which may sit deeper than the version
     * container itself.
     */
    public static final class Installation {
        public final String version;
        public final String sha256;
        public final File gameDirectory;

        private Installation(String version, String sha256, File gameDirectory) {
            this.version = version;
            this.sha256 = sha256;
            this.gameDirectory = gameDirectory;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final File versionsRoot;
    private final File workRoot;

    /**
     * Only the application context is kept. The directories are not created here; install creates
     * them when needed.
     */
    public UpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File root = new File(context.getFilesDir(), "launcher");
        this.versionsRoot = new File(root, "versions");
        this.workRoot = new File(root, "work");
    }

    public Manifest fetchManifest() throws Exception {
        byte[] body = downloadSmall(new URL(VERSION_URL), MAX_MANIFEST_BYTES);
        return Manifest.parse(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Returns null if any key is missing, if the stored path canonicalizes to somewhere outside
     * versionsRoot, or if Game.ini is gone. A canonicalization IOException is treated the same as
     * having no install.
     */
    public Installation getActive() {
        String version = prefs.getString(ACTIVE_VERSION, "");
        String sha = prefs.getString(ACTIVE_SHA, "");
        String path = prefs.getString(ACTIVE_PATH, "");
        if (version.isEmpty() || sha.isEmpty() || path.isEmpty()) return null;
        File dir = new File(path);
        try {
            if (!isInside(versionsRoot, dir) || !isGameRoot(dir)) return null;
        } catch (IOException unused) {
            return null;
        }
        return new Installation(version, sha, dir);
    }

    /**
     * True when there is no usable install, or when either the version or the hash differs. A
     * republished package with the same version but a new hash therefore still updates.
     */
    public boolean needsUpdate(Manifest manifest) {
        Installation active = getActive();
        return active == null || !active.version.equals(manifest.version)
                || !active.sha256.equalsIgnoreCase(manifest.sha256);
    }

    /**
     * A stored empty string never matches, because a parsed manifest hash is always 64 characters.
     */
    public boolean isBlocked(Manifest manifest) {
        return manifest.sha256.equalsIgnoreCase(prefs.getString(FAILED_SHA, ""));
    }

    public Installation install(Manifest manifest, Progress progress) throws Exception {
        ensureDirectory(versionsRoot);
        ensureDirectory(workRoot);
        // The partial file is named after the expected hash, so a leftover file is only ever
        // resumed for the same package.
        File archive = new File(workRoot, "package-" + manifest.sha256 + ".zip.part");
        File extractRoot = new File(workRoot, "extracting");
        long partialBytes = archive.length();
        boolean downloaded = false;
        // Clears files from an earlier interrupted extraction so they cannot mix into this
        // package.
        if (extractRoot.exists()) deleteTree(extractRoot);
        ensureDirectory(extractRoot);
        try {
            downloadArchive(manifest.downloadUrl, archive, progress);
            downloaded = true;
            progress.update("Проверка целостности…", archive.length(), archive.length());
            // The whole archive is hashed and compared before anything is extracted.
            String actualSha = sha256(archive);
            if (!manifest.sha256.equalsIgnoreCase(actualSha)) {
                throw new IOException("SHA-256 загруженного архива не совпадает");
            }
            progress.update("Распаковка обновления…", 0, archive.length());
            extractZip(archive, extractRoot, progress);
            File extractedRoot = locateGameRoot(extractRoot, manifest.executable);
            // For example, version "1.2 beta" with a hash starting "abcdef012345" gives the folder
            // "1.2_beta-abcdef012345".
            String folderName = safeName(manifest.version) + "-"
                    + manifest.sha256.substring(0, 12);
            File finalContainer = new File(versionsRoot, folderName);
            if (finalContainer.exists()) deleteTree(finalContainer);
            // Both directories live under files/launcher, so the rename moves the whole tree in
            // one step. If it fails, the active preferences are still untouched.
            if (!extractRoot.renameTo(finalContainer)) {
                throw new IOException("Не удалось атомарно активировать обновление");
            }
            // Maps the found game root onto the renamed tree. For example, extracting/Game1 gives
            // "Game1" and then versions/<folder>/Game1; a root at the top gives "" and the
            // container itself.
            String relative = relativePath(extractRoot, extractedRoot);
            File finalGameDir = relative.isEmpty() ? finalContainer
                    : new File(finalContainer, relative);
            if (!isGameRoot(finalGameDir)) {
                throw new IOException("После установки не найден Game.ini");
            }

            // The current install is read before the active keys are overwritten, so rollback has
            // a target. With no prior install, stale previous keys are removed so rollback cannot
            // jump to an old path.
            Installation previous = getActive();
            SharedPreferences.Editor editor = prefs.edit();
            if (previous != null) {
                editor.putString(PREVIOUS_VERSION, previous.version)
                        .putString(PREVIOUS_SHA, previous.sha256)
                        .putString(PREVIOUS_PATH, previous.gameDirectory.getAbsolutePath());
            } else {
                editor.remove(PREVIOUS_VERSION).remove(PREVIOUS_SHA).remove(PREVIOUS_PATH);
            }
            // PENDING_SHA marks this install as unconfirmed until markLaunchHealthy runs. A fresh
            // successful install also lifts any earlier block on its hash.
            editor.putString(ACTIVE_VERSION, manifest.version)
                    .putString(ACTIVE_SHA, manifest.sha256)
                    .putString(ACTIVE_PATH, finalGameDir.getAbsolutePath())
                    .putString(PENDING_SHA, manifest.sha256)
                    .remove(FAILED_SHA)
                    .apply();
            return new Installation(manifest.version, manifest.sha256, finalGameDir);
        } finally {
            // A complete download is removed on success as well as on failure. A failed download
            // keeps the bytes it received, so the next attempt resumes them; one that received
            // none (say, a 416 for a leftover that was already whole) removes the file. After a
            // successful rename, extractRoot no longer exists, so the tree delete below only acts
            // after a failure.
            if (archive.exists() && (downloaded || archive.length() == partialBytes))
                //noinspection ResultOfMethodCallIgnored
                archive.delete();
            if (extractRoot.exists()) deleteTree(extractRoot);
        }
    }

    /** Returns true when a pending failed launch was rolled back. */
    public boolean rollbackUnconfirmedLaunch() {
        // Without a pending install there is nothing to undo.
        String pendingSha = prefs.getString(PENDING_SHA, "");
        if (pendingSha.isEmpty()) return false;
        String previousPath = prefs.getString(PREVIOUS_PATH, "");
        File previous = new File(previousPath);
        // With no usable previous install, the new version stays active but its hash is marked
        // failed, so isBlocked will report it on the next manifest check.
        if (previousPath.isEmpty() || !isGameRoot(previous)) {
            prefs.edit().remove(PENDING_SHA).putString(FAILED_SHA, pendingSha).apply();
            return false;
        }
        // Captured before the keys are rewritten, so the rejected version's container can be found
        // and deleted afterwards.
        Installation failed = getActive();
        prefs.edit()
                .putString(ACTIVE_VERSION, prefs.getString(PREVIOUS_VERSION, ""))
                .putString(ACTIVE_SHA, prefs.getString(PREVIOUS_SHA, ""))
                .putString(ACTIVE_PATH, previousPath)
                .putString(FAILED_SHA, pendingSha)
                .remove(PENDING_SHA)
                .remove(PREVIOUS_VERSION)
                .remove(PREVIOUS_SHA)
                .remove(PREVIOUS_PATH)
                .apply();
        if (failed != null) deleteVersionContainer(failed.gameDirectory);
        return true;
    }

    /** Confirms the active installation and removes every other installed version. */
    public void markLaunchHealthy(String sha) {
        // Does nothing unless sha is the active hash and any pending hash is the same one.
        // Otherwise it clears the pending and previous entries and keeps only the active container
        // under versionsRoot. The failed hash is cleared only when it is this confirmed one, so a
        // version that was rolled back stays blocked.
        String pending = prefs.getString(PENDING_SHA, "");
        Installation active = getActive();
        if (active == null || !active.sha256.equalsIgnoreCase(sha)) return;
        if (!pending.isEmpty() && !pending.equalsIgnoreCase(sha)) return;
        SharedPreferences.Editor editor = prefs.edit()
                .remove(PENDING_SHA)
                .remove(PREVIOUS_VERSION)
                .remove(PREVIOUS_SHA)
                .remove(PREVIOUS_PATH);
        if (sha.equalsIgnoreCase(prefs.getString(FAILED_SHA, ""))) editor.remove(FAILED_SHA);
        editor.apply();
        if (active != null) deleteAllExcept(versionContainer(active.gameDirectory));
    }

    public void clearFailedMarker() {
        prefs.edit().remove(FAILED_SHA).apply();
    }

    /**
     * Counts the bytes actually read and aborts as soon as they exceed max, rather than relying on
     * a declared length.
     */
    private byte[] downloadSmall(URL url, long max) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > max) throw new IOException("Ответ сервера слишком большой");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void downloadArchive(URL url, File target, Progress progress) throws Exception {
        // A leftover partial file larger than the archive limit is discarded, and the download
        // restarts from zero.
        long existing = target.isFile() ? target.length() : 0;
        if (existing < 0 || existing > MAX_ARCHIVE_BYTES) {
            if (target.exists() && !target.delete()) {
                throw new IOException("Не удалось очистить временный архив");
            }
            existing = 0;
        }
        HttpURLConnection connection = open(url, existing);
        // Appends only when the server answered 206 to the Range request. A 200 carries the whole
        // body, so the file is overwritten and done restarts at 0.
        boolean append = existing > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        long done = append ? existing : 0;
        long contentLength = connection.getContentLengthLong();
        // For example, 3 MiB already on disk plus a 206 with Content-Length 5 MiB gives a total of
        // 8 MiB. An unknown length stays -1 and skips the completeness check below.
        long total = contentLength < 0 ? -1 : done + contentLength;
        if (total > MAX_ARCHIVE_BYTES) {
            connection.disconnect();
            throw new IOException("Архив обновления слишком большой");
        }
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             FileOutputStream output = new FileOutputStream(target, append);
             BufferedOutputStream buffered = new BufferedOutputStream(output)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            long lastPublishedBytes = done;
            progress.update(append ? "Продолжение загрузки…" : "Загрузка обновления…", done, total);
            while ((read = input.read(buffer)) != -1) {
                done += read;
                if (done > MAX_ARCHIVE_BYTES) {
                    throw new IOException("Архив обновления слишком большой");
                }
                buffered.write(buffer, 0, read);
                // Progress is published roughly once per MiB, plus once before the loop starts.
                if (done - lastPublishedBytes >= (1L << 20)) {
                    progress.update("Загрузка обновления…", done, total);
                    lastPublishedBytes = done;
                }
            }
            buffered.flush();
            // Flushes the data to disk before the file is hashed and kept for a possible resume.
            output.getFD().sync();
            // A stream that ends early against a known length leaves the partial file in place and
            // fails the install.
            if (total >= 0 && done != total) {
                throw new IOException("Загрузка оборвалась: неполный архив");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        return open(url, 0);
    }

    /**
     * Redirects are followed by hand, up to six requests, so the HTTPS check applies to each hop.
     * Location is resolved against the current URL, and the Range header is sent again to each
     * target. Identity encoding keeps Content-Length equal to the bytes read.
     */
    private static HttpURLConnection open(URL url, long resumeFrom) throws Exception {
        URL current = url;
        for (int attempt = 0; attempt <= 5; ++attempt) {
            if (!"https".equalsIgnoreCase(current.getProtocol())) {
                throw new IOException("Разрешён только HTTPS");
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "LonaRPG-Android-Launcher/1");
            if (resumeFrom > 0) {
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Редирект сервера без адреса");
                current = new URL(current, location);
                continue;
            }
            // Any 3xx is handled above, so this rejects 1xx and 4xx and above.
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("Сервер вернул HTTP " + status);
            }
            return connection;
        }
        throw new IOException("Слишком много перенаправлений сервера");
    }

    private static void extractZip(File archive, File target, Progress progress) throws Exception {
        long extracted = 0;
        int entries = 0;
        // The trailing separator stops a sibling directory such as "extracting2" from passing the
        // prefix test.
        String canonicalTarget = target.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[128 * 1024];
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (++entries > MAX_ZIP_ENTRIES) {
                    throw new IOException("Слишком много файлов в архиве");
                }
                // Backslashes are normalized so Windows-style entry names produce nested
                // directories.
                String safeName = entry.getName().replace('\\', '/');
                if (safeName.startsWith("/") || safeName.contains("\0")) {
                    throw new IOException("Опасный путь в ZIP");
                }
                File out = new File(target, safeName);
                // Canonical paths resolve ".." segments and symlinks. A single entry that lands
                // outside target aborts the whole extraction.
                if (!out.getCanonicalPath().startsWith(canonicalTarget)) {
                    throw new IOException("Zip Slip заблокирован");
                }
                if (entry.isDirectory()) {
                    ensureDirectory(out);
                } else {
                    // Parents are created explicitly because archives may omit directory entries.
                    ensureDirectory(out.getParentFile());
                    try (BufferedOutputStream output = new BufferedOutputStream(
                            new FileOutputStream(out))) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The byte limit is counted across all entries together, not per file.
                            extracted += read;
                            if (extracted > MAX_EXTRACTED_BYTES) {
                                throw new IOException("Распакованные данные слишком велики");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                input.closeEntry();
                // The mask makes this fire on every 128th entry.
                if ((entries & 127) == 0) {
                    progress.update("Распаковка: " + entries + " файлов", entries, -1);
                }
            }
        }
    }

    /**
     * The candidate with the fewest path segments is the shallowest. If both root/Game and
     * root/Game/backup qualify, root/Game wins. Ties keep the order in which listFiles returned
     * them.
     */
    private static File locateGameRoot(File extractRoot, String executableName)
            throws IOException {
        List<File> candidates = new ArrayList<>();
        collectGameRoots(extractRoot, extractRoot, executableName, candidates, 0);
        if (candidates.isEmpty()) throw new IOException("В архиве не найден Game.ini");
        Collections.sort(candidates, Comparator.comparingInt(f -> f.toPath().getNameCount()));
        return candidates.get(0);
    }

    /**
     * Recursion stops below depth 8 and at any directory whose canonical path leaves base.
     */
    private static void collectGameRoots(File base, File current, String executableName,
                                         List<File> out, int depth) throws IOException {
        if (depth > 8 || !isInside(base, current)) return;
        File[] children = current.listFiles();
        if (children == null) return;
        boolean hasGame = false, hasExe = false;
        for (File child : children) {
            // Both names are compared case-insensitively.
            if (child.isFile() && child.getName().equalsIgnoreCase("Game.ini")) hasGame = true;
            if (child.isFile() && child.getName().equalsIgnoreCase(executableName)) hasExe = true;
        }
        if (hasGame && hasExe) out.add(current);
        for (File child : children) {
            if (child.isDirectory()) collectGameRoots(base, child, executableName, out, depth + 1);
        }
    }

    /**
     * Checks only for Game.ini, not the exe. A missing path or a non-directory makes listFiles
     * return null, and that counts as false.
     */
    private static boolean isGameRoot(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase("Game.ini")) return true;
        }
        return false;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024];
        try (InputStream input = new BufferedInputStream(
                new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder(64);
        // Two lowercase hex digits per byte give 64 characters, the form Manifest.parse produces.
        for (byte b : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    private static String safeName(String version) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        String cleaned = version.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.isEmpty() ? "version" : cleaned;
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null) throw new IOException("Некорректный каталог");
        // The second isDirectory check covers a directory created by someone else between the
        // first check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Не удалось создать " + directory);
        }
    }

    /**
     * The parent itself counts as inside.
     */
    private static boolean isInside(File parent, File child) throws IOException {
        String parentPath = parent.getCanonicalPath() + File.separator;
        String childPath = child.getCanonicalPath();
        return childPath.startsWith(parentPath) || childPath.equals(parent.getCanonicalPath());
    }

    /**
     * URI.relativize returns the child unchanged when it is not under the parent, and that case is
     * caught by comparing paths. The trailing slash of a directory URI is stripped.
     */
    private static String relativePath(File parent, File child) throws Exception {
        URI parentUri = parent.getCanonicalFile().toURI();
        URI childUri = child.getCanonicalFile().toURI();
        String relative = parentUri.relativize(childUri).getPath();
        if (relative.equals(childUri.getPath())) {
            throw new IOException("Игровой каталог вне обновления");
        }
        if (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
        return relative;
    }

    /**
     * Walks upward until the parent equals versionsRoot, and returns that direct child.
     * File.equals compares path strings, so gameDirectory must use the same absolute form as
     * versionsRoot. A path outside versionsRoot climbs to the filesystem root.
     */
    private File versionContainer(File gameDirectory) {
        File dir = gameDirectory;
        while (dir != null && dir.getParentFile() != null
                && !dir.getParentFile().equals(versionsRoot)) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    private void deleteVersionContainer(File gameDirectory) {
        File container = versionContainer(gameDirectory);
        try {
            // The containment check stops a path that climbed outside versionsRoot from being
            // deleted.
            if (container != null && isInside(versionsRoot, container)) deleteTree(container);
        } catch (IOException ignored) {}
    }

    private void deleteAllExcept(File keep) {
        File[] children = versionsRoot.listFiles();
        if (children == null) return;
        for (File child : children) {
            // A null keep deletes every container.
            if (keep == null || !child.equals(keep)) deleteTree(child);
        }
    }

    /**
     * Depth-first, so directories are emptied before their own delete. Individual failures are
     * ignored, and partial leftovers stay on disk.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
