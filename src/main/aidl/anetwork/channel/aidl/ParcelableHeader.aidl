package anetwork.channel.aidl;

parcelable ParcelableHeader;
