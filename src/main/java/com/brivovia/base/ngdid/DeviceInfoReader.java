/*
 * Gathers hardware, telephony, network and storage identifiers into an NgdidParams through
 * collectDeviceInfo, which calls the private readers one after another. Android services are
 * reached through the context held by the NGDIDGenerator singleton, while eMMC and CPU data come
 * from sysfs and /proc files. Most readers catch their own failures, log a warning with an error
 * code and return a fallback such as "", -1, 0 or null, so one unavailable source does not stop
 * collection. For eMMC attributes, the block device whose type file reads "sd" is preferred, with
 * fixed mmcblk0 paths as the fallback.
 */
package com.brivovia.base.ngdid;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class DeviceInfoReader {
    private DeviceInfoReader() {
    }

    /**
     * Fixed sysfs files of mmcblk0, read by the readEmmc* fallbacks whatever that device's type
     * is.
     */
    private static final String serialPath = "/sys/block/mmcblk0/device/serial";
    private static final String cidPath = "/sys/block/mmcblk0/device/cid";
    private static final String csdPath = "/sys/block/mmcblk0/device/csd";

    /**
     * Type files probed in this order by getSdBlockDevicePath; removing "type" from one yields its
     * device directory, e.g. /sys/block/mmcblk1/device/.
     */
    private static final String mmc0TypePath = "/sys/block/mmcblk0/device/type";
    private static final String mmc1TypePath = "/sys/block/mmcblk1/device/type";
    private static final String mmc2TypePath = "/sys/block/mmcblk2/device/type";

    private static final String logTag = "NGDID";

    /**
     * Total size in bytes of the external storage volume, computed as block size times block
     * count, or -1 if any step throws.
     */
    private static long getExternalStorageSize() {
        long size = -1;
        try {
            File sdRoot = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdRoot.getAbsolutePath());
            // From API 18 the long getters are used; before that the int values are widened before
            // multiplying, since 4096 × 1,000,000 = 4,096,000,000 would overflow int (max
            // 2,147,483,647).
            if (Build.VERSION.SDK_INT >= 18) {
                long blockSize = sf.getBlockSizeLong();
                long blockCount = sf.getBlockCountLong();
                size = blockSize * blockCount;
            } else {
                int blockSize = sf.getBlockSize();
                int blockCount = sf.getBlockCount();
                size = ((long)blockSize) * blockCount;
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        }
        return size;
    }

    /**
     * Same block-size-times-count computation as getExternalStorageSize, applied to the data
     * partition, with the same -1 fallback.
     */
    private static long getDataStorageSize() {
        long size = -1;
        try {
            File dataRoot = Environment.getDataDirectory();
            StatFs sf = new StatFs(dataRoot.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= 18) {
                long blockSize = sf.getBlockSizeLong();
                long blockCount = sf.getBlockCountLong();
                size = blockSize * blockCount;
            } else {
                int blockSize = sf.getBlockSize();
                int blockCount = sf.getBlockCount();
                size = ((long)blockSize) * blockCount;
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        }
        return size;
    }

    /**
     * Fills a new NgdidParams in a fixed sequence; failed readers leave their fallback values in
     * place, and storage sizes are stored as decimal strings, so a failed size reads "-1".
     */
    public static NgdidParams collectDeviceInfo() {
        NgdidParams np = new NgdidParams();

        np.setProtocolVersion(getProtocolVersion());

        String imei = getImei();
        np.setImei(imei);

        String imsi = getSubscriberId();
        np.setImsi(imsi);

        String macAddress = getWifiMacAddress();
        np.setMacAddress(macAddress);

        //emmc info
        String emmcSerial = readBlockDeviceAttribute("serial");
        // Empty means no sd-type block device or an unreadable attribute; the fallback then reads
        // the mmcblk0 file directly and may yield null, which is passed on to the setter.
        if (TextUtils.isEmpty(emmcSerial)) {
          emmcSerial = readEmmcSerial();//读取另一个目录
        }
        np.setEmmcSerial(emmcSerial);

        // Each attribute call repeats the type probe in getSdBlockDevicePath, so the three eMMC
        // lookups can read each type file three times.
        String emmcCid = readBlockDeviceAttribute("cid");
        if (TextUtils.isEmpty(emmcCid)) {
          emmcCid = readEmmcCid();//读取另一个目录
        }
        np.setEmmcCid(emmcCid);

        String emmcCsd = readBlockDeviceAttribute("csd");
        if (TextUtils.isEmpty(emmcCsd)) {
          emmcCsd = readEmmcCsd();//读取另一个目录
        }
        np.setEmmcCsd(emmcCsd);

        np.setExternalStorageSize(String.valueOf(getExternalStorageSize()));
        np.setDataStorageSize(String.valueOf(getDataStorageSize()));
        np.setTotalMemory(getTotalMemory());
        np.setSimSerialNumber(getSimSerialNumber());
        np.setBluetoothAddress(getBluetoothAddress());

        return np;
    }

    /**
     * Parses the first line of cpu0's cpuinfo_max_freq as an int; 0 if the file is missing, empty
     * (parseInt of null throws) or not a number.
     */
    private static int readMaxCpuFreq() {
        int result = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")));
            String line = reader.readLine();
            result = Integer.parseInt(line);
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(logTag, "BE: " + ErrorCode.BE_201);
                }
            }
        }
        return result;
    }

    /**
     * Total RAM in bytes from ActivityManager.MemoryInfo.totalMem as a decimal string; "" below
     * API 16, where that field does not exist, or on any failure.
     */
    private static String getTotalMemory() {
        String memory = "";
        if (Build.VERSION.SDK_INT >= 16) {
            try {
                NGDIDGenerator generator = NGDIDGenerator.getInstance();
                Context context = generator.getContext();
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                memory = String.valueOf(info.totalMem);
            } catch (Exception e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            }
        }
        return memory;
    }

    /**
     * Returns the text after the first colon-plus-whitespace on the first line of /proc/cpuinfo,
     * e.g. "Processor\t: AArch64 Processor" gives "AArch64 Processor"; "" when that separator is
     * absent or the file cannot be read.
     */
    public String getCpuInfo() {
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fileReader);
            String lineResult = br.readLine();
            br.close();
            // The split limit of 2 keeps any later ": " inside the returned value.
            String[] temp = lineResult.split(":\\s+", 2);
            if (temp.length >= 2) {
                return temp[1];
            }
        } catch (FileNotFoundException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } catch (IOException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        }
        return "";
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the generator's context.
     */
    private static String getAndroidId() {
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * MAC address from the current Wi-Fi connection info; "" when WifiManager or its connection
     * info is null or a call throws.
     */
    private static String getWifiMacAddress() {
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        String result = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null && wifiManager.getConnectionInfo() != null) {
                result = wifiManager.getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        }
        return result;
    }

    // Returns the device directory of the first mmc block device whose type is "sd", or "".
    private static String getSdBlockDevicePath() {
        BufferedReader bufferedReader = null;
        FileReader reader = null;

        try {
            reader = new FileReader(mmc0TypePath);
            bufferedReader = new BufferedReader(reader);
            // A missing or empty type file makes readLine or toLowerCase throw; the exception is
            // caught and logged, and the next device is tried. The comparison is case-insensitive,
            // so "SD" also matches.
            String type = bufferedReader.readLine();
            if (type.toLowerCase().contentEquals("sd")) {
                return mmc0TypePath.replace("type", "");
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_202);
        } finally {
            // Readers are closed and reset before the next probe reuses the variables; this
            // finally block also runs on the early return above.
            closeQuietly(reader);
            closeQuietly(bufferedReader);
            bufferedReader = null;
            reader = null;


        }

        try {
            reader = new FileReader(mmc1TypePath);
            bufferedReader = new BufferedReader(reader);
            String type = bufferedReader.readLine();
            if (type.toLowerCase().contentEquals("sd")) {
                return mmc1TypePath.replace("type", "");
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_202);

        } finally {
            closeQuietly(reader);
            closeQuietly(bufferedReader);
            bufferedReader = null;
            reader = null;

        }

        try {
            reader = new FileReader(mmc2TypePath);
            bufferedReader = new BufferedReader(reader);
            String type = bufferedReader.readLine();
            if (type.toLowerCase().contentEquals("sd")) {
                return mmc2TypePath.replace("type", "");
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_202);
        } finally {
            closeQuietly(reader);
            closeQuietly(bufferedReader);
            bufferedReader = null;
            reader = null;

        }
        return "";
    }

    /**
     * Closes a possibly null resource and logs instead of throwing on IOException, so callers can
     * use it inside finally blocks.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            }
        }
    }

    /**
     * Reads only the first line of the named attribute under the sd-type device directory, e.g.
     * "cid" becomes /sys/block/mmcblk0/device/cid when mmcblk0 has type sd. Returns "" when there
     * is no such device or reading fails, and null if the file is empty.
     */
    private static String readBlockDeviceAttribute(String attributeName) {
        String blockDevicePath = getSdBlockDevicePath();
        if (!TextUtils.isEmpty(blockDevicePath)) {
            String path = blockDevicePath + attributeName;
            BufferedReader reader = null;
            FileReader fr = null;
            try {
                fr = new FileReader(path);
                reader = new BufferedReader(fr);
                return reader.readLine();
            } catch (Exception e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            } finally {
                closeQuietly(fr);
                closeQuietly(reader);
            }
        }
        return "";
    }

    /**
     * IMSI from TelephonyManager.getSubscriberId; "" when the context or manager is null, and
     * still "" when the call throws, e.g. a SecurityException without phone-state permission.
     */
    private static String getSubscriberId() {
        String subscriberId = "";
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                subscriberId = telephonyManager != null ? telephonyManager.getSubscriberId() : "";
            } catch (Exception e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            }
        }
        return subscriberId;
    }

    /**
     * Address of the default Bluetooth adapter, or null when the device has no adapter or the call
     * throws.
     */
    private static String getBluetoothAddress() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.getAddress();
            }
        } catch (Exception e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        }
        return null;
    }

    /**
     * Fixed protocol version placed in every collected NgdidParams.
     */
    private static Integer getProtocolVersion() {
        return 1;
    }

    /**
     * Device ID via TelephonyManager.getDeviceId, with the same null and exception fallbacks as
     * getSubscriberId.
     */
    private static String getImei() {
        String imei = "";
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager != null ? telephonyManager.getDeviceId() : "";
            } catch (Exception e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            }
        }
        return imei;
    }

    /**
     * SIM serial via getSimSerialNumber, with the same fallbacks as getSubscriberId.
     */
    private static String getSimSerialNumber() {
        String sim = "";
        NGDIDGenerator generator = NGDIDGenerator.getInstance();
        Context context = generator.getContext();
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                sim = telephonyManager != null ? telephonyManager.getSimSerialNumber() : "";
            } catch (Exception e) {
                Log.w(logTag, "BE: " + ErrorCode.BE_201);
            }
        }
        return sim;
    }


    /**
     * Fallback reader for the mmcblk0 serial that joins every line with no separator, so "ab\ncd"
     * becomes "abcd"; null when the file is missing or reading fails.
     */
    public static String readEmmcSerial() {

        BufferedReader reader = null;
        FileReader fr = null;
        File emmcSerialFile;
        String serialLine = null;

        try {
            emmcSerialFile = new File(serialPath);
            fr = new FileReader(emmcSerialFile);
            reader = new BufferedReader(fr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            serialLine = sb.toString();
        } catch (FileNotFoundException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } catch (IOException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } finally {
            closeQuietly(fr);
            closeQuietly(reader);

        }
        return serialLine;
    }

    /**
     * Same whole-file read as readEmmcSerial, applied to the cid file.
     */
    public static String readEmmcCid() {

        BufferedReader reader = null;
        FileReader fr = null;
        File emmcCidFile;
        String cidLine = null;

        try {
            emmcCidFile = new File(cidPath);
            fr = new FileReader(emmcCidFile);
            reader = new BufferedReader(fr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            cidLine = sb.toString();
        } catch (FileNotFoundException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } catch (IOException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } finally {
            closeQuietly(fr);
            closeQuietly(reader);

        }
        return cidLine;
    }

    /**
     * Same whole-file read as readEmmcSerial, applied to the csd file; null on failure.
     */
    public static String readEmmcCsd() {

        BufferedReader reader = null;
        FileReader fr = null;
        File emmcCsdFile;
        String csdLine = null;

        try {
            emmcCsdFile = new File(csdPath);
            fr = new FileReader(emmcCsdFile);
            reader = new BufferedReader(fr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            csdLine = sb.toString();
        } catch (FileNotFoundException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } catch (IOException e) {
            Log.w(logTag, "BE: " + ErrorCode.BE_201);
        } finally {
            closeQuietly(fr);
            closeQuietly(reader);
        }
        return csdLine;
    }

}
