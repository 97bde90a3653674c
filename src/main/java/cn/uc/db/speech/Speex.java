package cn.uc.db.speech;

/**
 * Native methods wrapper for encoding and decoding speex sound files
 */
public class Speex {

    public static int compression = 4;

    private void load() {
    }

    // initialize the native library
    public static int init(int sampleRate) {
        // Uses the static compression field, so callers set that first.
        return open(compression, sampleRate);
    }

    public static native int open(int compression, int sampleRate);

    public static native void close();
    

    public static native SpeexHeaderInfo parseHeaderInfo(byte[] headData);

    public static native byte[] createHeader(SpeexHeaderInfo headInfo);

    // encode array of shorts
    public static native int encode(short lin[], int offset, byte encoded[],
            int size);

    // decode sound file to array of shorts
    public static native int decode(byte encoded[], short lin[], int size);
    

    public static native int getFrameSize();
    
    public static native int getCompression();
    
    public static native int getSampleRate();
    
    public static native int getChannelConfig();
    
    public static native int getAudioEncoding();
}
