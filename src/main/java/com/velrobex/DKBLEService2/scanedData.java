/*
 * Decodes the manufacturer-specific entry of a scan record accepted by Util.isDEXADevice into flag
 * bits, header bytes, optional fields and up to 16 bytes of user data. It also carries the result
 * across Android Parcels. The byte-array constructor reads a 16-bit flag word at offsets 9–10, and
 * three of its bits decide which optional bytes follow at offset 11 and where the user data
 * starts. The private Parcel constructor, reached through CREATOR, must read fields in the same
 * order writeToParcel writes them.
 */
package com.velrobex.DKBLEService2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class scanedData implements Parcelable{

    /**
     * Each of the sixteen bit fields holds 0 or 1. Bits 0–7 come from byte 9 and bits 8–15 from
     * byte 10.
     */
    public byte ImageType;                              //Bit0
    public byte EncryptionBit;                          //Bit1
    public byte PagingInfoBit;                          //Bit2
    public byte BatteryInfoBit;                         //Bit3
    public byte SolutionId_4;                           //Bit4
    public byte SolutionId_5;                           //Bit5
    public byte SolutionId_6;                           //Bit6
    public byte PairedBit;                              //Bit7
    public byte Reserved_8;                             //Bit8
    public byte Reserved_9;                             //Bit9
    public byte Reserved_10;                            //Bit10
    public byte Reserved_11;                            //Bit11
    public byte Reserved_12;                            //Bit12
    public byte Reserved_13;                            //Bit13
    public byte Reserved_14;                            //Bit14
    public byte ExtDKFlagBit;                           //Bit15
    public byte CompanyIDLow;
    public byte CompanyIDHi;
    public byte ProductID;
    public byte ExtDKFlag;
    public byte BatteryInfo;
    public byte PagingInfoLow;
    public byte PagingInfoHi;
    /**
     * Always 16 bytes: longer user data is cut off, and shorter data leaves trailing zeros. The
     * Parcel read relies on this fixed length.
     */
    public byte [] Data = new byte[16];

    /**
     * Expects the manufacturer entry's length byte at index 3, so the entry's last byte is at 3 +
     * length. Optional fields are laid out in the order ExtDKFlag, BatteryInfo, PagingInfo low,
     * then high.
     */
    public scanedData(byte[] data)
    {
        int UserDataLenghth = Util.unsignedByteToInt(data[3]);
        ImageType = (byte)(((data[9] & 0x01) > 0) ? 1 : 0);
        EncryptionBit = (byte)(((data[9] & 0x02) > 0) ? 1 : 0);
        PagingInfoBit = (byte)(((data[9] & 0x04) > 0) ? 1 : 0);
        BatteryInfoBit = (byte)(((data[9] & 0x08) > 0) ? 1 : 0);
        SolutionId_4 =  (byte)(((data[9] & 0x10) > 0) ? 1 : 0);
        SolutionId_5 =  (byte)(((data[9] & 0x20) > 0) ? 1 : 0);
        SolutionId_6 =  (byte)(((data[9] & 0x40) > 0) ? 1 : 0);
        PairedBit =     (byte)(((data[9] & 0x80) > 0) ? 1 : 0);
        Reserved_8 =    (byte)(((data[10] & 0x01) > 0) ? 1 : 0);
        Reserved_9 =    (byte)(((data[10] & 0x02) > 0) ? 1 : 0);
        Reserved_10 =   (byte)(((data[10] & 0x04) > 0) ? 1 : 0);
        Reserved_11 =   (byte)(((data[10] & 0x08) > 0) ? 1 : 0);
        Reserved_12 =   (byte)(((data[10] & 0x10) > 0) ? 1 : 0);
        Reserved_13 =   (byte)(((data[10] & 0x20) > 0) ? 1 : 0);
        Reserved_14 =   (byte)(((data[10] & 0x40) > 0) ? 1 : 0);
        ExtDKFlagBit =  (byte)(((data[10] & 0x80) > 0) ? 1 : 0);
        CompanyIDLow =  data[5];
        CompanyIDHi =   data[6];
        ProductID =     data[7];

        // Fields whose flag bit is clear stay 0.
        ExtDKFlag = 0;
        BatteryInfo = 0;
        PagingInfoLow = 0;
        PagingInfoHi = 0;

        byte userdata[];

        // The selector combines ExtDKFlagBit, BatteryInfoBit and PagingInfoBit as bits 2, 1 and 0.
        // Since each is 0 or 1, the value is 0–7.
        switch (((ExtDKFlagBit<<2) | (BatteryInfoBit<<1) | (PagingInfoBit<<0)) & 0xFF)
        {
            // The user data runs from the start address to index 3 + length inclusive. For
            // example, data[3] = 12 with no optional fields gives 12+3-11+1 = 5 bytes, offsets
            // 11–15.
            case 0:
            {
            	//不含 ExtDKFlag、BatteryInfo、PagingInfo
                int DataLen = UserDataLenghth + 3 - 11 + 1;
                int DataAddr = 11;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            // Paging bytes occupy 11–12, so the data starts at 13. With length 12 that leaves 3
            // bytes.
            case 1:
            {
            	////含 PagingInfo
                PagingInfoLow = data[11];
                PagingInfoHi = data[12];
                int DataLen = UserDataLenghth + 3 - 13 + 1;
                int DataAddr = 13;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            case 2:
            {
            	////含 BatteryInfo
                BatteryInfo = data[11];
                int DataLen = UserDataLenghth + 3 - 12 + 1;
                int DataAddr = 12;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            // Battery at 11 and paging at 12–13 push the data start to 14.
            case 3:
            {
            	////含 BatteryInfo、PagingInfo
                BatteryInfo = data[11];
                PagingInfoLow = data[12];
                PagingInfoHi = data[13];
                int DataLen = UserDataLenghth + 3 - 14 + 1;
                int DataAddr = 14;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            case 4:
            {
            	////含 ExtDKFlag
                ExtDKFlag = data[11];
                int DataLen = UserDataLenghth + 3 - 12 + 1;
                int DataAddr = 12;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            case 5:
            {
            	////含 ExtDKFlag、PagingInfo
                ExtDKFlag = data[11];
                PagingInfoLow = data[12];
                PagingInfoHi = data[13];
                int DataLen = UserDataLenghth + 3 - 14 + 1;
                int DataAddr = 14;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            case 6:
            {
            	////含 ExtDKFlag、BatteryInfo
                ExtDKFlag = data[11];
                BatteryInfo = data[12];
                int DataLen = UserDataLenghth + 3 - 13 + 1;
                int DataAddr = 13;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            // All three optional fields fill 11–14, so the data starts at 15. With length 12 only
            // 1 byte remains.
            case 7:
            {
            	////含 ExtDKFlag、BatteryInfo、PagingInfo
                ExtDKFlag = data[11];
                BatteryInfo = data[12];
                PagingInfoLow = data[13];
                PagingInfoHi = data[14];
                int DataLen = UserDataLenghth + 3 - 15 + 1;
                int DataAddr = 15;
                userdata = copyUserData(data, DataAddr, DataLen);
            }
            break;
            default:
                userdata = new byte[0];
                break;
         }
         // Copies at most 16 bytes. An empty result leaves Data all zeros.
         System.arraycopy(userdata, 0, Data, 0, Math.min(userdata.length, Data.length));
    }

    /**
     * Returns an empty array when the computed length is not positive or the start lies past the
     * end. If addr + len runs beyond the array, copyOfRange pads the missing bytes with zeros.
     */
    private static byte[] copyUserData(byte[] data, int addr, int len) {
        if (len <= 0 || addr > data.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, addr, addr + len);
    }

    /**
     * Reads the 23 single bytes and then the array in exactly the order writeToParcel writes them.
     * Changing one side without the other shifts every later field.
     */
    private scanedData(Parcel source) {
    	ImageType = source.readByte();                              //Bit0
        EncryptionBit = source.readByte();                          //Bit1
        PagingInfoBit = source.readByte();                          //Bit2
        BatteryInfoBit = source.readByte();                         //Bit3
        SolutionId_4 = source.readByte();                           //Bit4
        SolutionId_5 = source.readByte();                           //Bit5
        SolutionId_6 = source.readByte();                           //Bit6
        PairedBit = source.readByte();                              //Bit7
        Reserved_8 = source.readByte();                             //Bit8
        Reserved_9 = source.readByte();                             //Bit9
        Reserved_10 = source.readByte();                            //Bit10
        Reserved_11 = source.readByte();                            //Bit11
        Reserved_12 = source.readByte();                            //Bit12
        Reserved_13 = source.readByte();                            //Bit13
        Reserved_14 = source.readByte();                            //Bit14
        ExtDKFlagBit = source.readByte();                           //Bit15
        CompanyIDLow = source.readByte();
        CompanyIDHi = source.readByte();
        ProductID = source.readByte();
        ExtDKFlag = source.readByte();
        BatteryInfo = source.readByte();
        PagingInfoLow = source.readByte();
        PagingInfoHi = source.readByte();
        // readByteArray fills the existing 16-byte Data and expects the written array length to
        // match.
        source.readByteArray(Data);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeByte(ImageType);                              //Bit0
        dest.writeByte(EncryptionBit);                          //Bit1
        dest.writeByte(PagingInfoBit);                          //Bit2
        dest.writeByte(BatteryInfoBit);                         //Bit3
        dest.writeByte(SolutionId_4);                           //Bit4
        dest.writeByte(SolutionId_5);                           //Bit5
        dest.writeByte(SolutionId_6);                           //Bit6
        dest.writeByte(PairedBit);                              //Bit7
        dest.writeByte(Reserved_8);                             //Bit8
        dest.writeByte(Reserved_9);                             //Bit9
        dest.writeByte(Reserved_10);                            //Bit10
        dest.writeByte(Reserved_11);                            //Bit11
        dest.writeByte(Reserved_12);                            //Bit12
        dest.writeByte(Reserved_13);                            //Bit13
        dest.writeByte(Reserved_14);                            //Bit14
        dest.writeByte(ExtDKFlagBit);                           //Bit15
        dest.writeByte(CompanyIDLow);
        dest.writeByte(CompanyIDHi);
        dest.writeByte(ProductID);
        dest.writeByte(ExtDKFlag);
        dest.writeByte(BatteryInfo);
        dest.writeByte(PagingInfoLow);
        dest.writeByte(PagingInfoHi);
        dest.writeByteArray(Data);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Android uses this to rebuild instances from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<scanedData> CREATOR = new Parcelable.Creator<scanedData>() {

        @Override
        public scanedData createFromParcel(Parcel source) {
            return new scanedData(source);
        }
        @Override
        public scanedData[] newArray(int size) {
            return new scanedData[size];
        }
        
    };
};
