/*
 * Encodes queued PCM blocks to Speex on its own thread and hands the encoded bytes to a
 * SpeexWriter on a further thread. The recorder pushes blocks with putData and clears the flag
 * when capture ends. The loop keeps going until that flag is false and the queue is empty, then
 * stops the writer. A file header goes out before the first encoded frame, and its frame size is
 * that frame's encoded length.
 */
package cn.uc.db.speech.recorder;

import cn.uc.db.speech.Speex;
import cn.uc.db.speech.SpeexHeaderInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexEncoder implements Runnable {
    public static int encoder_packagesize = 1024; // 压缩编码处理

    private volatile boolean isRecording;
    private final Object mutex = new Object(); // 线程暂停线程
    /**
     * A fresh array is allocated after each hand-off, so this code never reuses an array it has
     * already given to the writer.
     */
    private byte[] processedData = new byte[encoder_packagesize];
    List<SpeexReadData> list = null;
    private String fileName;
    private SpeexHeaderInfo m_headInfo;

    public SpeexEncoder(String fileName, SpeexHeaderInfo headInfo) {
        list = Collections.synchronizedList(new LinkedList<SpeexReadData>());
        this.fileName = fileName;
        m_headInfo = headInfo;
    }

    public void run() {
        SpeexWriter fileWriter = new SpeexWriter(fileName); // 将处理的数据写入文件中
        Thread consumerThread = new Thread(fileWriter);
        // The writer's flag is set before its thread starts and cleared only after every queued
        // block has been handed over.
        fileWriter.setRecording(true);
        consumerThread.start();
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        boolean isFirstFrame = true;//第一帧标识
        // Runs until recording is cleared and the blocks still queued are encoded.
        while (isRecording() || list.size() > 0) {
            // While the queue is empty, the loop polls every 20 ms.
            if (list.size()==0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(list.size() > 0) {
                int encodedSize = 0;
                synchronized (mutex) {
                    SpeexReadData block = list.remove(0);
                    encodedSize = Speex.encode(block.ready, 0, processedData, block.ready.length);
                }
                
                // A result of zero or less writes nothing, and the header then waits for the first
                // frame that encodes.
                if(encodedSize>0){ //成功编码
                    if(isFirstFrame){//写入头信息
                        isFirstFrame = false;
                        
                        // The decoder later uses this length as the fixed read size for every
                        // frame.
                        m_headInfo.setFrameSize(encodedSize);
                        byte[] headData = Speex.createHeader(m_headInfo);
                        fileWriter.putData(headData, headData.length);
                    }
                    
                    fileWriter.putData(processedData, encodedSize);
                    processedData = new byte[encoder_packagesize];
                }
            }
        }
        fileWriter.setRecording(false);
    }

    // 存入待编码数据
    public void putData(short[] data, int len) {
        synchronized (mutex) {
            SpeexReadData rd = new SpeexReadData(data, len);
            list.add(rd);
        }
    }

    // 设置录音状态
    public void setRecording(boolean isRecording) {
        synchronized (mutex) {
            this.isRecording = isRecording;
        }
    }

    // 录音是否继续
    public boolean isRecording() {
        synchronized (mutex) {
            return isRecording;
        }
    }
}
