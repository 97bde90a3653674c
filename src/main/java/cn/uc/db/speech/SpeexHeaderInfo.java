/*
 * Holds the rate, channel count and frame size that go into and come out of the native Speex file
 * header; the encoder fills in the frame size after its first frame.
 */
package cn.uc.db.speech;

public class SpeexHeaderInfo {
    private int m_nRate; //採集率
    private int m_nChannels; //声道
    private int m_nFrameSize; //每包的字节数
    
    public SpeexHeaderInfo(int rate, int nChannels, int frameSize){
        m_nRate = rate;
        m_nChannels = nChannels;
        m_nFrameSize = frameSize;
    }
    
    public int getRate(){
        return m_nRate;
    }
    
    public int getChannels(){
        return m_nChannels;
    }
    
    public void setFrameSize(int frameSize){
        m_nFrameSize = frameSize;
    }
    
    public int getFrameSize(){
        return m_nFrameSize;
    }
}
