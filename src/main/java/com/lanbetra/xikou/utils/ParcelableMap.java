package com.lanbetra.xikou.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries one row of a list (a map as the server returned it) from one screen to the next in an
 * Intent extra. The values are written with Parcel.writeMap, so they must be types a Parcel can
 * hold (strings, numbers, lists and maps of them).
 */
public class ParcelableMap implements Parcelable {

	public Map<String, Object> map = new HashMap<String, Object>();

	public ParcelableMap() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(map);
	}

	public static final Parcelable.Creator<ParcelableMap> CREATOR = new Parcelable.Creator<ParcelableMap>() {

		@Override
		public ParcelableMap createFromParcel(Parcel source) {
			ParcelableMap parcelableMap = new ParcelableMap();
			source.readMap(parcelableMap.map, ParcelableMap.class.getClassLoader());
			return parcelableMap;
		}

		@Override
		public ParcelableMap[] newArray(int size) {
			return new ParcelableMap[size];
		}
	};
}
