/*
 * Holds an ad payload string and an MRAID flag and can be passed through an Android Parcel.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order: the
 * payload string first, then the flag as a single byte.
 */
package com.elviza.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

class LVDOAdConfig implements Parcelable {
    private String payload;

    private boolean mraid = false;

    public String getPayload() {
        return payload;
    }

    public boolean isMraid() {
        return mraid;
    }

    public void setMraid(boolean isMraid) {
        this.mraid = isMraid;
    }

	/*
     * Serialization
	 */

    public LVDOAdConfig() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payload);
        // Written as 1 for true and 0 for false.
        dest.writeByte((byte) (mraid ? 1 : 0));
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<LVDOAdConfig> CREATOR = new Creator<LVDOAdConfig>() {
        public LVDOAdConfig createFromParcel(Parcel in) {
            return new LVDOAdConfig(in);
        }

        public LVDOAdConfig[] newArray(int size) {
            return new LVDOAdConfig[size];
        }
    };

    private LVDOAdConfig(Parcel in) {
        payload = in.readString();
        // Any nonzero byte reads back as true.
        mraid = in.readByte() != 0;
    }
}
