/*
 * Drives the launcher end to end under Robolectric the way a user starts it. Each test publishes
 * game folders on a fresh UpdateServer and taps the icon through Device.launch, which runs the
 * looper until LauncherActivity finishes or shows Retry. It then checks the texts in Device.shown,
 * the launcher_state preferences, the files/launcher/versions folder and the intent handed to
 * MainActivity. startAndPlay also starts that MainActivity, whose start confirms the launch by
 * clearing pending_sha. Device.shown is cleared by every launch, and SDLActivity.received is
 * cleared before each test.
 */
package com.cynoria.mkxpz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.UpdateServer;

/** One test a job of shared/JOBS.md, each from the launcher icon as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private static final String GAME_PATH = "online.lonarpg.launcher.GAME_PATH";
    private static final String GAME_SHA = "online.lonarpg.launcher.GAME_SHA";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        // received is static, so entries from an earlier test would shift the indexes read later,
        // such as received.get(1) in job6 and the size of 1 in job11.
        SDLActivity.received.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Game.ini is what SDLActivity checks before it counts a game as started. Game.exe holds the
     * version text, so archives of different versions differ and get different SHA-256 values.
     */
    private File game(String version) throws Exception {
        File dir = temp.newFolder(version);
        Files.write(new File(dir, "Game.ini").toPath(), "[Game]\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Game.exe").toPath(), version.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Returns the SHA-256 that the server reports for the archive; tests build version folder
     * names from its first 12 characters, e.g. "1.0-" plus 12 hex digits.
     */
    private String publish(String version) throws Exception {
        return server.publish(game(version), version);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher_state", Context.MODE_PRIVATE);
    }

    private static File versions() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "launcher/versions");
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so call this at most once per launcher;
     * it also requires that the launcher finished itself after the handover.
     */
    private static Intent started(Activity launcher) {
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher started no game", game);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return game;
    }

    /** Taps the icon and then starts the game that the launcher handed over to. */
    private static Intent startAndPlay() throws Exception {
        Intent game = started(Device.launch(Device.iconIntent()));
        // Starting the handed-over intent makes SDLActivity find Game.ini and call onGameStarted,
        // which passes GAME_SHA to markLaunchHealthy and so confirms the launch.
        Device.launch(game);
        return game;
    }

    /**
     * Child indexes follow Device.launcherScreen: 0 title, 1 status, 2 detail, 3 progress, 4
     * Retry, 5 the installed button.
     */
    private static String text(Activity launcher, int child) {
        return ((TextView) Device.launcherScreen(launcher).getChildAt(child)).getText().toString();
    }

    @Test
    public void job1StartShowsImmersiveScreenAndChecksForUpdates() throws Exception {
        assertEquals(LauncherActivity.class.getName(), Device.iconIntent().getComponent().getClassName());
        publish("1.0");
        Activity launcher = Device.launch(Device.iconIntent());
        assertTrue((launcher.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((launcher.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals("LonaRPG Online", text(launcher, 0));
        // Index 0 is the first status the launcher showed, recorded already at creation before any
        // text change.
        assertEquals("status: Проверка обновлений…", Device.shown.get(0));
        assertTrue(Device.shown.contains("status: Загрузка обновления…"));
    }

    @Test
    public void job2FirstInstallActivatesVersionAndLaunchesIt() throws Exception {
        String sha = publish("1.0");
        Activity launcher = Device.launch(Device.iconIntent());
        // Installs go to versions/<version>-<first 12 SHA hex>/, inside which the game keeps its
        // published folder name, here 1.0.
        File gameDir = new File(versions(), "1.0-" + sha.substring(0, 12) + "/1.0");
        assertTrue(new File(gameDir, "Game.exe").isFile());
        assertEquals("1.0", prefs().getString("active_version", ""));
        // pending_sha stays set because this test never starts the game; job6 shows it emptied
        // once the game confirms.
        assertEquals(sha, prefs().getString("pending_sha", ""));
        Intent game = started(launcher);
        assertEquals(gameDir.getAbsolutePath(), game.getStringExtra(GAME_PATH));
        assertEquals(sha, game.getStringExtra(GAME_SHA));
    }

    @Test
    public void job3UpdateKeepsOldVersionAsPrevious() throws Exception {
        publish("1.0");
        // The 1.0 launch must be confirmed first, so that the 1.1 update has a working version to
        // keep as previous.
        startAndPlay();
        String sha = publish("1.1");
        Intent game = started(Device.launch(Device.iconIntent()));
        assertTrue(Device.shown.contains("status: Версия 1.1 установлена"));
        assertEquals(sha, game.getStringExtra(GAME_SHA));
        // previous_version is still 1.0 because 1.1 has not been confirmed yet; after confirmation
        // job6 finds it empty.
        assertEquals("1.0", prefs().getString("previous_version", ""));
    }

    @Test
    public void job4UpToDateLaunchesActiveWithoutDownload() throws Exception {
        String sha = publish("1.0");
        startAndPlay();
        Intent game = started(Device.launch(Device.iconIntent()));
        assertTrue(Device.shown.contains("status: Версия 1.0 актуальна"));
        // An unchanged SHA must not trigger a download, so the download status must never appear.
        assertFalse(Device.shown.contains("status: Загрузка обновления…"));
        assertEquals(sha, game.getStringExtra(GAME_SHA));
    }

    @Test
    public void job5LaunchAppliesKeyboardPatch() throws Exception {
        publish("1.0");
        File gameDir = new File(started(Device.launch(Device.iconIntent())).getStringExtra(GAME_PATH));
        // The marker file holds exactly AndroidKeyboardPatch.VERSION and a newline; the loop then
        // checks that both patched script files exist.
        assertEquals(AndroidKeyboardPatch.VERSION + "\n", new String(Files.readAllBytes(
                new File(gameDir, ".android-keyboard-patch").toPath()), StandardCharsets.UTF_8));
        for (String path : new String[] {"Data/Scripts/1_CoreSecurity.rb",
                "ModScripts/99999999999999999999_PlayerPresenceVersionGate.rb"}) {
            assertTrue(path, new File(gameDir, path).isFile());
        }
    }

    @Test
    public void job6GameConfirmsLaunchAndOldVersionsGo() throws Exception {
        publish("1.0");
        startAndPlay();
        String sha = publish("1.1");
        Intent game = startAndPlay();
        // Index 0 is the 1.0 start from the first startAndPlay, index 1 the start of the updated
        // game.
        assertEquals("game started in " + game.getStringExtra(GAME_PATH), SDLActivity.received.get(1));
        assertEquals("", prefs().getString("pending_sha", ""));
        assertEquals("", prefs().getString("previous_version", ""));
        // Confirming 1.1 deletes the 1.0 folder, so exactly one version folder remains.
        assertEquals(Arrays.asList("1.1-" + sha.substring(0, 12)), Arrays.asList(versions().list()));
    }

    /** Installs 1.0 and confirms it, then installs 1.1, whose game never starts. */
    private String unconfirmedUpdate(File old) throws Exception {
        // The caller's folder is published rather than game("1.0"), because job7 must publish that
        // same folder again and TemporaryFolder cannot create one name twice.
        server.publish(old, "1.0");
        startAndPlay();
        String sha = publish("1.1");
        // The launcher installs 1.1 and hands over, but the game is never started, so pending_sha
        // keeps 1.1's SHA.
        started(Device.launch(Device.iconIntent()));
        return sha;
    }

    @Test
    public void job7UnconfirmedUpdateIsRolledBack() throws Exception {
        File old = game("1.0");
        String failed = unconfirmedUpdate(old);
        // With 1.1 still unconfirmed, the next launch rolls back to 1.0, records 1.1's SHA as
        // failed_sha and deletes the 1.1 folder.
        server.publish(old, "1.0");
        Intent game = started(Device.launch(Device.iconIntent()));
        assertTrue(Device.shown.contains("detail: Новая версия не прошла контрольный запуск. "
                + "Восстановлена предыдущая рабочая версия."));
        assertEquals("1.0", prefs().getString("active_version", ""));
        assertEquals(failed, prefs().getString("failed_sha", ""));
        assertFalse(new File(versions(), "1.1-" + failed.substring(0, 12)).exists());
        assertTrue(game.getStringExtra(GAME_PATH).endsWith("/1.0"));
    }

    @Test
    public void job8BlockedVersionIsSkipped() throws Exception {
        unconfirmedUpdate(game("1.0"));
        startAndPlay(); // rolls 1.1 back, and the working 1.0 then confirms
        // The server still offers 1.1; because its SHA is in failed_sha the launcher skips it
        // without downloading and runs 1.0.
        Intent game = started(Device.launch(Device.iconIntent()));
        assertTrue(Device.shown.contains("status: Обновление 1.1 ранее завершилось сбоем"));
        assertFalse(Device.shown.contains("status: Загрузка обновления…"));
        assertTrue(game.getStringExtra(GAME_PATH).endsWith("/1.0"));
    }

    @Test
    public void job9FailureFallsBackToInstallOrErrorScreen() throws Exception {
        // A manifest of "{}" lacks every field, so with nothing installed the launcher ends on its
        // install error with Retry visible and starts nothing.
        server.answer("/version.json", new MockResponse.Builder().body("{}").build());
        Activity launcher = Device.launch(Device.iconIntent());
        assertEquals("Не удалось установить игру", text(launcher, 1));
        assertEquals(View.VISIBLE, Device.launcherScreen(launcher).getChildAt(4).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // reset drops the bad answer so that normal publishing works again.
        server.reset();
        String sha = publish("1.0");
        startAndPlay();
        // The user leaves while the server is slow; its failure then starts nothing, and crashes nothing.
        server.answer("/version.json", new MockResponse.Builder().code(503).headersDelay(1, TimeUnit.SECONDS).build());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on background threads reach the default handler; it is replaced to collect
        // them and restored in finally so that later tests keep the original.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // setup followed by pause, stop and destroy plays a user who leaves while the check is
            // still running.
            Activity left = Robolectric.buildActivity(LauncherActivity.class, Device.iconIntent()).setup()
                    .pause().stop().destroy().get();
            // Polls for up to 1000 rounds of 10 ms, about 10 seconds, running posted main-thread
            // work until the status leaves the checking text.
            for (int i = 0; i < 1000 && text(left, 1).equals("Проверка обновлений…"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The extra 300 ms gives late background work time to throw before crashes is checked.
            Thread.sleep(300);
            assertEquals(Arrays.asList(), crashes);
            assertEquals("Не удалось обновиться", text(left, 1));
            assertNull(shadowOf(left).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // With the server closed, the next check fails and the launcher falls back to the
        // installed 1.0, whose SHA it hands over.
        server.close();
        Intent game = started(Device.launch(Device.iconIntent()));
        assertTrue(Device.shown.contains("status: Не удалось обновиться"));
        assertEquals(sha, game.getStringExtra(GAME_SHA));
    }

    @Test
    public void job10RetryClearsFailedMarkerAndInstalls() throws Exception {
        // A 503 with nothing installed leaves the launcher on its error screen with Retry.
        server.answer("/version.json", new MockResponse.Builder().code(503).build());
        Activity launcher = Device.launch(Device.iconIntent());
        server.reset();
        String sha = publish("1.0");
        // commit writes synchronously; marking the new SHA as failed proves that Retry clears the
        // marker, since otherwise the update would be skipped as blocked.
        prefs().edit().putString("failed_sha", sha).commit();
        Device.launcherScreen(launcher).getChildAt(4).performClick();
        // The click only starts the retry; Device.run drives the looper until the launcher
        // finishes.
        Device.run(launcher);
        assertEquals(sha, started(launcher).getStringExtra(GAME_SHA));
        assertEquals("", prefs().getString("failed_sha", ""));
    }

    @Test
    public void job11DebugInputReachesRunningGame() throws Exception {
        // Creates a running game so that injected input has a target; its start is the single
        // entry that received holds before the input arrives.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(GAME_PATH, game("1.0").getAbsolutePath())).setup();
        // Only a debuggable build acts on DEBUG_INPUT; debugInputIsIgnoredInReleaseBuild leaves
        // this flag unset.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity launcher = Device.launch(Device.iconIntent()
                .setAction("online.lonarpg.launcher.DEBUG_INPUT")
                .putExtra("text", "hello").putExtra("enter", true));
        assertTrue(launcher.isFinishing());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug_input.txt");
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, SDLActivity.received.size());
        // The input arrives only after delayed main-thread work; 750 ms of looper time delivers it
        // as entries 1 and 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(Arrays.asList("text: hello", "key: Enter"), SDLActivity.received.subList(1, 3));
    }

    @Test
    public void debugInputIsIgnoredInReleaseBuild() throws Exception {
        Activity launcher = Device.launch(Device.iconIntent()
                .setAction("online.lonarpg.launcher.DEBUG_INPUT").putExtra("text", "hello"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug_input.txt").exists());
        // Without the debuggable flag the intent gets the normal start path, and with nothing
        // published that ends on the install error.
        assertEquals("Не удалось установить игру", text(launcher, 1));
    }

    @Test
    public void failedKeyboardPatchRestoresFilesAndStartsNoGame() throws Exception {
        File dir = game("1.0");
        // The existing 1_CoreSecurity.rb must be restored after a failed patch; the folder named
        // 12_TAB.rb, kept non-empty by keep, stops the patch from writing that file.
        new File(dir, "Data/Scripts").mkdirs();
        Files.write(new File(dir, "Data/Scripts/1_CoreSecurity.rb").toPath(), "original".getBytes());
        new File(dir, "ModScripts/multiplayer/12_TAB.rb").mkdirs(); // a folder where a file goes
        new File(dir, "ModScripts/multiplayer/12_TAB.rb/keep").createNewFile();
        String sha = server.publish(dir, "1.0");
        Activity launcher = Device.launch(Device.iconIntent());
        assertEquals("Android-патч клавиатуры не применён", text(launcher, 1));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        File gameDir = new File(versions(), "1.0-" + sha.substring(0, 12) + "/1.0");
        assertEquals("original", new String(Files.readAllBytes(
                new File(gameDir, "Data/Scripts/1_CoreSecurity.rb").toPath())));
        // Files that the patch adds must be removed as well, and the marker must not be written.
        assertFalse(new File(gameDir, "ModScripts/NicknameInput.rb").exists());
        assertFalse(new File(gameDir, ".android-keyboard-patch").exists());
    }
}
