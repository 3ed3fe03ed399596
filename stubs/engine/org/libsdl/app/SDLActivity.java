/*
 * Stand-in for the game engine's activity. The real one runs the native engine; that engine is not
 * rebuilt here. This one only checks that the folder its subclass hands it holds a game (Game.ini),
 * counts that as the game started, and keeps what it receives so that a run can print it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Everything the stand-in received, in order: started games and typed input. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static SDLActivity running;

    /** The folder of the game to start; the subclass hands it over. */
    protected String getGameFolder() {
        return null;
    }

    /** Called once the engine runs the game. */
    protected void onGameStarted() {
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String folder = getGameFolder();
        if (folder == null || !new File(folder, "Game.ini").isFile()) {
            Log.e(TAG, "No Game.ini in game folder " + folder);
            received.add("failed: no Game.ini in " + folder);
            finish();
            return;
        }
        running = this;
        received.add("game started in " + folder);
        onGameStarted();
    }

    @Override
    protected void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Types the text (null: nothing) and, with enter, presses Enter in the running game. */
    public static void injectTextForTest(String text, boolean enter) {
        if (running == null) {
            Log.w(TAG, "No running game for injected input");
            return;
        }
        if (text != null) received.add("text: " + text);
        if (enter) received.add("key: Enter");
    }
}
