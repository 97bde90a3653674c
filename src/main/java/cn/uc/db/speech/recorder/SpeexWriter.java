package cn.uc.db.speech.recorder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Writer thread fed by SpeexEncoder: queues the header and the encoded packets and writes them to the
 * file through SpeexSimpleWriteClient; once recording ends and the queue is empty it stops the client,
 * which publishes the write state.
 */
public class SpeexWriter implements Runnable {
    /**
     * volatile so the writer thread sees a stop set from another thread.
     */
    private volatile boolean isRecording;
    private List<byte[]> list = null;
    private String fileName;

    public SpeexWriter(String fileName) {
        list = Collections.synchronizedList(new LinkedList<byte[]>());
        this.fileName = fileName;
    }

    /**
     * setRecording(true) must come before this starts. Otherwise an empty queue ends the loop at
     * once.
     */
    public void run() {
        SpeexSimpleWriteClient client = new SpeexSimpleWriteClient();
        client.start(fileName);
        // The loop keeps draining after recording stops. It ends only when stopped and empty.
        while (isRecording() || list.size() > 0) {
            if (list.size() == 0) {
                try {
                    // Polls every 20 ms while the queue is empty, rather than blocking.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Takes from the head, so packets are written in the order they were put.
                byte[] data = list.remove(0);
                client.writeTag(data, data.length);
            }
        }
        client.stop();
    }

    // 存入待写入数据
    public void putData(byte[] data, int len) {
        // A copy is kept because the caller may reuse data. len must not exceed data.length.
        byte[] block = new byte[len];
        System.arraycopy(data, 0, block, 0, len);
        list.add(block);
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }
}
