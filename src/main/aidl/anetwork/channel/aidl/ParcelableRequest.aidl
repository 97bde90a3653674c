package anetwork.channel.aidl;

parcelable ParcelableRequest;
