/*
 * Keeps one shared speech engine whose static methods start, stop and poll a Speex voice recording
 * and start playback of a recorded file. The engine is built on first use, and building it loads
 * the codec settings from native code before any recorder exists. Starting a recording runs a
 * SpeexRecorder on its own thread. Stopping only clears its flag, and SpeexSimpleWriteClient drops
 * the held recorder once the file is closed.
 */
package cn.uc.db.speech;

import android.app.Activity;

import cn.uc.db.speech.recorder.SpeexRecorder;
import cn.uc.db.speech.recorder.SpeexTracker;

import com.ucweb.db.xlib.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEngine {
    /**
     * Set by SpeexSimpleWriteClient when opening or writing the file fails; its stop() turns this
     * into write state -1 on the recorder and then clears it.
     */
    public static boolean isWriterError = false;
    private static SpeechEngine speechEngine = null;
    private static final int DEFAULT_COMPRESSION = 4;
    /**
     * The requested rate is replaced in initSpeechEngine by the rate the native codec reports.
     */
    private static int m_sampleRate = 8000;
    
    
    private Activity curActivity = null;
    private String recordingFileName = "";
    private int recordTimeLimit = 60000;
    private int recordingVoiceVolume = 0;
    public SpeexRecorder recorderInstance = null;
    
    private SpeechEngine() {
    }
    public static SpeechEngine getSpeechEngine() {
        if (speechEngine == null) {
            speechEngine = new SpeechEngine();
            speechEngine.initSpeechEngine();
        }
        return speechEngine;
    }
    public void initSpeechEngine() {
        // Must be stored before init, because Speex.init passes Speex.compression to the native
        // open call.
        Speex.compression = Speex.getCompression();
        Speex.init(m_sampleRate);
        m_sampleRate = Speex.getSampleRate();
        // Recorders read these static fields when they open the mic, so they must be set before
        // any SpeexRecorder is built.
        SpeexRecorder.audioEncoding = Speex.getAudioEncoding();
        SpeexRecorder.channelConfig = Speex.getChannelConfig();
        
        curActivity = AppManager.getAppManager().getCurActivity();
    }
    public Activity getCurActivity() {
        return curActivity;
    }
    /**
     * 开始录音
     * @return 0:录音未开始    1:录音无法开始 -1:录音正常进行
     */
    public static String startRecord(String fileName) {
        String state = "0";
        // With no recorder held, the engine builds one and probes the mic. With one held, the call
        // stops that recording instead, drops the reference and returns "0".
        if (SpeechEngine.getSpeechEngine().recorderInstance == null) {
            getSpeechEngine().setRecordingFileName(fileName);
            SpeechEngine.getSpeechEngine().recorderInstance = new SpeexRecorder(getSpeechEngine().getRecordingFileName(), m_sampleRate);
            boolean canRecord = SpeechEngine.getSpeechEngine().recorderInstance.checkCanRecorder();
            if (canRecord) {
                // The thread may start before the flag is set, because SpeexRecorder.run waits on
                // its mutex until setRecording(true).
                Thread th = new Thread(getSpeechEngine().recorderInstance);
                th.start();
                getSpeechEngine().recorderInstance.setRecording(true);
                state = "-1";
            } else {
                state = "1";
                // When the probe fails, the AudioRecord it opened is released and the reference
                // cleared, so a later call can try again.
                if (SpeechEngine.getSpeechEngine().recorderInstance != null) {
                    SpeechEngine.getSpeechEngine().recorderInstance.closeRecorder();
                    SpeechEngine.getSpeechEngine().recorderInstance = null;
                }
            }
        } else {
            SpeechEngine.getSpeechEngine().recorderInstance.setRecording(false);
            SpeechEngine.getSpeechEngine().recorderInstance = null;
        }
        return state;
    }
    /**
     * 暂停录音
     */
    public String pauseRecord() {
        return createRetJsonStr(-1, "");
    }
    /**
     * 停止录音
     */
    public static String stopRecord() {
        // Only clears the flag. The reference stays until SpeexSimpleWriteClient.stop clears it
        // after the file is closed.
        if (SpeechEngine.getSpeechEngine().recorderInstance != null)
            SpeechEngine.getSpeechEngine().recorderInstance.setRecording(false);
        return "1";
    }
    public static int getWriteOver() {
        int state = 1;
        // Returns 0 only while a recorder is held whose write state is not 1; with no recorder it
        // returns 1.
        if ((SpeechEngine.getSpeechEngine().recorderInstance != null) &&
                (SpeechEngine.getSpeechEngine().recorderInstance.getWriteOverState() != 1))
            state = 0;
        return state;
    }
    public static void setRecordingVoiceVolume(int volume) {
        getSpeechEngine().recordingVoiceVolume = volume;
    }
    public static float getRecordingVoiceVolume() {
        // Maps level 0–5 to 0.0–1.0 in steps of 0.2; for example, level 3 gives about 0.6.
        return (float) (getSpeechEngine().recordingVoiceVolume*0.2);
    }
    public static void setRecordTimeLimit(int limit) {
        getSpeechEngine().recordTimeLimit = limit;
    }
    public void play(String recordingFileName) {
        // An empty name plays nothing.
        if (!"".equals(recordingFileName)) {
            SpeexTracker tracker = new SpeexTracker(recordingFileName);
            Thread trackerThread = new Thread(tracker);
            trackerThread.start();
        }
    }
    public native int dbEncode(short[] lin, int offset, byte[] encoded, int size);
    public String getRecordingFileName() {
        return recordingFileName;
    }
    public void setRecordingFileName(String recordingFileName) {
        this.recordingFileName = recordingFileName;
    }
    public String createRetJsonStr(int code, String ret) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("ret", ret);
        } catch (JSONException e) {
            e.printStackTrace();
            return "{\"code\"=0,\"ret\"=\"Json error !!!\"}";
        }
        return json.toString();
    }
    
    public static native int init(int compression, int chipmunk);
    public static native void destroy();
    public static native short[] decode(byte[] encoded);
    public static native int open(int compression);
    public static native byte[] encode(short[] lin);
    public static native int getFrameSize();
}
