/*
 * Wraps a file stream for the decoder: start opens the file once, read passes through to the
 * stream, and stop closes it.
 */
package cn.uc.db.speech.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SpeexReader {
    private InputStream m_inputStream;
    private String m_fileName;
    private boolean m_isRunning;
    
    public SpeexReader(String fileName) {
        m_fileName = fileName;
        m_isRunning = false;
    }
    /**
     * 读取文件
     */
    public int read(byte[] b, int off, int len){
        int nRead = 0;
        // Returns 0 before start or after stop, which ends the decoder's frame loop.
        if(m_inputStream==null || m_isRunning == false){
            return nRead;
        }
        
        try {
            // The stream gives -1 at end of file; an IOException leaves the result at 0.
            nRead = m_inputStream.read(b, off, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return nRead;
    }
    /**
     * 开始读取文件
     */
    public boolean start(){
        boolean result = true;
        // When the reader is already running, start returns true without reopening, so the stream
        // position is kept.
        if(m_isRunning==false){
            File file = new File(m_fileName);
            if(file.exists()==false){
                result =  false;
            }else{
                try {
                    m_inputStream = new FileInputStream(file);
                    m_isRunning = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        
        return result;
    }
    
    public boolean isRunning(){
        return m_isRunning;
    }
    
    /**
     * Resets the reader to the unopened state, so a later start reads the file again from the
     * beginning.
     */
    public void stop(){
        try {
            m_inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        m_inputStream = null;
        m_isRunning = false;
    }

}
