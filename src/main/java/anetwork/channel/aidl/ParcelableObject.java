package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The caller's context object passed back with the callbacks.
 */
public class ParcelableObject implements Parcelable {
    private final Object object;

    public ParcelableObject(Object object) {
        this.object = object;
    }

    public Object getObj() {
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(object);
    }

    public static final Creator<ParcelableObject> CREATOR = new Creator<ParcelableObject>() {
        @Override
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in.readValue(ParcelableObject.class.getClassLoader()));
        }

        @Override
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };
}
