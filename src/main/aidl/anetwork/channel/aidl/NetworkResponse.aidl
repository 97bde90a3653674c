package anetwork.channel.aidl;

parcelable NetworkResponse;
