/*
 * Parses a manufacturer-specific advertisement into named fields and carries them between Android
 * components as a Parcelable. The byte-array constructor reads fixed offsets. It expands control
 * bytes 9 and 10 into sixteen 0/1 fields, reads up to three optional fields chosen by three of
 * those bits, and copies the rest of the advertised structure into a 16-byte Data array.
 * writeToParcel and the Parcel constructor must keep the same field order, because each field is
 * read back by position.
 */
package com.velrobex.DKBLEService;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class scanedData implements Parcelable
{
	/**
	 * Each of these sixteen fields holds 0 or 1: bits 0 to 7 of record byte 9, then bits 0 to 7 of
	 * record byte 10.
	 */
	public byte ImageType;
	public byte EncryptionBit;
	public byte PagingInfoBit;
	public byte BatteryInfoBit;
	public byte SolutionId_4;
	public byte SolutionId_5;
	public byte SolutionId_6;
	public byte PairedBit;
	public byte Reserved_8;
	public byte Reserved_9;
	public byte Reserved_10;
	public byte Reserved_11;
	public byte Reserved_12;
	public byte Reserved_13;
	public byte Reserved_14;
	public byte ExtDKFlagBit;
	
	/**
	 * Raw record bytes: the company id from indices 5 and 6 and the product id from 7; the next
	 * four are optional fields that stay 0 when absent.
	 */
	public byte CompanyIDLow;
	public byte CompanyIDHi;
	public byte ProductID;
	public byte ExtDKFlag;
	public byte BatteryInfo;
	public byte PagingInfoLow;
	public byte PagingInfoHi;

	/**
	 * Holds up to 16 payload bytes; shorter payloads leave the trailing bytes zero.
	 */
	public byte[] Data = new byte[16];
	
    /**
     * Android uses this to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<scanedData> CREATOR = new Parcelable.Creator<scanedData>() {    	
        public scanedData createFromParcel(Parcel in) {
            return new scanedData(in);
        }
 
        public scanedData[] newArray(int size) {
            return new scanedData[size];
        }
    };
	
	
    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private scanedData(Parcel in) 
    {    	
    	ImageType 		= in.readByte();
    	EncryptionBit 	= in.readByte();
    	PagingInfoBit 	= in.readByte();
    	BatteryInfoBit 	= in.readByte();
    	SolutionId_4 	= in.readByte();
    	SolutionId_5 	= in.readByte();
    	SolutionId_6 	= in.readByte();
    	PairedBit 		= in.readByte();
    	Reserved_8 		= in.readByte();
    	Reserved_9      = in.readByte();
    	Reserved_10     = in.readByte();
    	Reserved_11     = in.readByte();
    	Reserved_12     = in.readByte();
    	Reserved_13     = in.readByte();
    	Reserved_14     = in.readByte();
    	ExtDKFlagBit    = in.readByte();
    	
    	CompanyIDLow 	= in.readByte();
    	CompanyIDHi 	= in.readByte();
    	ProductID 		= in.readByte();
    	ExtDKFlag 		= in.readByte();
    	BatteryInfo 	= in.readByte();
    	PagingInfoLow 	= in.readByte();
    	PagingInfoHi 	= in.readByte();
        
    	// Fills the existing 16-byte Data array; the written array must have the same length,
    	// which holds while Data keeps 16 bytes.
    	in.readByteArray(Data);    	
    }

	/**
	 * The record must reach index 10 and, depending on the flags, up to index 14, because those
	 * bytes are read directly.
	 */
	public scanedData(byte[] scanReadData)
	{
		// VieData[ 3 ] Broadcast Data Length
		
		
		int BroadcastDataLength = Util.unsignedByteToInt(scanReadData[3]);
		
		// VieData[ 9 ] Packet Control Byte
		ImageType 		= (byte) ( (0x01 & scanReadData[9]) > 0?1:0 );
		EncryptionBit 	= (byte) ( (0x02 & scanReadData[9]) > 0?1:0 );
		PagingInfoBit 	= (byte) ( (0x04 & scanReadData[9]) > 0?1:0 );
		BatteryInfoBit 	= (byte) ( (0x08 & scanReadData[9]) > 0?1:0 );
		SolutionId_4 	= (byte) ( (0x10 & scanReadData[9]) > 0?1:0 );
		SolutionId_5 	= (byte) ( (0x20 & scanReadData[9]) > 0?1:0 );
		SolutionId_6 	= (byte) ( (0x40 & scanReadData[9]) > 0?1:0 );
		PairedBit 		= (byte) ( (0x80 & scanReadData[9]) > 0?1:0 );
		
		// VieData[ 10 ] Packet Control Byte
		Reserved_8 		= (byte) ( (0x01 & scanReadData[10]) > 0?1:0 );
		Reserved_9 		= (byte) ( (0x02 & scanReadData[10]) > 0?1:0 );
		Reserved_10 	= (byte) ( (0x04 & scanReadData[10]) > 0?1:0 );
		Reserved_11 	= (byte) ( (0x08 & scanReadData[10]) > 0?1:0 );
		Reserved_12 	= (byte) ( (0x10 & scanReadData[10]) > 0?1:0 );
		Reserved_13 	= (byte) ( (0x20 & scanReadData[10]) > 0?1:0 );
		Reserved_14 	= (byte) ( (0x40 & scanReadData[10]) > 0?1:0 );
		ExtDKFlagBit 	= (byte) ( (0x80 & scanReadData[10]) > 0?1:0 );
		
		// 0xD1	 0xD0	01
		CompanyIDLow 	= scanReadData[5];
		CompanyIDHi 	= scanReadData[6];
		ProductID 		= scanReadData[7];
		
		ExtDKFlag 		= 0x00;
		BatteryInfo 	= 0x00;
		PagingInfoLow 	= 0x00;
		PagingInfoHi 	= 0x00;
		
		byte[] CacheData;
				
		// VieData[ 10 ] Packet Control Byte
		int Type = 0;		
		// Each part is 0 or 1, so Type is 0 to 7. Bit 0 means paging info is present, bit 1
		// battery, bit 2 the extension flag, and the fields follow from index 11 in the order
		// extension, battery, paging.
		Type = (ExtDKFlagBit<<2) | (BatteryInfoBit<<1) | (PagingInfoBit<<0);
		Type = Type &  0xFF;
		
		// Payload runs up to the end of the AD structure whose length byte is at index 3
		switch (Type)
		{
		    case 0:
		        // The length byte at index 3 counts the bytes after it, so the structure ends
		        // before index 3 + 1 + length. Example: length 20 gives end 24.
		        CacheData = payloadRange(scanReadData, 11, BroadcastDataLength+3+1);
		        break;
		         
		    case 1:
		    	PagingInfoLow = scanReadData[11];
				PagingInfoHi = scanReadData[12];
		    	CacheData = payloadRange(scanReadData, 13, BroadcastDataLength+3+1);
		        break;
		         
		    case 2: 
		    	BatteryInfo = scanReadData[11];
		        CacheData = payloadRange(scanReadData, 12, BroadcastDataLength+3+1);
		        break;
		         
		    // Battery at 11 and paging at 12 to 13, so the payload starts at 14. With length 20
		    // this gives bytes 14 to 23: ten bytes copied into Data.
		    case 3:
		    	BatteryInfo = scanReadData[11];
		    	PagingInfoLow = scanReadData[12];
				PagingInfoHi = scanReadData[13];
		        CacheData = payloadRange(scanReadData, 14, BroadcastDataLength+3+1);
		        break;
		        
		    case 4:
		    	ExtDKFlag = scanReadData[11];
		        CacheData = payloadRange(scanReadData, 12, BroadcastDataLength+3+1);
		        break;
		        
		    case 5:
		    	ExtDKFlag = scanReadData[11];
		    	PagingInfoLow = scanReadData[12];
				PagingInfoHi = scanReadData[13];
		        CacheData = payloadRange(scanReadData, 14, BroadcastDataLength+3+1);
		        break;
		        
		    case 6:
		    	ExtDKFlag = scanReadData[11];
		    	BatteryInfo = scanReadData[12];
		        CacheData = payloadRange(scanReadData, 13, BroadcastDataLength+3+1);
		        break;
		        
		    // All three fields are present, occupying 11 to 14, so the payload starts at 15.
		    case 7:
		    	ExtDKFlag = scanReadData[11];
		    	BatteryInfo = scanReadData[12];
		    	PagingInfoLow = scanReadData[13];
				PagingInfoHi = scanReadData[14];
		        CacheData = payloadRange(scanReadData, 15, BroadcastDataLength+3+1);
		        break;
		         
		    default:
		    	CacheData = new byte[0];
		        break;
		}

		// Copies at most 16 bytes; a longer payload is truncated.
		System.arraycopy(CacheData, 0, Data, 0, Math.min(CacheData.length, Data.length));
		
	}	
	
	/**
	 * Clamps the end to the array length and returns an empty array when nothing remains, so a
	 * short record or a small length byte gives an empty payload rather than an error.
	 */
	private static byte[] payloadRange(byte[] src, int from, int to)
	{
		int end = Math.min(to, src.length);
		if (end <= from)
			return new byte[0];
		return Arrays.copyOfRange(src, from, end);
	}
	
	/**
	 * 0: no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order here must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{		
		dest.writeByte(ImageType);
		dest.writeByte(EncryptionBit);
		dest.writeByte(PagingInfoBit);
		dest.writeByte(BatteryInfoBit);
		dest.writeByte(SolutionId_4);
		dest.writeByte(SolutionId_5);
		dest.writeByte(SolutionId_6);
		dest.writeByte(PairedBit);
		dest.writeByte(Reserved_8);
		dest.writeByte(Reserved_9);
		dest.writeByte(Reserved_10);
		dest.writeByte(Reserved_11);
		dest.writeByte(Reserved_12);
		dest.writeByte(Reserved_13);
		dest.writeByte(Reserved_14);
		dest.writeByte(ExtDKFlagBit);		
		dest.writeByte(CompanyIDLow);
		dest.writeByte(CompanyIDHi);
		dest.writeByte(ProductID);
		dest.writeByte(ExtDKFlag);
		dest.writeByte(BatteryInfo);
		dest.writeByte(PagingInfoLow);
		dest.writeByte(PagingInfoHi);
		dest.writeByteArray(Data);
	}
	
}
