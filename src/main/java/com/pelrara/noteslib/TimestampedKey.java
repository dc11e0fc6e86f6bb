package com.pelrara.noteslib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identity is the key string alone; the timestamp plays no part in equals or hashCode.
 */
class TimestampedKey implements Parcelable{
	long timestamp=0;
	final String key;

	TimestampedKey(String key){
		this.key=key;
	}
	long getTimestamp(){
		return timestamp;
	}
	void setTimestamp(long n){
		timestamp=n;
	}
	@Override
	public boolean equals(Object o){
		// Compares against o.toString(), so the other object's text decides equality.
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
		// Write order, string then long, must match the Parcel constructor's read order.
		dest.writeString(key);
		dest.writeLong(timestamp);
	}

	protected TimestampedKey(Parcel in) {
		key = in.readString();
		timestamp=in.readLong();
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
