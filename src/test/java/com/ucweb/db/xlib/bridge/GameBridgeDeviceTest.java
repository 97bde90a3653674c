package com.ucweb.db.xlib.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeDeviceTest {

	@Test
	public void deviceAndPlatformFacts() throws Exception {
		Activity game = org.cocos2dx.lua.GameRunner.startGame(true).get();
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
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
		assertEquals(Build.BRAND.replaceAll("\\s*", ""), GameBridge.getBrand());
		assertTrue(GameBridge.getAvailMemoryJNI() >= 0);
		assertFalse("0".equals(GameBridge.getTotalMemory()));
		assertTrue(GameBridge.getStorageFreeSizeJNI() >= 0);
		assertFalse("0".equals(GameBridge.getTotalSDcardBlockSize()));
		assertEquals(0.45f, GameBridge.getBattery(), 0.001f);
		GameBridge.getNetTypeJNI();
		assertEquals("1.0.0", GameBridge.getAppVersionJNI());
		assertEquals(1, GameBridge.getSDKTypeJNI());
		assertEquals("uc", GameBridge.getSDKNameJNI());
		String doc = GameBridge.getGameDocPathJNI();
		assertTrue(doc.endsWith("Android/data/" + game.getPackageName() + "/"));
		assertTrue(GameBridge.getGameResPathJNI().startsWith(doc));
		assertTrue(GameBridge.getGameLibPathJNI().startsWith(doc));
		assertTrue(doc.startsWith(GameBridge.getSDPathJNI()));
		assertEquals(game.getFilesDir().getAbsolutePath(), GameBridge.getAppDataPath());
		assertTrue(GameBridge.getUpdateCheckUrl().contains("UpdateCheck?platform="));
	}

	@Test
	public void deviceMarkIsWrittenAndReadBackFromEachPlace() throws Exception {
		org.cocos2dx.lua.GameRunner.startGame(true);
		assertEquals("null", GameBridge.getDBMachineId());
		assertTrue(GameBridge.updateDBMachineId("mark-42"));
		assertEquals("mark-42", GameBridge.getDBMachineId());
		assertEquals("mark-42", GameBridge.getDBMachineId(1));
		assertEquals("mark-42", GameBridge.getDBMachineId(2));
		assertEquals("mark-42", GameBridge.getDBMachineId(3));
	}

	@Test
	public void clipboardCopyAndPaste() throws Exception {
		org.cocos2dx.lua.GameRunner.startGame(true);
		assertEquals("", DBClipboard.clipboardPaste());
		DBClipboard.clipboardCopy("room 1234");
		ShadowLooper.idleMainLooper();
		assertEquals("room 1234", DBClipboard.clipboardPaste());
	}
}
