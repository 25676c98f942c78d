/*
 * Pulls a registered ID out of a raw byte array by finding a byte equal to 8 and keeping the byte
 * after it. It also carries ImageType and RegisteredID through an Android Parcel.
 */
package com.velrobex.DKBLEService2;

import android.os.Parcel;
import android.os.Parcelable;

public class BroadcastInfo implements Parcelable {
    public byte ImageType;
    public byte RegisteredID;

    public BroadcastInfo() { }

    public BroadcastInfo(byte[] data) {
        int i = 0;
        while (i < data.length) {
            // A marker 8 counts only if a byte follows it, and a later marker overwrites an
            // earlier one: {8,5,8,7} gives RegisteredID 7, while a lone {8} leaves it at 0.
            if (!(data[i] == 8 && i + 1 < data.length)) {
                i++;
            } else {
                RegisteredID = data[i + 1];
                i += 2;
            }
        }
    }

    public static final Parcelable.Creator<BroadcastInfo> CREATOR = new Parcelable.Creator<BroadcastInfo>() {

        @Override
        public BroadcastInfo createFromParcel(Parcel source) {
            return new BroadcastInfo(source);
        }

        @Override
        public BroadcastInfo[] newArray(int size) {
            return new BroadcastInfo[size];
        }
    };

    /**
     * Fields are read in the same order that writeToParcel writes them, so the two methods must
     * change together.
     */
    private BroadcastInfo(Parcel in) {
        ImageType = in.readByte();
        RegisteredID = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(ImageType);
        dest.writeByte(RegisteredID);
    }
}
