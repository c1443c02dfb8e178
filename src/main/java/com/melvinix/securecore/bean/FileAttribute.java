/*
 * Describes a file by name, size and read and write rights, and carries these across Android
 * process boundaries as a Parcelable. writeToParcel and readFromParcel handle the fields in the
 * same order (name, size, read rights, write rights). CREATOR rebuilds an instance through the
 * Parcel constructor, which delegates to readFromParcel.
 */
package com.melvinix.securecore.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件属性结构体
 */
public class FileAttribute implements Parcelable
{
	private String mFileName;
	private int mFileSize;
	private int mReadRights;
	private int mWriteRights;

	public FileAttribute()
	{
		mFileName = "";
	}

	public FileAttribute( Parcel in )
	{
		mFileName = "";
		// The empty name set above is overwritten by whatever string the parcel holds.
		readFromParcel( in );
	}

	/**
	 * 功能：设置文件名称
	 * @param str 文件名称
	 */
	public final void setFileName( String str )
	{
		mFileName = str;
	}

	/**
	 * 功能：设置文件大小
	 * @param nSize 文件大小
	 */
	public final void setFileSize( int nSize )
	{
		mFileSize = nSize;
	}

	/**
	 * 功能：设置文件读权限
	 * @param num 读权限
	 */
	public final void setReadRights( int num )
	{
		mReadRights = num;
	}

	/**
	 * 功能：设置文件写权限
	 * @param num 写权限
	 */
	public final void setWriteRights( int num )
	{
		mWriteRights = num;
	}
	
	/**
	 * 功能：获取文件名称
	 * @return 文件名称
	 */
	public final String getFileName()
	{
		return mFileName;
	}

	/**
	 * 功能：获取文件大小
	 * @return 文件大小
	 */
	public final int getFileSize()
	{
		return mFileSize;
	}

	/**
	 * 功能：获取文件读权限
	 * @return 读权限
	 */
	public final int getReadRights()
	{
		return mReadRights;
	}

	/**
	 * 功能：获取文件写权限
	 * @return 写权限
	 */
	public final int getWriteRights()
	{
		return mWriteRights;
	}
	
	@Override
	public final String toString()
	{
		// Example output: "FileName:a.txt, FileSize:10, ReadRight:1, WriteRight:2. ", including
		// the trailing space.
		String str = "";
		str += "FileName:" + mFileName + ", ";
		str += "FileSize:" + mFileSize + ", ";
		str += "ReadRight:" + mReadRights + ", ";
		str += "WriteRight:" + mWriteRights + ". ";
		return str;
	}

	@Override
	public final int describeContents()
	{
		// Returning 0 declares that no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public final void writeToParcel( Parcel dest , int flags )
	{
		// This order must match readFromParcel exactly, or the fields read back shifted.
		dest.writeString( mFileName );
		dest.writeInt( mFileSize );
		dest.writeInt( mReadRights );
		dest.writeInt( mWriteRights );
	}

	public final void readFromParcel( Parcel in )
	{
		mFileName = in.readString();
		mFileSize = in.readInt();
		mReadRights = in.readInt();
		mWriteRights = in.readInt();
	}

	/**
	 * Android looks up this static field by the name CREATOR to unparcel the type. newArray
	 * returns an array of nulls.
	 */
	public static final Parcelable.Creator<FileAttribute> CREATOR = new Creator<FileAttribute>()
	{

		@Override
		public FileAttribute createFromParcel( Parcel source )
		{
			return new FileAttribute( source );
		}

		@Override
		public FileAttribute [] newArray( int size )
		{
			return new FileAttribute [ size ];
		}

	};
}
