/*
 * Plays a Speex file through an AudioTrack. It reads the header to set rate and channel layout,
 * starts a SpeexDecoder thread and writes each decoded block to the track as it becomes available.
 * The track is stopped and released when playback ends.
 */
package cn.uc.db.speech.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.uc.db.speech.SpeexHeaderInfo;

public class SpeexTracker implements Runnable {
    private SpeexDecoder m_decoder = null;
    private AudioTrack m_tracker = null;
    
    public SpeexTracker(String fileName){
        m_decoder = new SpeexDecoder(fileName);
    }
    
    @Override
    public void run() {
        SpeexHeaderInfo headerInfo = m_decoder.getHeaderInfo();
        // Null here means the file couldn't be opened or its header couldn't be parsed, so nothing
        // is played.
        if(headerInfo==null){
            return;
        }
        
        int rate = headerInfo.getRate();
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        // Any channel count other than 1 plays as stereo.
        if(headerInfo.getChannels()!=1){
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        
        // Output is 16-bit PCM, matching the short blocks the decoder queues.
        int minBufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
         m_tracker = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, 
                 AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
         if(m_tracker==null){
             return;
         }
         
         Thread th = new Thread(m_decoder);
         // Set before the thread starts, so that the decoder's end always clears it.
         m_decoder.setIsRunning(true);
         th.start();
        
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        m_tracker.play();
        short[] data = null;
        while(true){
            // Blocks are written as the decoder queues them; playback ends only once decoding has
            // stopped and the queue is empty, so the queue is checked again after the decoder ends.
            if(data==null)
                data = m_decoder.getData();
            if(m_decoder.isRunning()==false){
                if(data==null)
                    data = m_decoder.getData();
                
                if(data==null){
                    m_tracker.stop();
                    m_tracker.release();
                    return;
                }
            }
            if(data==null){
                try {
                    // Waits 50 ms while the decoder is still running but has no block queued yet.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // In stream mode write blocks until the samples are queued to the track, which paces
            // this loop.
            m_tracker.write(data, 0, data.length);
            data = null;
        }
    }

}
