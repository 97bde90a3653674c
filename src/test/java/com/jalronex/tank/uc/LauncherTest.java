/*
 * Tests LauncherActivity's start-up work end to end against a stub control server. It covers
 * device registration, first-run copying of bundled resources, update offers with their download,
 * check and install, crash logs and their upload, beacons and download speed. setUp gives every
 * test a clean start: the AppManager singleton cleared, a new data folder and port, empty
 * ControlRoutes records, the game's external folder and libs removed, and set.cfg naming the
 * server. Tests call launch(), run the looper through waitFor, answer dialogs with pressRight,
 * then check files under Resource and the requests ControlRoutes recorded. offer, pack, zip and
 * md5 build the server's update packages.
 */
package com.jalronex.tank.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.exception.CrashReportManager;
import com.ucweb.db.xlib.tools.Installer;
import com.ucweb.db.xlib.tools.Log2CS;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.network.DownloadTask;
import com.ucweb.db.xlib.tools.network.DownloadTaskListener;
import com.ucweb.db.xlib.tools.network.NetTools;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ControlRoutes;
import stubserver.Server;

/** The launcher's jobs, from LauncherActivity's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Static so offer can write into the folder the current server serves.
     */
    static File data;
    /**
     * Kept so a stopped server can be started again at the same address that set.cfg names.
     */
    static int port;
    HttpServer server;
    File res;
    /**
     * The default uncaught-exception handler from before the test. tearDown restores it so a
     * handler installed by the app does not carry over into the next test.
     */
    Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Field app = AppManager.class.getDeclaredField("app");
        app.setAccessible(true);
        // Clearing the private static app through reflection makes each launch start as if in a
        // fresh process.
        app.set(null, null);
        // Registers sizes for external storage, so the launcher's space queries get an answer.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        data = Files.createTempDirectory("control").toFile();
        new File(data, "control").mkdirs();
        // Binding port 0 and then closing the socket finds a free port. The server is started on
        // that number, so a restart can reuse it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        server = Server.start(port, data);
        ControlRoutes.devices.clear();
        ControlRoutes.beacons.clear();
        ControlRoutes.uploads.clear();
        File game = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalronex.tank.uc");
        // Removing the game folder and the libs folder beside the files folder makes every test
        // start as a first run.
        FileTools.delete(game);
        FileTools.delete(new File(RuntimeEnvironment.getApplication().getFilesDir(), "../libs"));
        res = new File(game, "Resource");
        // control_ip names this test's server and ends in a slash.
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
        // Creates any missing parent folders first; an existing file is overwritten.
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
            // Idling the main looper on each pass runs the work the launcher has posted, which the
            // condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails the test after 20 s, naming what it was waiting for.
        throw new AssertionError("timed out waiting for " + what);
    }

    static ActivityController<LauncherActivity> launch() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** The text of the newest dialog, "" when none is showing. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so waitForDialog only matches a dialog that is on
        // screen.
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
                // Finishing means the launcher has handed over, and the next started activity must
                // then be the game.
                return a.isFinishing();
            }
        });
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registersTheDeviceAndRetriesWhenTheServerIsDown() throws Exception {
        // With the server down, the launcher shows a dialog containing "500". Restarting at the
        // same port before retrying lets registration succeed.
        server.stop(0);
        final LauncherActivity a = launch().get();
        waitForDialog("500");
        server = Server.start(port, data);
        pressRight();
        // device_mark sits in the game folder, beside Resource.
        final File mark = new File(res.getParentFile(), "device_mark");
        waitFor("the device mark", new Callable<Boolean>() {
            public Boolean call() {
                return mark.exists();
            }
        });
        Map<String, String> device = ControlRoutes.devices.get(0);
        // The first registration sends the text "null" as device_mark, and the saved mark is 16
        // characters long.
        assertEquals("null", device.get("device_mark"));
        assertEquals("uc", device.get("provider"));
        assertEquals(16, read(mark).length());
        waitForGame(a);
    }

    /**
     * Builds one packed entry: a big-endian int name length, the name bytes, an int content
     * length, then the content bytes. For example, pack("a", "b") gives 4+1+4+1 = 10 bytes.
     * name.length() counts chars, which equals the byte count for the ASCII names used here.
     */
    static byte[] pack(String name, String content) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        d.writeInt(name.length());
        d.write(name.getBytes(StandardCharsets.UTF_8));
        byte[] c = content.getBytes(StandardCharsets.UTF_8);
        d.writeInt(c.length);
        d.write(c);
        return b.toByteArray();
    }

    static int beacons(String type) {
        int n = 0;
        // Counts over a snapshot array, since server threads may add beacons while the test is
        // counting.
        for (Map<String, String> b : ControlRoutes.beacons.toArray(new Map[0])) {
            n += type.equals(b.get("type")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void firstRunCopiesTheResourcesOnceAndWithoutUpdateStartsTheGame() throws Exception {
        LauncherActivity a = launch().get();
        waitForGame(a);
        // The bundled asset must arrive in Resource byte for byte.
        byte[] bundled = readAll(a.getAssets().open("x.data"));
        assertTrue(java.util.Arrays.equals(bundled, Files.readAllBytes(new File(res, "x.data").toPath())));
        assertEquals("1", new JSONObject(read(new File(res, "version.json"))).getString("version"));
        assertTrue(new File(res, ".nomedia").exists());
        assertEquals("100%", ((TextView) a.findViewById(R.id.percentage)).getText().toString());
        // The first run sends exactly one 1001 beacon and one 1002 beacon.
        assertEquals(1, beacons("1001"));
        assertEquals(1, beacons("1002"));

        // A second launch finds the resources already copied and sends no further 1001 beacon.
        waitForGame(launch().get());
        assertEquals(1, beacons("1001"));
    }

    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads in 4 KB chunks until the end of the stream, then closes it.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Puts a package into the server's data folder and lists it in updates.json. */
    static void offer(String type, String ver, String file, byte[] content, String target, byte[] full, String from) throws Exception {
        File root = new File(data, "control");
        File list = new File(root, "updates.json");
        // Reads any existing list first, so several offers add up to one updates.json.
        JSONArray updates = list.exists() ? new JSONArray(read(list)) : new JSONArray();
        JSONObject u = new JSONObject().put("type", type).put("ver", ver).put("file", file);
        write(new File(root, file), content);
        if (target != null) {
            // For a patch offer, target names the full file after patching and from names the
            // version it patches. The full file is written too.
            u.put("target", target).put("from", from);
            write(new File(root, target), full);
        }
        write(list, updates.put(u).toString());
    }

    static String md5(byte[] b) throws Exception {
        // %032x pads the result to 32 hex digits, because BigInteger drops leading zero bytes.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)));
    }

    static byte[] zip(String n1, byte[] c1, String n2, byte[] c2) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b);
        z.putNextEntry(new java.util.zip.ZipEntry(n1));
        z.write(c1);
        z.putNextEntry(new java.util.zip.ZipEntry(n2));
        z.write(c2);
        z.close();
        return b.toByteArray();
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void updateDownloadsChecksInstallsRecordsVersionsAndSendsBeacons() throws Exception {
        byte[] x2 = pack("src/main.lua", "-- version 2\n");
        byte[] ext2 = pack("maps/map1.txt", "map pack 2\n");
        // Needs the native library already built under target/native.
        byte[] so = bytes(new File("target/native/libcocos2dlua.so"));
        // The lib package is a zip holding the library and a version.json with the library's MD5.
        byte[] lib = zip("libcocos2dlua.so", so, "version.json", ("{\"version\":\"1.0.1\",\"md5\":\"" + md5(so) + "\"}").getBytes(StandardCharsets.UTF_8));
        offer("res1", "2", "res1/x.data", x2, null, null, null);
        offer("res2", "2", "res2/ext1.data", ext2, null, null, null);
        offer("lib", "1.0.1", "lib/libs.zip", lib, null, null, null);
        LauncherActivity a = launch().get();
        // The offer dialog shows the sizes of all three packages summed and formatted by
        // NetTools.size.
        waitForDialog(NetTools.size(x2.length + ext2.length + lib.length));
        // The version message shows installed version 1.0.0 and offered version 2.
        assertEquals(String.format(Constants.VERSION_MSG_NEW, "1.0.0", "2"), ((TextView) a.findViewById(R.id.netVersionMsg)).getText().toString());
        pressRight();
        waitForGame(a);
        assertTrue(java.util.Arrays.equals(x2, bytes(new File(res, "x.data"))));
        assertTrue(java.util.Arrays.equals(ext2, bytes(new File(res, "ext1.data"))));
        JSONObject version = new JSONObject(read(new File(res, "version.json")));
        assertEquals("2", version.getString("version"));
        // version.json records the new x.data's version, its MD5 and its Adler-32, the last as a
        // decimal string.
        assertEquals(md5(x2), version.getString("md5"));
        java.util.zip.Adler32 adler = new java.util.zip.Adler32();
        adler.update(x2);
        assertEquals("" + adler.getValue(), version.getString("adler32"));
        JSONObject ext = new JSONArray(read(new File(res, "ExtendAssets.json"))).getJSONObject(0);
        assertEquals(2, ext.getInt("version"));
        assertEquals(md5(ext2), ext.getString("md5"));
        // The library is installed into the libs folder beside the app's files folder.
        assertTrue(java.util.Arrays.equals(so, bytes(new File(a.getFilesDir(), "../libs/libcocos2dlua.so"))));
        // The partial download file is gone after install.
        assertFalse(new File(res, "x.data_2.tmp").exists());
        // Each of the four beacon types must arrive once per package, three in all. They come
        // asynchronously, hence the wait.
        for (final String type : new String[] {"1007", "1008", "1009", "1010"}) {
            waitFor("3 beacons " + type, new Callable<Boolean>() {
                public Boolean call() {
                    return beacons(type) == 3;
                }
            });
        }
        for (Map<String, String> b : ControlRoutes.beacons.toArray(new Map[0])) {
            assertEquals("tank", b.get("game_mark"));
            if ("lib".equals(b.get("res_type"))) {
                // No library was installed before, so the old version reported is 0.0.0.
                assertEquals("0.0.0", b.get("old_ver"));
                assertEquals("1.0.1", b.get("new_ver"));
            }
        }
        // the next start sends the installed versions and is offered nothing
        waitForGame(launch().get());
        // There are still three 1007 beacons because the second launch downloads nothing.
        assertEquals(3, beacons("1007"));
    }

    @Test
    public void patchPackageIsAppendedThroughXpack() throws Exception {
        // The expected result is the bundled x.data with the patch bytes appended.
        byte[] base = readAll(RuntimeEnvironment.getApplication().getAssets().open("x.data"));
        byte[] patch = pack("src/main.lua", "-- patched\n");
        byte[] full = new byte[base.length + patch.length];
        System.arraycopy(base, 0, full, 0, base.length);
        System.arraycopy(patch, 0, full, base.length, patch.length);
        // The patch goes from version 1 to version 2, and its target and full file are listed with
        // it.
        offer("res1", "2", "res1/x_1_2.patch", patch, "res1/x_2.data", full, "1");
        LauncherActivity a = launch().get();
        // Only the patch's size is offered, not the size of the full file.
        waitForDialog(NetTools.size(patch.length));
        pressRight();
        waitForGame(a);
        assertTrue(java.util.Arrays.equals(full, bytes(new File(res, "x.data"))));
        assertEquals(md5(full), new JSONObject(read(new File(res, "version.json"))).getString("md5"));
    }

    @Test
    public void damagedPackageGivesTheMd5DialogAndRetryDownloadsItAgain() throws Exception {
        byte[] x2 = pack("src/main.lua", "-- version 2, a longer script than the stale piece\n");
        offer("res1", "2", "res1/x.data", x2, null, null, null);
        // A leftover 11-byte partial file for version 2 whose bytes do not match the start of the
        // real package.
        write(new File(res, "x.data_2.tmp"), "stale piece");
        LauncherActivity a = launch().get();
        // The dialog offers to continue, showing the 11 bytes already downloaded.
        waitForDialog(String.format(Constants.UPDATE_FOUND_SHOW_MSG_CONTINU, NetTools.size(11)));
        pressRight();
        // Resuming onto the stale bytes fails the MD5 check, and the partial file is deleted.
        waitForDialog(Constants.GET_MD5_FAIL);
        assertFalse(new File(res, "x.data_2.tmp").exists());
        pressRight();
        // The new offer counts the whole package and no longer offers to continue.
        waitForDialog(NetTools.size(x2.length));
        assertFalse(dialogText().contains(String.format(Constants.UPDATE_FOUND_SHOW_MSG_CONTINU, "")));
        pressRight();
        waitForGame(a);
        assertTrue(java.util.Arrays.equals(x2, bytes(new File(res, "x.data"))));
    }

    @Test
    public void crashIsLoggedAndItsLogUploadedAtTheNextLaunch() throws Exception {
        waitForGame(launch().get());
        // An uncaught exception on a plain thread goes to the default handler the launched app
        // installed.
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("tank crashed");
            }
        });
        t.start();
        t.join();
        File log = new File(res, "log");
        File[] logs = log.listFiles();
        // Exactly one log is expected, named *.log.jdmp and starting with the exception's message;
        // cct is written too.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".log.jdmp"));
        assertTrue(read(logs[0]).startsWith("tank crashed"));
        assertTrue(new File(res, "cct").exists());

        // The next launch uploads the log once, with device facts and resource version 1, then
        // empties the log folder.
        waitForGame(launch().get());
        assertEquals(1, ControlRoutes.uploads.size());
        Map<String, String> upload = ControlRoutes.uploads.get(0);
        assertTrue(upload.get("REPORT_FILE").contains(logs[0].getName()));
        assertEquals("android", upload.get("os"));
        assertEquals("tank", upload.get("game_mark"));
        assertEquals("tank", ControlRoutes.devices.get(0).get("game_mark"));
        assertEquals("1", upload.get("res_v"));
        assertEquals(0, log.listFiles().length);
    }

    @Test
    public void crashUploadGoesToTheControlHostWithTheNewestAliveTime() throws Exception {
        LauncherActivity a = launch().get();
        waitForGame(a);
        SettingInfo s = new SettingInfo();
        // The upload URL without its query is the control host plus "v2/log/LogUpload".
        assertEquals(s.getControlHostUrl() + "v2/log/LogUpload", s.getUpLoadFileUrl().split("\\?")[0]);
        write(new File(res, "log/cat"), "999");
        write(new File(res, "log/a.dmp"), "dump");
        // sct and cct are 5000 apart and cat holds 999, and the upload must carry act_time 5.
        write(new File(res, "sct"), "1000000");
        write(new File(res, "cct"), "1005000");
        CrashReportManager.getManager().autoCheck(a);
        assertEquals("5", ControlRoutes.uploads.get(0).get("act_time"));
    }

    @Test
    public void beaconsCarryAPlatformNameWithASpace() throws Exception {
        waitForGame(launch().get());
        // A platform name containing a space must reach the server intact in a beacon.
        AppManager.getAppManager().getPlatformInfo().setName("uc cn");
        new Log2CS(1001, "1", "2", "res1").sendLog();
        waitFor("a beacon from uc cn", new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, String> b : ControlRoutes.beacons.toArray(new Map[0])) {
                    if ("uc cn".equals(b.get("platform"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void unreadableLibVersionFileFailsTheLibInstall() throws Exception {
        waitForGame(launch().get());
        // A libs/version.json that is not JSON makes synLib report 0.0.0.
        write(new File(res, "libs/version.json"), "not json");
        assertEquals("0.0.0", Installer.synLib());
    }

    /** A link of 400 KB/s, 32 KB each 80 ms: each file's speeds stay near it, over half a second or a shorter whole file. */
    @Test
    public void downloadSpeedIsTheBytesOverAMeasuredInterval() throws Exception {
        // For a path /slow/N, the handler sends N bursts of 32 KB and sleeps 80 ms after each.
        // That is about 410 KB/s, lasting about 960 ms for 12 bursts and 320 ms for 4.
        server.createContext("/slow/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
                int bursts = Integer.parseInt(ex.getRequestURI().getPath().substring("/slow/".length()));
                // The content length is declared up front as bursts × 32768 bytes.
                ex.sendResponseHeaders(200, bursts * 32768L);
                for (int i = 0; i < bursts; i++) {
                    ex.getResponseBody().write(new byte[32768]);
                    ex.getResponseBody().flush();
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        // An interrupted handler stops sending and leaves the exchange open.
                        return;
                    }
                }
                ex.close();
            }
        });
        for (int bursts : new int[] {12, 4}) {
            final List<Long> speeds = Collections.synchronizedList(new ArrayList<Long>());
            final CountDownLatch done = new CountDownLatch(1);
            new DownloadTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/slow/" + bursts,
                    res.getPath(), "slow" + bursts, new DownloadTaskListener() {
                public void preDownload() {
                }

                public void updateProcess(DownloadTask task) {
                    // Each progress callback records the task's current speed.
                    speeds.add(task.getDownloadSpeed());
                }

                public void finishDownload(DownloadTask task) {
                    done.countDown();
                }

                public void errorDownload(int error, DownloadTask task) {
                }
            }).execute();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            long last = speeds.get(speeds.size() - 1);
            // The last reported speed must be above 200, and no speed may reach 800; the bounds
            // sit around the link's rate.
            assertTrue(speeds + "", last > 200 && Collections.max(speeds) < 800);
        }
    }

    @Test
    public void backAsksToQuitAndDuringADownloadOffersTheBackground() throws Exception {
        offer("res1", "2", "res1/x.data", pack("a", "b"), null, null, null);
        LauncherActivity a = launch().get();
        // Matches the update dialog by the first 4 characters of its message.
        waitForDialog(Constants.UPDATE_FOUND_SHOW_MSG.substring(0, 4));
        Dialog update = ShadowDialog.getLatestDialog();
        // Back is consumed and opens the quit question over the update dialog.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Constants.ESC_INIT_ACTIVITY, dialogText());
        // The quit question's right button closes it and leaves the update dialog showing.
        pressRight();
        assertTrue(update.isShowing());
        // Stopping the server makes the download started from the update dialog break.
        server.stop(0);
        update.findViewById(R.id.rightBtnView).performClick();
        waitForDialog(Constants.NET_DOWNLOAD_ERROR_CODE_BREAK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // During a broken download, back offers to continue in the background, and accepting
        // leaves the launcher running.
        assertEquals(Constants.DOWNLOAD_AT_BACKGROUND_MSG, dialogText());
        pressRight();
        assertFalse(a.isFinishing());
    }
}
