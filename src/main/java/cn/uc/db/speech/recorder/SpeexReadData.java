/*
 * Holds a copy of the first len samples of a PCM block.
 */
package cn.uc.db.speech.recorder;

public class SpeexReadData {
    public short[] ready;

    public SpeexReadData(short[] data, int len) {
        ready = new short[len];
        System.arraycopy(data, 0, ready, 0, len);
    }
}
