/*
 * Runs the start-up screen that checks for a game update, installs it if needed, and hands the
 * chosen installation to the game activity. Heavy work runs on one background executor: the check
 * task fetches the manifest and picks between launching the active installation, keeping a blocked
 * one, or installing the new one. That choice then calls launch, which queues a keyboard-patch
 * task on the same executor before starting MainActivity. Status and progress updates are posted
 * back to the UI thread. A separate debuggable-only intent action skips all of this and forwards
 * test text input.
 */
package com.cynoria.mkxpz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.libsdl.app.SDLActivity;

public final class LauncherActivity extends Activity {
    /**
     * A single thread runs tasks in submission order, so the patch task queued by launch always
     * starts after the check task that queued it has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UpdateManager updater;
    private TextView status;
    private TextView detail;
    private ProgressBar progress;
    private Button retry;
    private Button playInstalled;
    /**
     * Written from both the UI thread and the worker thread, hence volatile; it stops a second
     * launch from being queued while one is pending.
     */
    private volatile boolean launchQueued;

    /**
     * Called from onCreate, onResume and on regaining focus, so the bars are hidden again whenever
     * the system has shown them after the window was paused or lost focus.
     */
    private void enableImmersiveFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        enableImmersiveFullscreen();
        // Debug input bridge. Available only in a debuggable build and
        // triggered only through the explicit DEBUG_INPUT action.
        boolean debuggable = (getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable
                && "online.lonarpg.launcher.DEBUG_INPUT".equals(getIntent().getAction())) {
            String debugText = getIntent().getStringExtra("text");
            boolean debugEnter = getIntent().getBooleanExtra("enter", false);
            if (debugText != null && !debugText.isEmpty()) {
                // A failed write is swallowed, and the delayed injection below is posted whether
                // or not any text was given.
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                        new java.io.File(getCacheDir(), "debug_input.txt"))) {
                    out.write(debugText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
            // The injection is posted on the main looper, so it runs 750 ms later after this
            // activity has been asked to finish; the return skips the updater and UI setup.
            finish();
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    () -> SDLActivity.injectTextForTest(debugText, debugEnter), 750);
            return;
        }
        updater = new UpdateManager(this);
        buildUi();
        // Any rollback happens before the manifest check, so needsUpdate and getActive see the
        // restored installation.
        boolean rolledBack = updater.rollbackUnconfirmedLaunch();
        checkAndLaunch(false);
        // Set after checkAndLaunch, whose setBusy clears the detail line.
        if (rolledBack) {
            detail.setText("Новая версия не прошла контрольный запуск. "
                    + "Восстановлена предыдущая рабочая версия.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enableImmersiveFullscreen();
    }

    private void buildUi() {
        // dp scales by screen density; at density 2.0, dp(28) gives 56 pixels of padding.
        int pad = dp(28);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(18, 15, 13));

        TextView title = new TextView(this);
        title.setText("LonaRPG Online");
        title.setTextColor(Color.rgb(235, 215, 173));
        title.setTextSize(32);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, matchWrap());

        status = new TextView(this);
        status.setText("Проверка обновлений…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(18);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = matchWrap();
        statusParams.topMargin = dp(24);
        root.addView(status, statusParams);

        detail = new TextView(this);
        detail.setTextColor(Color.rgb(182, 174, 163));
        detail.setTextSize(14);
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = matchWrap();
        detailParams.topMargin = dp(8);
        root.addView(detail, detailParams);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 1000 lets showProgress report per-mille fractions; it stays
        // indeterminate until a known total arrives.
        progress.setMax(1000);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(dp(480), dp(12));
        progressParams.topMargin = dp(22);
        root.addView(progress, progressParams);

        retry = new Button(this);
        retry.setText("Повторить");
        retry.setVisibility(View.GONE);
        // Clearing the failed marker and passing true lets a build blocked after a failed check
        // run be installed again, not skipped.
        retry.setOnClickListener(v -> {
            updater.clearFailedMarker();
            checkAndLaunch(true);
        });
        LinearLayout.LayoutParams retryParams =
                new LinearLayout.LayoutParams(dp(260), LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(18);
        root.addView(retry, retryParams);

        playInstalled = new Button(this);
        playInstalled.setText("Запустить установленную версию");
        playInstalled.setVisibility(View.GONE);
        // Does nothing when no active installation exists.
        playInstalled.setOnClickListener(v -> {
            UpdateManager.Installation active = updater.getActive();
            if (active != null) launch(active);
        });
        LinearLayout.LayoutParams installedParams =
                new LinearLayout.LayoutParams(dp(320), LinearLayout.LayoutParams.WRAP_CONTENT);
        installedParams.topMargin = dp(10);
        root.addView(playInstalled, installedParams);

        setContentView(root);
    }

    /**
     * Must be called on the UI thread, because setBusy touches views directly; everything after
     * that runs on the worker.
     */
    private void checkAndLaunch(boolean afterExplicitRetry) {
        setBusy("Проверка обновлений…", true);
        worker.execute(() -> {
            try {
                UpdateManager.Manifest manifest = updater.fetchManifest();
                UpdateManager.Installation active = updater.getActive();

                // When no update is needed, the active installation is launched as is; if it is
                // null, launch shows the not-installed error.
                if (!updater.needsUpdate(manifest)) {
                    showStatus("Версия " + manifest.version + " актуальна", "Запуск игры…");
                    launch(active);
                    return;
                }
                // A blocked version is skipped only on an automatic check and only when something
                // older can run; with no active installation it is installed again even if
                // blocked.
                if (updater.isBlocked(manifest) && !afterExplicitRetry && active != null) {
                    showStatus("Обновление " + manifest.version + " ранее завершилось сбоем",
                            "Запускается последняя рабочая версия.");
                    launch(active);
                    return;
                }

                // install reports progress through showProgress from the worker thread; the new
                // installation is launched without waiting for any user action.
                UpdateManager.Installation installed =
                        updater.install(manifest, this::showProgress);
                showStatus("Версия " + installed.version + " установлена",
                        "Первый контрольный запуск…");
                launch(installed);
            } catch (Exception e) {
                UpdateManager.Installation active = updater.getActive();
                String message = friendly(e);
                if (active != null) {
                    showStatus("Не удалось обновиться", message
                            + "\nЗапускается версия " + active.version + ".");
                    launch(active);
                } else {
                    showError("Не удалось установить игру", message, false);
                }
            }
        });
    }

    private void launch(UpdateManager.Installation installation) {
        if (installation == null) {
            showError("Игра не установлена",
                    "Рабочая версия отсутствует.",
                    false);
            return;
        }
        // Only the first call proceeds; the flag is reset only when the patch fails, so a failed
        // launch can be tried again. Nothing starts once onDestroy has shut the worker down.
        if (launchQueued || worker.isShutdown()) return;
        launchQueued = true;

        // Apply the keyboard patch on the worker thread, then start the game.
        showStatus("Подготовка Android-клавиатуры…",
                "Проверка и применение доверенных Ruby-патчей.");
        worker.execute(() -> {
            try {
                // The patch runs off the UI thread; if it throws, the game is not started and the
                // flag is reset so a later call can try again.
                AndroidKeyboardPatch.apply(this, installation.gameDirectory);
                runOnUiThread(() -> {
                    // The game directory path and its SHA-256 are passed as extras; finish removes
                    // the launcher so Back does not return to it.
                    Intent game = new Intent(this, MainActivity.class);
                    game.putExtra("online.lonarpg.launcher.GAME_PATH",
                            installation.gameDirectory.getAbsolutePath());
                    game.putExtra("online.lonarpg.launcher.GAME_SHA", installation.sha256);
                    startActivity(game);
                    finish();
                });
            } catch (Exception e) {
                launchQueued = false;
                showError("Android-патч клавиатуры не применён",
                        friendly(e) + "\nИгра не запущена, чтобы избежать повреждённого состояния.",
                        false);
            }
        });
    }

    private void showProgress(String message, long done, long total) {
        runOnUiThread(() -> {
            status.setText(message);
            // A total of zero or less means the size is unknown, so the bar goes back to
            // indeterminate. For example, 50 MiB done of 100 MiB gives 500 on the bar and "50.0 /
            // 100.0 МБ"; Locale.ROOT keeps the dot as the decimal separator.
            if (total > 0) {
                progress.setIndeterminate(false);
                progress.setProgress((int) Math.min(1000, done * 1000 / total));
                detail.setText(String.format(java.util.Locale.ROOT,
                        "%.1f / %.1f МБ", done / 1048576.0, total / 1048576.0));
            } else {
                progress.setIndeterminate(true);
                detail.setText("");
            }
        });
    }

    private void showStatus(String headline, String body) {
        runOnUiThread(() -> {
            status.setText(headline);
            detail.setText(body);
        });
    }

    /**
     * Unlike the other status helpers, this touches views directly, so it must run on the UI
     * thread; it resets the screen by clearing the detail line and hiding both buttons.
     */
    private void setBusy(String headline, boolean indeterminate) {
        status.setText(headline);
        detail.setText("");
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(indeterminate);
        retry.setVisibility(View.GONE);
        playInstalled.setVisibility(View.GONE);
    }

    /**
     * Safe to call from any thread; it hides the progress bar and shows Retry, which calls
     * checkAndLaunch again.
     */
    private void showError(String headline, String body, boolean installedAvailable) {
        runOnUiThread(() -> {
            status.setText(headline);
            detail.setText(body);
            progress.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
            playInstalled.setVisibility(installedAvailable ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Falls back to the exception's simple class name, such as IOException, when the message is
     * null or only whitespace, so the detail line is never blank.
     */
    private static String friendly(Exception e) {
        String message = e.getMessage();
        return message == null || message.trim().isEmpty()
                ? e.getClass().getSimpleName() : message;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones, and the isShutdown
        // check in launch then refuses new launches.
        worker.shutdownNow();
        super.onDestroy();
    }
}
