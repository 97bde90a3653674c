/*
 * Runs the launcher and then the game activity it starts, twice in one JVM, against the stub
 * server, logging each screen instead of asserting. watch idles the main looper while the launcher
 * works and clicks the right button of each new dialog once. screen saves a screen only when its
 * visible texts differ from the last one, so shots numbers the saved images in the order the
 * screens changed. The server is stopped in a finally block, so a failed run still frees its port.
 */
package com.jalronex.tank.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.swan.SwanApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Server;

/**
 * The program's start (not a test; `mvn -B test` leaves it out): the server stand-in with stubs/server/data on
 * 127.0.0.1 (port -Dstart.port, a free one by default), set.cfg pointing the launcher at it, then the launcher as a
 * user meets it: first run, the update offer taken, the game; then a second start. Each screen's texts and dialogs
 * are printed and saved as target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    static HttpServer server;
    /**
     * Numbers the saved PNGs. It is shared by both runs, so the numbers keep rising across them.
     */
    int shots = 0;
    /**
     * Screen name plus texts of the last saved screen; a screen with the same pair is skipped.
     */
    String last = "";

    /** Before the app starts: its push reports go to the stand-in too. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Integer.getInteger returns the default 0 when the property is missing, which lets the
        // system choose a port.
        server = Server.start(Integer.getInteger("start.port", 0), new File("stubs/server/data"));
        // Set as a system property before the test, so the app reads the server's address when it
        // starts.
        System.setProperty(SwanApplication.SWAN_LOG_SERVER_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void start() throws Exception {
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("== server stand-in on " + host);
        // Registers sizes for external storage in the StatFs shadow, so space queries on it get an
        // answer.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File game = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalronex.tank.uc");
        // set.cfg in the game's external data folder gives control_ip, ending in a slash.
        LauncherTest.write(new File(game, "set.cfg"), "{\"control_ip\":\"" + host + "\"}");
        System.out.println("== set.cfg: " + LauncherTest.read(new File(game, "set.cfg")));
        try {
            for (int run = 1; run <= 2; run++) {
                System.out.println("== the user opens the game (start " + run + ")");
                LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
                watch(launcher, "launcher");
                // The intent the launcher started before finishing. It is passed into the game
                // activity so the game gets the same extras.
                Intent next = shadowOf(launcher).getNextStartedActivity();
                System.out.println("== the launcher closed and started " + next.getComponent().getClassName());
                Activity gameActivity = Robolectric.buildActivity(org.cocos2dx.lua.AppActivity.class, next).setup().get();
                // Runs the main looper's pending work so the game screen has its first content
                // before it is saved.
                shadowOf(Looper.getMainLooper()).idle();
                screen(gameActivity.getWindow().getDecorView(), "game");
                // Only a dialog that is still showing gets saved.
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    screen(d.getWindow().getDecorView(), "game-dialog");
                }
            }
        } finally {
            server.stop(0);
        }
    }

    /** Follows the launcher until it finishes: prints each change of its screen, answers each dialog with its right button. */
    void watch(LauncherActivity a, String name) throws Exception {
        // Taken before the loop, so a dialog from before this launcher is never clicked.
        Dialog answered = ShadowDialog.getLatestDialog(); // one from before this launcher is not its own
        long end = System.currentTimeMillis() + 60000;
        // Ends when the launcher finishes or after 60 s, without failing either way.
        while (!a.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            screen(a.getWindow().getDecorView(), name);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d != answered) {
                screen(d.getWindow().getDecorView(), "dialog");
                System.out.println("   the user presses the right button (accept / retry)");
                d.findViewById(R.id.rightBtnView).performClick();
                // Remembered so the same dialog is not clicked again on later passes.
                answered = d;
            }
            Thread.sleep(20);
        }
        // One last screen after the launcher finishes, to capture its final state.
        screen(a.getWindow().getDecorView(), name);
    }

    void screen(View root, String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        if ((name + sb).equals(last)) {
            return;
        }
        last = name + sb;
        // The third saved dialog shot, for example, is named "03-dialog.png". The folder is
        // created on first use.
        File png = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        png.getParentFile().mkdirs();
        // Bitmap.createBitmap rejects a zero size, and a view not yet laid out has width or height
        // 0, so each side is at least 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(png);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("-- " + name + " screen (" + png + "):" + sb);
    }

    static void texts(View v, StringBuilder sb) {
        // Visibility is tested on this view alone. Each line of a multi-line text gets the "   | "
        // prefix.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append("\n   | ").append(((TextView) v).getText().toString().replace("\n", "\n   | "));
        }
        // Walks depth-first with children in index order, so texts appear in view-tree order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
