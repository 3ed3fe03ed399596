/*
 * Tests UpdateManager's steps one at a time against UpdateServer, without an activity: manifest
 * parsing, fetching, download and resume, package checks, picking the game folder, activation and
 * rollback. offer builds a ZIP in memory and serves it together with a manifest that carries its
 * real SHA-256. assertFails compares the exact exception message. Each test gets a new server and
 * a new UpdateManager on the Robolectric application.
 */
package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mockwebserver3.MockResponse;
import mockwebserver3.SocketEffect;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/** The manifest, download and package rules that the install jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private UpdateServer server;
    private UpdateManager updater;

    @Before
    public void start() throws Exception {
        server = new UpdateServer();
        updater = new UpdateManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * fail throws AssertionError, an Error rather than an Exception, so it escapes the catch; a
     * step that succeeds still fails the test.
     */
    private static void assertFails(String message, ThrowingRunnable step) {
        try {
            step.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Unlike Runnable, this allows lambdas and method references that throw checked exceptions,
     * such as updater::fetchManifest.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static String manifest(String url, String exe, String sha) throws Exception {
        return new JSONObject().put("version", "2.0").put("download_url", url).put("exe", exe)
                .put("sha256", sha).toString();
    }

    /** Offers a ZIP of the given entries (name, content pairs) as version 2.0. */
    private void offer(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // entries alternate name and content, so an odd count runs past the array;
            // offer("g/Game.ini", "", "g/Game.exe", "") writes two entries.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        // The manifest's download_url ends in /p.zip, the path answered here, and its sha256 is
        // computed from the same bytes, so the checksum check passes.
        server.answer("/p.zip", new MockResponse.Builder().body(new Buffer().write(bytes.toByteArray())).build());
        server.answer("/version.json", new MockResponse.Builder()
                .body(manifest("https://updates.example/p.zip", "Game.exe",
                        UpdateServer.sha256(bytes.toByteArray()))).build());
    }

    private UpdateManager.Installation install() throws Exception {
        return updater.install(updater.fetchManifest(), (text, done, total) -> {});
    }

    private static File versions() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "launcher/versions");
    }

    @Test
    public void manifestRejectsUnsafeOrMissingFields() throws Exception {
        // Two hex digits repeated 32 times give the 64 characters of a valid SHA-256; "xy" has the
        // same length but is not hex.
        String sha = "ab".repeat(32);
        assertFails("Ссылка загрузки должна использовать HTTPS", () -> UpdateManager.Manifest.parse(
                manifest("http://updates.example/p.zip", "Game.exe", sha)));
        assertFails("Некорректный SHA-256 в version.json", () -> UpdateManager.Manifest.parse(
                manifest("https://updates.example/p.zip", "Game.exe", "xy".repeat(32))));
        assertFails("Некорректное имя exe в version.json", () -> UpdateManager.Manifest.parse(
                manifest("https://updates.example/p.zip", "bin/Game.exe", sha)));
        assertFails("Отсутствует или некорректно поле exe", () -> UpdateManager.Manifest.parse(
                new JSONObject(manifest("https://updates.example/p.zip", "x", sha)).put("exe", " ").toString()));
    }

    @Test
    public void downloadRefusesBadAnswers() throws Exception {
        server.answer("/version.json", new MockResponse.Builder().code(500).build());
        assertFails("Сервер вернул HTTP 500", updater::fetchManifest);
        // A redirect to plain HTTP is refused; a redirect to its own path repeats until the
        // redirect limit is reached.
        server.answer("/version.json", new MockResponse.Builder().code(302)
                .addHeader("Location", "http://updates.example/version.json").build());
        assertFails("Разрешён только HTTPS", updater::fetchManifest);
        server.answer("/version.json", new MockResponse.Builder().code(302)
                .addHeader("Location", "/version.json").build());
        assertFails("Слишком много перенаправлений сервера", updater::fetchManifest);
    }

    @Test
    public void brokenDownloadIsResumedWithRange() throws Exception {
        File game = temp.newFolder("game");
        Files.write(new File(game, "Game.ini").toPath(), "[Game]\n".getBytes());
        Files.write(new File(game, "Game.exe").toPath(), "exe".getBytes());
        server.publish(game, "2.0");
        UpdateManager.Manifest manifest = updater.fetchManifest();
        byte[] zip;
        // The whole archive is read first, so that its length can be claimed while only part of it
        // is sent.
        try (InputStream in = manifest.downloadUrl.openStream()) {
            zip = in.readAllBytes();
        }
        // Sends 100 bytes under a Content-Length of the full archive and then closes the
        // connection, so the download ends short.
        server.answer(manifest.downloadUrl.getPath(), new MockResponse.Builder()
                .body(new Buffer().write(zip, 0, 100)).setHeader("Content-Length", zip.length)
                .onResponseEnd(SocketEffect.ShutdownConnection.INSTANCE).build());
        assertFails("Загрузка оборвалась: неполный архив", this::install);
        // The broken download must not leave any version folder.
        assertEquals(0, versions().list().length);
        server.reset();
        List<String> progress = new ArrayList<>();
        updater.install(manifest, (text, done, total) -> progress.add(text + " " + done + "/" + total));
        // The first progress report starts at byte 100, which shows that the second install
        // resumes from the kept part instead of starting over.
        assertEquals("Продолжение загрузки… 100/" + zip.length, progress.get(0));
    }

    @Test
    public void packageIsVerifiedBeforeItIsActivated() throws Exception {
        offer("g/Game.ini", "", "g/Game.exe", "");
        UpdateManager.Manifest offered = updater.fetchManifest();
        // Same archive URL, but a checksum that does not match the archive.
        server.answer("/version.json", new MockResponse.Builder().body(manifest(
                offered.downloadUrl.toString(), "Game.exe", "0".repeat(64))).build());
        assertFails("SHA-256 загруженного архива не совпадает", this::install);
        // An entry with ../ would be written outside the install folder, so the whole package is
        // refused.
        offer("../evil.txt", "x", "g/Game.ini", "", "g/Game.exe", "");
        assertFails("Zip Slip заблокирован", this::install);
        // The only Game.ini lies in a folder without the manifest's exe, Game.exe, so no game
        // folder is found.
        offer("g/Game.ini", "", "g/Other.exe", "");
        assertFails("В архиве не найден Game.ini", this::install);
        // None of the three failures may leave a version folder or an active installation behind.
        assertEquals(0, versions().list().length);
        assertEquals(null, updater.getActive());
    }

    @Test
    public void nestedGameFolderIsFoundShallowestFirst() throws Exception {
        // Both a/b and a/b/backup hold Game.ini and Game.exe; a/b, two levels down, is chosen over
        // the backup three levels down.
        offer("a/readme.txt", "", "a/b/Game.ini", "", "a/b/Game.exe", "",
                "a/b/backup/Game.ini", "", "a/b/backup/Game.exe", "");
        UpdateManager.Installation installed = install();
        assertTrue(installed.gameDirectory.getPath().endsWith("/a/b"));
        assertEquals(installed.gameDirectory, updater.getActive().gameDirectory);
    }

    @Test
    public void rollbackWithoutPreviousBlocksButKeepsVersion() throws Exception {
        offer("g/Game.ini", "", "g/Game.exe", "");
        UpdateManager.Installation installed = install();
        // With only one installed version there is nothing to roll back to, so this returns false;
        // it still blocks that SHA and keeps it active.
        assertFalse(updater.rollbackUnconfirmedLaunch());
        assertTrue(updater.isBlocked(updater.fetchManifest()));
        assertEquals(installed.sha256, updater.getActive().sha256);
    }
}
