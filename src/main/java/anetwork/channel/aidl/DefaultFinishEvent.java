package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.statist.StatisticData;

/**
 * The end of a request: its final code (HTTP status, or a negative SDK error) and statistics.
 */
public class DefaultFinishEvent implements Parcelable {
    private final int httpCode;
    private final StatisticData statisticData;

    public DefaultFinishEvent(int httpCode, StatisticData statisticData) {
        this.httpCode = httpCode;
        this.statisticData = statisticData;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public StatisticData getStatisticData() {
        return statisticData;
    }

    @Override
    public String toString() {
        return "DefaultFinishEvent [httpCode=" + httpCode + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(httpCode);
        dest.writeSerializable(statisticData);
    }

    public static final Creator<DefaultFinishEvent> CREATOR = new Creator<DefaultFinishEvent>() {
        @Override
        public DefaultFinishEvent createFromParcel(Parcel in) {
            return new DefaultFinishEvent(in.readInt(), (StatisticData) in.readSerializable());
        }

        @Override
        public DefaultFinishEvent[] newArray(int size) {
            return new DefaultFinishEvent[size];
        }
    };
}
