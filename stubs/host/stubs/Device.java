/*
 * The start: plays the Android device under Robolectric, with the stand-in update server. For each
 * game folder given (-Dgames=a,b,...; the version is the folder's name) it publishes the folder,
 * taps the launcher icon (the manifest's MAIN/LAUNCHER activity), runs the looper until the
 * launcher finishes or shows its error screen, then starts the activity it handed over to, unless
 * -Dunconfirmed names that folder's place (1-based, comma-separated), as when the game dies before
 * it confirms. -Dinput=TEXT (and -Denter=true) then starts the launcher with its DEBUG_INPUT action
 * as a debuggable build. It prints what the launcher showed and started, what the engine stand-in
 * got, whether the launch is confirmed and the installed versions, and writes target/launcher.png
 * of the launcher's last screen.
 * Run it with: mvn test -Dtest=Device -Dgames=...
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    /** Every status and detail text that a started launcher showed, in order. */
    public static final List<String> shown = new ArrayList<>();

    @Test
    public void run() throws Exception {
        List<String> unconfirmed = Arrays.asList(System.getProperty("unconfirmed", "").split(","));
        String list = System.getProperty("games", "");
        String[] games = list.isEmpty() ? new String[0] : list.split(",");
        Activity launcher = null;
        try (UpdateServer server = new UpdateServer()) {
            for (int i = 0; i < games.length; i++) {
                File folder = new File(games[i]).getAbsoluteFile();
                System.out.println("== server publishes " + folder.getName() + ", SHA-256 "
                        + server.publish(folder, folder.getName()));
                launcher = launch(iconIntent());
                Intent game = print(launcher);
                if (game != null && unconfirmed.contains(String.valueOf(i + 1))) {
                    System.out.println("game start skipped: it dies before it confirms");
                } else if (game != null) {
                    launch(game);
                }
                printState();
            }
        }
        String input = System.getProperty("input");
        if (input != null) {
            System.out.println("== debug input");
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            Intent debug = iconIntent().setAction("online.lonarpg.launcher.DEBUG_INPUT")
                    .putExtra("text", input)
                    .putExtra("enter", Boolean.getBoolean("enter"));
            print(launch(debug));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug_input.txt");
            System.out.println("cache/debug_input.txt: "
                    + (file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "(none)"));
            printState();
        }
        if (launcher != null) screenshot(launcher, new File("target/launcher.png"));
    }

    /** What the home screen starts on a tap of the icon: the manifest's MAIN/LAUNCHER activity. */
    public static Intent iconIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the activity that the intent names, as Android would, then runs it; the texts that a
     * launcher shows go into shown.
     */
    public static Activity launch(Intent intent) throws Exception {
        shown.clear();
        Application app = RuntimeEnvironment.getApplication();
        Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity activity, Bundle saved) {
                if (activity.isFinishing()) return;
                ViewGroup root = launcherScreen(activity);
                if (root != null) {
                    record((TextView) root.getChildAt(1), "status: ");
                    record((TextView) root.getChildAt(2), "detail: ");
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
        app.registerActivityLifecycleCallbacks(watcher);
        Activity activity;
        try {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } finally {
            app.unregisterActivityLifecycleCallbacks(watcher);
        }
        run(activity);
        return activity;
    }

    /** Runs the looper until a launcher finishes or shows Retry (its error screen). */
    public static void run(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        ViewGroup screen;
        while ((screen = launcherScreen(activity)) != null && !activity.isFinishing()
                && screen.getChildAt(4).getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) throw new AssertionError("launcher hangs");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static void record(TextView view, String prefix) {
        if (view.length() > 0) shown.add(prefix + view.getText());
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                if (text.length() > 0) shown.add(prefix + text);
            }
        });
    }

    /** The launcher's screen: title, status, detail, progress, Retry and the installed button. */
    public static ViewGroup launcherScreen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        return root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 6
                ? (ViewGroup) root : null;
    }

    /** Prints what the launcher showed and the activity it started; returns that intent. */
    private static Intent print(Activity launcher) {
        for (String text : shown) System.out.println(text);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println(launcher.isFinishing() ? "launcher finished" : "launcher waits: error screen");
            return null;
        }
        System.out.println("started " + next.getComponent().getClassName());
        for (String key : next.getExtras().keySet()) {
            System.out.println("  " + key + " = " + next.getExtras().get(key));
        }
        return next;
    }

    private static void printState() {
        synchronized (SDLActivity.received) {
            for (String line : SDLActivity.received) System.out.println("engine: " + line);
            SDLActivity.received.clear();
        }
        String pending = RuntimeEnvironment.getApplication().getSharedPreferences("launcher_state", Context.MODE_PRIVATE)
                .getString("pending_sha", "");
        System.out.println("launch confirmed: " + (pending.isEmpty() ? "yes" : "no, pending " + pending));
        File[] versions = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "launcher/versions").listFiles();
        System.out.println("files/launcher/versions: "
                + (versions == null ? "[]" : Arrays.toString(Arrays.stream(versions)
                        .map(File::getName).sorted().toArray())));
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last launcher screen: " + png.getAbsolutePath());
    }
}
