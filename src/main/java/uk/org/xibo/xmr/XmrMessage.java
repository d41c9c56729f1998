package uk.org.xibo.xmr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push message: the channel and key it came with and its text, or an error.
 */
public class XmrMessage implements Parcelable {
    public String channel;
    public String key;
    public String message;
    public boolean isError;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channel);
        dest.writeString(key);
        dest.writeString(message);
        dest.writeInt(isError ? 1 : 0);
    }
}
