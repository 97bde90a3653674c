/*
 * Reads a Speex file and decodes it frame by frame on its own thread into a queue of PCM blocks
 * for a player to drain. The header is parsed first from the file's first 80 bytes to learn the
 * encoded frame size. Each later full frame is decoded into a 512-sample buffer, and the reported
 * length is copied into the queue. The caller sets the running flag before starting the thread and
 * run clears it at end of file, so a consumer can stop once the flag is false and the queue is
 * empty.
 */
package cn.uc.db.speech.recorder;

import cn.uc.db.speech.Speex;
import cn.uc.db.speech.SpeexHeaderInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexDecoder implements Runnable{
    private SpeexReader m_reader = null;
    private List<SpeexReadData> m_dataList = null;
    private SpeexHeaderInfo m_headerInfo = null;
    private final Object m_mutex = new Object();
    private boolean m_isRunning = false;
    
    public SpeexDecoder(String fileName) {
        m_reader = new SpeexReader(fileName);
        m_dataList = Collections.synchronizedList(new LinkedList<SpeexReadData>());
    }

    @Override
    public void run() {
        
        // Here start() does not reopen a stream that getHeaderInfo already opened, so reading goes
        // on just past the header.
        if(m_reader.start()==false){
            return;
        }
        
        SpeexHeaderInfo headerInfo = getHeaderInfo();
        int frameSize = headerInfo.getFrameSize();
        byte[] encodedData = new byte[frameSize];
        // A short read at end of file ends the loop, and any trailing partial frame is dropped.
        while(m_reader.read(encodedData, 0, frameSize)==frameSize){
            
            synchronized (m_mutex) {
                short[] decoded = new short[512];
                int decodeLen = Speex.decode(encodedData, decoded, frameSize);
                putData(decoded, decodeLen);
            }
        }
        
        m_reader.stop();
        // Cleared under the mutex; the player sees the end of decoding through isRunning.
        setIsRunning(false);
    }
    
    public void setIsRunning(boolean isRunning){
        synchronized (m_mutex) {
            m_isRunning = isRunning;
        }
    }
    public boolean isRunning(){//解码是否进行中
        synchronized (m_mutex) {
            return m_isRunning;
        }
    }
    
    public SpeexHeaderInfo getHeaderInfo(){
        // Parsed once and cached; stays null if the file can't be opened.
        if(m_headerInfo==null){
            if(m_reader.start()){
                int headerSize = 80;
                byte[] headerData = new byte[headerSize];
                m_reader.read(headerData, 0, headerSize);
                m_headerInfo = Speex.parseHeaderInfo(headerData);
            }
        }
        
        return m_headerInfo;
    }
    
    public short[] getData(){
        synchronized (m_mutex) {
            short[] ready = null;
            if(m_dataList.size()>0){
                SpeexReadData readData = m_dataList.remove(0);
                ready = readData.ready;
            }
            return ready;
        }
    }
    
    /**
     * 添加解码后的数据
     * @param data
     * @param dataSize
     */
    private void putData(short[] data, int dataSize){
        synchronized (m_mutex) {
            SpeexReadData rd = new SpeexReadData(data, dataSize);
            m_dataList.add(rd);
        }
    }
}
