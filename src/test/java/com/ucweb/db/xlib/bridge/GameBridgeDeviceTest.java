/*
 * Checks GameBridge's static device, path and action calls, plus DBClipboard, against a game
 * activity started through GameRunner under Robolectric. Most tests first start the game so the
 * bridge has a current activity. They then prime shadows (telephony ids, a sticky battery
 * broadcast, running processes, the process id) before calling into the bridge and reading back
 * what the shadows recorded. Calls that hand work to the main thread are followed by idling the
 * main looper before their effect is asserted. The write and pack helpers create input files under
 * the app's files directory for the file, checksum and patch calls.
 */
package com.ucweb.db.xlib.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.jalronex.tank.uc.LauncherActivity;
import com.ucweb.db.xlib.tools.FileTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeDeviceTest {

	@Test
	public void deviceAndPlatformFacts() throws Exception {
		Activity game = org.cocos2dx.lua.GameRunner.startGame(true).get();
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony shadow supplies fixed ids, so the IMEI and IMSI getters below can be
		// compared with exact strings.
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		// A sticky broadcast stays available to a later receiver registration; level 45 of scale
		// 100 is expected to come back from getBattery as 45 / 100 = 0.45.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("level", 45);
		battery.putExtra("scale", 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		assertEquals("860000000000001", GameBridge.getTelephonyIMEI());
		assertEquals("860000000000001", GameBridge.getPhoneIMEI());
		assertEquals("460001234567890", GameBridge.getPhoneIMSI());
		assertEquals(GameBridge.getPhoneMAC(), GameBridge.getLocalMacAddressJNI());
		assertEquals(Build.MODEL, GameBridge.getPhoneModelJNI());
		assertEquals(Build.VERSION.SDK_INT + "", GameBridge.getOSVersion());
		assertEquals(Build.CPU_ABI, GameBridge.getCPUAPI());
		// The pattern \s* removes every whitespace character, so a brand "A B" would be expected
		// as "AB".
		assertEquals(Build.BRAND.replaceAll("\\s*", ""), GameBridge.getBrand());
		assertTrue(GameBridge.getAvailMemoryJNI() >= 0);
		assertFalse("0".equals(GameBridge.getTotalMemory()));
		assertTrue(GameBridge.getStorageFreeSizeJNI() >= 0);
		assertFalse("0".equals(GameBridge.getTotalSDcardBlockSize()));
		assertEquals(0.45f, GameBridge.getBattery(), 0.001f);
		// Called only to show it does not throw; its value depends on the shadow network and is
		// not checked.
		GameBridge.getNetTypeJNI();
		assertEquals("1.0.0", GameBridge.getAppVersionJNI());
		assertEquals(1, GameBridge.getSDKTypeJNI());
		assertEquals("uc", GameBridge.getSDKNameJNI());
		String doc = GameBridge.getGameDocPathJNI();
		// The paths nest: the SD root contains the document folder, which ends in
		// Android/data/<package>/ and contains the resource and library folders.
		assertTrue(doc.endsWith("Android/data/" + game.getPackageName() + "/"));
		assertTrue(GameBridge.getGameResPathJNI().startsWith(doc));
		assertTrue(GameBridge.getGameLibPathJNI().startsWith(doc));
		assertTrue(doc.startsWith(GameBridge.getSDPathJNI()));
		assertEquals(game.getFilesDir().getAbsolutePath(), GameBridge.getAppDataPath());
		assertTrue(GameBridge.getUpdateCheckUrl().contains("UpdateCheck?platform="));
	}

	@Test
	public void deviceActions() throws Exception {
		Activity game = org.cocos2dx.lua.GameRunner.startGame(true).get();
		File dir = game.getFilesDir();

		GameBridge.dbInstallAPKJNI(new File(dir, "update.apk").getPath());
		// Idled before the started activity is read, so any work the install call posted to the
		// main thread has run.
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("update.apk"));

		// With false the launcher is expected to start while the game activity stays alive rather
		// than finishing.
		GameBridge.startInitActivity(false);
		assertEquals(LauncherActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertFalse(game.isFinishing());

		GameBridge.vibrate(120);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
		// The font list is either empty or a run of entries each ended by '|'.
		assertTrue(GameBridge.getSystemTTFs().length() == 0 || GameBridge.getSystemTTFs().endsWith("|"));

		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other.app", 777, new String[] {"com.other.app"});
		ActivityManager am = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(other));
		// The shadow holds only the one process set above, so the JSON array has exactly that one
		// process name.
		assertEquals("[\"com.other.app\"]", GameBridge.getRunningTasks());
		GameBridge.killAllRunningApp();
		// killAllRunningApp is expected to ask ActivityManager to kill that package's background
		// processes, which the shadow records.
		assertEquals("com.other.app", shadowOf(am).getBackgroundPackage());
		// on a device the install, vibrate and kill calls above need these
		assertTrue(Arrays.asList(game.getPackageManager().getPackageInfo(game.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).containsAll(Arrays.asList("android.permission.REQUEST_INSTALL_PACKAGES",
				"android.permission.VIBRATE", "android.permission.KILL_BACKGROUND_PROCESSES")));

		// swap U3D assets: the new file takes the old one's name
		File oldAssets = write(new File(dir, "data.unity3d"), "old");
		File newAssets = write(new File(dir, "data.unity3d.new"), "new");
		GameBridge.installU3DAssets(oldAssets.getPath(), newAssets.getPath());
		assertEquals("new", FileTools.readStringFromFile(oldAssets));
		// The new file no longer exists after the swap, so it was moved onto the old name rather
		// than copied.
		assertFalse(newAssets.exists());

		// The checksum comes back as a decimal string, here the Adler-32 of the nine ASCII bytes
		// of "Wikipedia"; a missing file gives an empty string instead of an exception.
		assertEquals("300286872", GameBridge.getZipAdler32(write(new File(dir, "w"), "Wikipedia").getPath()));
		assertEquals("", GameBridge.getZipAdler32(new File(dir, "missing").getPath()));

		// installPatch through the patch library, loaded as the game loads a .so
		GameBridge.loadSOLib(new File("target/native/libpatch.so").getAbsolutePath());
		// Each one-entry pack is 4 + 1 + 4 + 1 = 10 bytes, so a successful patch returns 0 and
		// leaves a new file of 10 + 10 = 20 bytes.
		File oldPack = pack(new File(dir, "old.data"), "a", "1");
		File patch = pack(new File(dir, "p.data"), "b", "2");
		File newPack = new File(dir, "new.data");
		assertEquals(0, GameBridge.installPatch(new JSONObject().put("oldFilePath", oldPack.getPath())
				.put("newFilePath", newPack.getPath()).put("patchFilePath", patch.getPath()).toString()));
		assertEquals(oldPack.length() + patch.length(), newPack.length());
		// JSON without newFilePath and patchFilePath makes installPatch return -1.
		assertEquals(-1, GameBridge.installPatch("{\"oldFilePath\":\"x\"}"));

		// reboot: the launcher starts again and the game's process ends
		ShadowProcess.setPid(4243);
		GameBridge.dbRebootJNI();
		ShadowLooper.idleMainLooper();
		assertEquals(LauncherActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		// wasKilled checks the pid set before the reboot, so the reboot must end the current
		// process.
		assertTrue(ShadowProcess.wasKilled(4243));
	}

	/**
	 * Writes text to f through FileTools and returns f, so a file can be created inline as an
	 * argument.
	 */
	private static File write(File f, String text) {
		FileTools.writeString2File(text, f);
		return f;
	}

	/** A resource pack of one entry: name length, name, data length, data. */
	private static File pack(File f, String name, String data) throws Exception {
		// writeInt stores each length as four big-endian bytes and writeBytes keeps only the low
		// byte of each char, so the lengths equal the byte counts only for single-byte text.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeInt(name.length());
		out.writeBytes(name);
		out.writeInt(data.length());
		out.writeBytes(data);
		out.close();
		return f;
	}

	@Test
	public void adler32LeavesNoFileOpen() throws Exception {
		String w = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "w"), "Wikipedia").getPath();
		// Counts the process's open descriptors in /proc/self/fd, which needs a Linux host; twenty
		// calls that each left a file open would add at least 20, past the allowed 10.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertEquals("300286872", GameBridge.getZipAdler32(w));
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void deviceMarkIsWrittenAndReadBackFromEachPlace() throws Exception {
		org.cocos2dx.lua.GameRunner.startGame(true);
		// Before any update the id reads as the four-letter string "null", not a null reference.
		assertEquals("null", GameBridge.getDBMachineId());
		assertTrue(GameBridge.updateDBMachineId("mark-42"));
		assertEquals("mark-42", GameBridge.getDBMachineId());
		// Each index from 1 to 3 must read back the same value the update wrote.
		assertEquals("mark-42", GameBridge.getDBMachineId(1));
		assertEquals("mark-42", GameBridge.getDBMachineId(2));
		assertEquals("mark-42", GameBridge.getDBMachineId(3));
	}

	@Test
	public void clipboardCopyAndPaste() throws Exception {
		org.cocos2dx.lua.GameRunner.startGame(true);
		// Paste on an empty clipboard gives an empty string, and the copied text is expected only
		// after the main looper has run.
		assertEquals("", DBClipboard.clipboardPaste());
		DBClipboard.clipboardCopy("room 1234");
		ShadowLooper.idleMainLooper();
		assertEquals("room 1234", DBClipboard.clipboardPaste());
	}
}
