package anetwork.channel.aidl;

parcelable ParcelableObject;
