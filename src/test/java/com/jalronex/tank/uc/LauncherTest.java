package com.jalronex.tank.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.tools.FileTools;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.ControlRoutes;
import stubserver.Server;

/** The launcher's jobs, from LauncherActivity's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static File data;
    static int port;
    HttpServer server;
    File res;
    Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Field app = AppManager.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        data = Files.createTempDirectory("control").toFile();
        new File(data, "control").mkdirs();
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        server = Server.start(port, data);
        ControlRoutes.devices.clear();
        ControlRoutes.beacons.clear();
        ControlRoutes.uploads.clear();
        File game = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalronex.tank.uc");
        res = new File(game, "Resource");
        write(new File(game, "set.cfg"), "{\"control_ip\":\"http://127.0.0.1:" + port + "/\"}");
    }

    @After
    public void tearDown() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    static void write(File f, String text) throws Exception {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static ActivityController<LauncherActivity> launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** The text of the newest dialog, "" when none is showing. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.dialogTextView)).getText().toString();
    }

    static void waitForDialog(final String part) throws Exception {
        waitFor("a dialog with " + part, new Callable<Boolean>() {
            public Boolean call() {
                return dialogText().contains(part);
            }
        });
    }

    /** Presses the dialog's right button (retry / get now / background). */
    static void pressRight() {
        ShadowDialog.getLatestDialog().findViewById(R.id.rightBtnView).performClick();
    }

    static void waitForGame(final LauncherActivity a) throws Exception {
        waitFor("the game activity", new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registersTheDeviceAndRetriesWhenTheServerIsDown() throws Exception {
        server.stop(0);
        final LauncherActivity a = launch().get();
        waitForDialog("500");
        server = Server.start(port, data);
        pressRight();
        final File mark = new File(res.getParentFile(), "device_mark");
        waitFor("the device mark", new Callable<Boolean>() {
            public Boolean call() {
                return mark.exists();
            }
        });
        Map<String, String> device = ControlRoutes.devices.get(0);
        assertEquals("null", device.get("device_mark"));
        assertEquals("uc", device.get("provider"));
        assertEquals(16, read(mark).length());
        waitForGame(a);
    }
}
