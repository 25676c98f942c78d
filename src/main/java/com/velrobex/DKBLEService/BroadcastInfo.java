/*
 * Parses a registered ID out of raw broadcast bytes and carries it, with an image-type byte,
 * through Android Parcels.
 */
package com.velrobex.DKBLEService;

import android.os.Parcel;
import android.os.Parcelable;

public class BroadcastInfo implements Parcelable {

  public byte ImageType;
  public byte RegisteredID;

  public BroadcastInfo() {}

  /**
   * Reads ImageType and then RegisteredID, the same order in which writeToParcel writes them.
   */
  private BroadcastInfo(Parcel in) {
    ImageType = in.readByte();
    RegisteredID = in.readByte();
  }

  /**
   * Walks the bytes looking for the tag 0x08 and takes the next byte as RegisteredID; a later tag
   * overwrites an earlier one, and ImageType stays 0.
   */
  public BroadcastInfo(byte[] broadcastedData) {

    int i = 0;

    while (i < broadcastedData.length) {

      /* Case Register Id */
      if (broadcastedData[i] == (byte) 0x08) {
        // A trailing tag has no value byte after it
        if (i + 1 >= broadcastedData.length) {
          break;
        }
        RegisteredID = broadcastedData[i + 1];
        // Skips the value byte so it is not read as a tag, so {0x08, 0x08, 0x03} yields 8.
        i += 2;
        continue;
      }

      i++;
    }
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

  public static final Parcelable.Creator<BroadcastInfo> CREATOR = new Parcelable.Creator<BroadcastInfo>() {

    @Override
    public BroadcastInfo createFromParcel(Parcel in) {
      return new BroadcastInfo(in);
    }

    @Override
    public BroadcastInfo[] newArray(int size) {
      return new BroadcastInfo[size];
    }
  };
}
