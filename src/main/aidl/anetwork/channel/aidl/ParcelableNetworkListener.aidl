package anetwork.channel.aidl;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableHeader;
import anetwork.channel.aidl.ParcelableObject;

interface ParcelableNetworkListener {
    void onDataReceived(int index, int total, in byte[] data);

    void onFinished(in DefaultFinishEvent event);

    boolean onResponseCode(int code, in ParcelableHeader header, in ParcelableObject context);

    boolean onDegrade(int errorCode, String host, String ip, int port);

    int getListenerState();
}
