/*
 * Captures microphone audio with AudioRecord, feeds it to a SpeexEncoder and reports a loudness
 * level to SpeechEngine as it goes. checkCanRecorder must run first: it builds and starts the
 * AudioRecord, and run keeps reading from that same instance. run starts the encoder thread, then
 * waits for setRecording(true) before raising its priority and capturing. Clearing the flag ends
 * capture, releases the mic and lets the encoder drain its queue and finish the file.
 */
package cn.uc.db.speech.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.uc.db.speech.SpeechEngine;
import cn.uc.db.speech.Speex;
import cn.uc.db.speech.SpeexHeaderInfo;

import java.io.File;

public class SpeexRecorder implements Runnable {
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;// Setting a single sound
    public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;// AD转换后每一个样本分配的bit数
    private volatile boolean isRecording;
    private final Object mutex = new Object(); // 线程暂停线程
    private AudioRecord recordInstance; // 录音实例
    private int sampleRate = 0; // 采样率
    /**
     * Samples per read come from Speex.getFrameSize, so each full read is one codec frame.
     */
    private int packagesize = 0; // 编码一帧的数据
    public String fileName = null;
    private int writeOverState = -1; //是否写入完毕  -1写入失败 0写入中 1写入完毕
    public SpeexRecorder(String fileName, int sampleRate) {
        this.fileName = fileName;
        File file = new File(fileName);
        // The file's folder is created if missing; the file itself is made by the writer.
        File path = new File(file.getAbsolutePath()).getParentFile();
        if (!path.exists()) {
            path.mkdirs();
        }
        this.sampleRate = sampleRate;
        this.packagesize = Speex.getFrameSize();
        writeOverState = -1;
    }
    public int getWriteOverState() {
        return writeOverState;
    }
    /**
     * Called by SpeexSimpleWriteClient.stop once the file is closed.
     */
    public void setWriteOverState(int writeOverState) {
        this.writeOverState = writeOverState;
    }
    /**
     * Stops the mic only if it is actually recording, and releases any instance that exists.
     */
    public void closeRecorder() {
        if (recordInstance!=null && recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recordInstance.stop();
        }
        if (recordInstance != null) {
            recordInstance.release();
        }
    }
    public boolean checkCanRecorder() {
        try {
             boolean isEnable = true;
            int bufferReadResult;
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioEncoding);
            short[] buffer = new short[packagesize];
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioEncoding, bufferSizeInBytes);
            recordInstance.startRecording();
            // This probe read uses up one frame that is not kept.
            bufferReadResult = recordInstance.read(buffer, 0, packagesize);
            if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                    isEnable = false;
                }
            } else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
                isEnable = false;
            } else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                isEnable = false;
            }
            // A good read counts only if the instance is still recording; any exception from
            // building or starting the AudioRecord gives false.
            if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return isEnable;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }
    public void run() {
        
        // The header gets 1 channel for mono input and 2 for any other setting.
        int channels = 1;
        if(channelConfig == AudioFormat.CHANNEL_IN_MONO){//单声道
            channels = 1;
        }else{
            channels = 2;
        }
        
        SpeexEncoder encoder = new SpeexEncoder(fileName, new SpeexHeaderInfo(sampleRate, channels, 0)); // 处理录音编码压缩功能
        Thread encoderThread = new Thread(encoder);
        // The flag is set before the thread starts; with it false and an empty queue, the
        // encoder's loop would exit at once.
        encoder.setRecording(true);
        encoderThread.start();
        // 等待录音开始
        synchronized (mutex) {
            while (!isRecording) {
                try {
                    // setRecording(true) notifies this wait, and the loop rechecks the flag after
                    // each wakeup.
                    mutex.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Wait() interrupted!", e);
                }
            }
        }
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            int bufferReadResult;
            AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioEncoding);
            short[] buffer = new short[packagesize];
            // Reads the volatile field directly; a false value ends capture, then the finally
            // block stops and releases the mic and stops the encoder.
            while (isRecording) {
                bufferReadResult = recordInstance.read(buffer, 0, packagesize);
                if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                    if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    }
                } else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                } else if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                } else {
                    long sum = 0;
                    // Sums only the bufferReadResult samples just read.
                    for(int i = 0; i<bufferReadResult;i++){
                        // The square of a short fits in an int (at most 2^30), and the running sum
                        // is a long.
                        sum+=buffer[i]*buffer[i];
                    }
                    if(bufferReadResult>0){
                        // The mean square is divided by 10000 and then bucketed. For example,
                        // every sample at ±3000 gives 9,000,000 / 10000 = 900, which is level 2.
                        long volumeDB = sum/bufferReadResult;
                        volumeDB = volumeDB/10000;
                        if(volumeDB < 500){
                            SpeechEngine.setRecordingVoiceVolume(1);
                        }else if(volumeDB < 1000) {
                            SpeechEngine.setRecordingVoiceVolume(2);
                        }else if(volumeDB < 5000) {
                            SpeechEngine.setRecordingVoiceVolume(3);
                        }else if(volumeDB < 8000) {
                            SpeechEngine.setRecordingVoiceVolume(4);
                        }else{
                            SpeechEngine.setRecordingVoiceVolume(5);
                        }
                    }else{
                        SpeechEngine.setRecordingVoiceVolume(0);
                    }
                    
                    // Only the samples read are copied into the queued block, so buffer can be
                    // reused on the next read.
                    encoder.putData(buffer, bufferReadResult);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after a normal stop and after a read error, so the encoder's flag is cleared
            // either way.
            if (recordInstance != null) {
                recordInstance.stop();
                recordInstance.release();
            }
            encoder.setRecording(false);
        }
    }

    /**
     * Only setting true notifies, which wakes run from its start-up wait.
     */
    public void setRecording(boolean isRecording) {
        synchronized (mutex) {
            this.isRecording = isRecording;
            if (this.isRecording) {
                mutex.notify();
            }
        }
    }

    public boolean isRecording() {
        synchronized (mutex) {
            return isRecording;
        }
    }
}
