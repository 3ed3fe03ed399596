package com.cynoria.mkxpz;

import org.libsdl.app.SDLActivity;

/**
 * The game's activity: runs the game folder that LauncherActivity.launch hands over and, once the
 * engine runs it, confirms the control launch so that the install is not rolled back.
 */
public final class MainActivity extends SDLActivity {
    @Override
    protected String getGameFolder() {
        return getIntent().getStringExtra("online.lonarpg.launcher.GAME_PATH");
    }

    @Override
    protected void onGameStarted() {
        new UpdateManager(this).markLaunchHealthy(
                getIntent().getStringExtra("online.lonarpg.launcher.GAME_SHA"));
    }
}
