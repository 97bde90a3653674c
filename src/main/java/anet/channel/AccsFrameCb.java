package anet.channel;

/**
 * Told when an ACCS custom frame could not be sent.
 */
public interface AccsFrameCb {
    /**
     * dataId is the id given to sendCustomFrame for the frame that failed.
     */
    void onException(int dataId, int errorCode, boolean needRetry, String detail);
}
