package anetwork.channel.aidl;

import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;

interface RemoteNetwork {
    NetworkResponse syncSend(in ParcelableRequest request);

    ParcelableFuture asyncSend(in ParcelableRequest request, ParcelableNetworkListener listener);

    Connection getConnection(in ParcelableRequest request);
}
