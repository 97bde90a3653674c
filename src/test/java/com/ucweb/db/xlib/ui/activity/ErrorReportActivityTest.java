/*
 * Drives ErrorReportActivity end to end. A log file is placed under the game document folder, and
 * a local stub HTTP server receives the upload. The activity is created with the upload URL and
 * the document folder as intent extras. The test waits for the activity to finish on its own, then
 * checks three things: one upload arrived holding a zip of the log, the zip file was removed, and
 * the log folder was emptied but kept.
 */
package com.ucweb.db.xlib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.tools.FileTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ControlRoutes;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportActivityTest {

	@Test
	public void zipsUploadsAndClearsTheLogFolderThenFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File doc = new File(app.getFilesDir(), "DBX2");
		File logDir = new File(doc, "Resource/log");
		FileTools.writeString2File("E/engine: lua error at line 7", new File(logDir, "game.log"));
		// Port 0 lets the server take any free port, which is read back to build the upload URL.
		HttpServer server = Server.start(0, new File("stubs/server/data"));
		// The default uncaught exception handler is saved and restored in finally, so any handler
		// set while the activity runs does not carry into later tests.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// uploads is static and shared, so the size before the run marks the index where this
			// test's upload lands.
			int before = ControlRoutes.uploads.size();
			Intent intent = new Intent(app, ErrorReportActivity.class)
					.putExtra(Constants.UPLOAD_LOG_FILE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/log/LogUpload")
					.putExtra(Constants.GAME_DOC_DIR, doc.getPath() + "/");
			ErrorReportActivity activity = Robolectric.buildActivity(ErrorReportActivity.class, intent).create().get();
			// Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each
			// round so work posted there can finish the activity.
			for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(activity.isFinishing());
			assertEquals(before + 1, ControlRoutes.uploads.size());
			Map<String, String> upload = ControlRoutes.uploads.get(before);
			// ISO-8859-1 maps each char 0 to 255 to one byte, turning the form field back into the
			// zip's bytes.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.get("REPORT_FILE").getBytes("ISO-8859-1")));
			assertEquals("game.log", zip.getNextEntry().getName());
			assertEquals("-1", upload.get("passport"));
			assertFalse(new File(doc, "Resource/log.zip").exists());
			assertTrue(logDir.isDirectory());
			assertEquals(0, logDir.list().length);
		} finally {
			server.stop(0);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
