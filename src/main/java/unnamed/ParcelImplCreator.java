/*
 * Rebuilds ParcelImpl objects from a Parcel during Android unparceling; newArray returns a typed
 * array whose slots are all null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
	public ParcelImplCreator() {}

    public final Object createFromParcel(Parcel source) {
        return new ParcelImpl(source);
    }

    public final Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
