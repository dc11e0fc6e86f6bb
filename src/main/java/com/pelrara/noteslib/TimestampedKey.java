/*
 * Pairs a string key with a long value as a Parcelable that writes the key, then the value, and
 * reads them back in the same order.
 */
package com.pelrara.noteslib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identity is the key string alone; the data plays no part in equals or hashCode.
 */
class TimestampedKey implements Parcelable{
	long data=0;
	final String key;

	TimestampedKey(String key){
		this.key=key;
	}
	long getData(){
		return data;
	}
	void setData(long data){
		this.data=data;
	}
	@Override
	public boolean equals(Object o){
		String s=toString();
		return o != null && s.equals(o.toString());
	}
	@Override
	public int hashCode(){
		return key.hashCode();
	}

	@Override
	public String toString(){
		return key.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeLong(data);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them: key first, then data.
	 */
	protected TimestampedKey(Parcel in) {
		key = in.readString();
		data=in.readLong();
	}

	public static final Creator<TimestampedKey> CREATOR = new Creator<TimestampedKey>() {
		@Override
		public TimestampedKey createFromParcel(Parcel in) {
			return new TimestampedKey(in);
		}

		@Override
		public TimestampedKey[] newArray(int size) {
			return new TimestampedKey[size];
		}
	};
}
