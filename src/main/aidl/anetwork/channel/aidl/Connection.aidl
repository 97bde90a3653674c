package anetwork.channel.aidl;

interface Connection {
    int getStatusCode();

    Map getConnHeadFields();

    byte[] getBytedata();

    void cancel();
}
