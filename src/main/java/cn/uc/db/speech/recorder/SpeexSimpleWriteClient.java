/*
 * Writes bytes to the recording file and reports the outcome to the engine's current recorder when
 * closed. A failure to open or write sets SpeechEngine.isWriterError, and later writes are skipped
 * while no stream is open. stop flushes and closes the stream, then sets the recorder's write
 * state to -1 on error (resetting the flag) or 1 otherwise, and drops the engine's recorder
 * reference.
 */
package cn.uc.db.speech.recorder;

import cn.uc.db.speech.SpeechEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SpeexSimpleWriteClient {
    private OutputStream out = null;
    public SpeexSimpleWriteClient() {
    }
    public void start(String fileName) {
        init(fileName);
    }
    // 文件的初始化，以及存放路径文件的创建
    private void init(String fileName) {
        try {
            open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // No stream: writes are skipped and stop reports the recording as failed.
            SpeechEngine.isWriterError = true;
        }
    }
    // 对数据文件进行打开操作
    public void open(String fileName) throws IOException {
        File file = new File(fileName);
        // Any existing file is removed first, so each recording starts from an empty file.
        file.delete();
        out = new FileOutputStream(file);
    }
    // 对数据文件进行关闭操作
    public void stop() {
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            out = null;
            if (SpeechEngine.getSpeechEngine().recorderInstance != null) {
                if (SpeechEngine.isWriterError) {
                    SpeechEngine.getSpeechEngine().recorderInstance.setWriteOverState(-1);
                    
                    SpeechEngine.isWriterError = false;
                } else {
                    SpeechEngine.getSpeechEngine().recorderInstance.setWriteOverState(1);
                }
                // Clearing the reference lets the next startRecord build a new recorder.
                SpeechEngine.getSpeechEngine().recorderInstance = null;
            }
        }
    }
    // 对获得的数据进行写操作
    public void writeTag(byte[] buf, int len) {
        if (out == null) {
            return;
        }
        try {
            out.write(buf, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            SpeechEngine.isWriterError = true;
        }
    }
}
