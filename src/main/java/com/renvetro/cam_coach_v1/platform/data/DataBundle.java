/*
 * Wraps an Android Bundle behind typed getters and setters so data can be copied, parcelled
 * between components and compared by content. Every method works on the single private bundle. The
 * constructors and putAll decide whether that bundle starts empty or holds another instance's
 * entries. Parcelling writes the whole bundle, and CREATOR rebuilds an instance by reading it
 * back.
 */
package com.renvetro.cam_coach_v1.platform.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

public class DataBundle implements Parcelable {

	/**
	 * Required by Parcelable; rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<DataBundle> CREATOR = new Parcelable.Creator<DataBundle> () {

		@Override
		public DataBundle createFromParcel(Parcel in) {
			return new DataBundle(in);
		}

		@Override
		public DataBundle[] newArray(int size) {
			return new DataBundle[size];
		}

	};
	private final Bundle bundle;

	public DataBundle() {
		super();
		bundle = new Bundle();
	}

	/**
	 * Copies the other instance's entries into a new Bundle, so later puts on either side don't
	 * affect the other; null gives an empty instance.
	 */
	public DataBundle(DataBundle data) {
		super();
		if(data != null) {
			bundle = new Bundle(data.bundle);
		} else {
			bundle = new Bundle();
		}
	}

	private DataBundle(Parcel in) {
		if(in != null) {
			bundle = in.readBundle();
		} else {
			bundle = new Bundle();
		}
	}

	public void clear() {
		bundle.clear();
	}

	/**
	 * Replaces rather than merges: existing entries are cleared first, so putAll(null) just
	 * empties this instance.
	 */
	public void putAll(DataBundle data) {
		bundle.clear();
		if(data != null) {
			bundle.putAll(data.bundle);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeBundle(bundle);
	}

	public boolean containsKey (String key) {
		boolean ret = bundle.containsKey(key);
		return ret;
	}

	public boolean getBool (String key) {
		boolean ret = bundle.getBoolean(key);
		return ret;
	}

	public void putBool (String key, boolean value) {
		bundle.putBoolean(key, value);
	}

	/**
	 * A missing key yields 0, as Bundle.getInt does; use containsKey to tell absence from a stored
	 * 0.
	 */
	public int getInt (String key) {
		int ret = bundle.getInt(key);
		return ret;
	}

	public void putInt (String key, int value) {
		bundle.putInt(key, value);
	}

	public String getString (String key) {
		String ret = bundle.getString(key);
		return ret;
	}

	public void putString (String key, String value) {
		bundle.putString(key, value);
	}

	public String[] getStringArray (String key) {
		String[] ret = bundle.getStringArray(key);
		return ret;
	}

	public void putStringArray (String key, String[] value) {
		bundle.putStringArray(key, value);
	}

	public int[] getIntArray (String key) {
		int[] ret = bundle.getIntArray(key);
		return ret;
	}

	public void putIntArray (String key, int[] value) {
		bundle.putIntArray(key, value);
	}

	public double getDouble (String key) {
		double ret = bundle.getDouble(key);
		return ret;
	}

	/**
	 * The boxed value is unboxed for Bundle, so passing null throws NullPointerException.
	 */
	public void putDouble (String key, Double value) {
		bundle.putDouble(key, value);
	}

	public int size () {
		return bundle.size();
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof DataBundle) {
			DataBundle temp = (DataBundle)o;
			Bundle data = temp.bundle;
			// Sizes are compared first, so a bundle with a different number of entries is rejected
			// before the per-key walk.
			if (size() == data.size()) {
				ret = equalsBundle(data);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getClass().getName() + "[");
		Set<String> thisKeySet = bundle.keySet();
		Object o = null;
		for (String key : thisKeySet) {
			if (key != null) {
				o = bundle.get(key);
			}
			builder.append(key).append(":").append(o).append(",");
		}
		builder.append("END]");
		return builder.toString();
	}

	private boolean equalsBundle(Bundle b) {
		boolean ret = false;
		Set<String> thisKeySet = bundle.keySet();
		for (String key : thisKeySet) {
			if (key == null) {
				continue;
			}
			Object thisData = bundle.get(key);

			if (thisData != null) {
				// Arrays use Object.equals, which is reference identity, so two bundles holding
				// equal but separate int or String arrays compare unequal.
				if (!thisData.equals(b.get(key))) {
					return ret;
				}
			} else {
				if (b.get(key) != null) {
					return ret;
				}
			}
		}
		ret = true;
		return ret;
	}
}
