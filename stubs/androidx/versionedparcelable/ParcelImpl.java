/*
 * Small stand-in for androidx.versionedparcelable.ParcelImpl, so that unnamed.ParcelImplCreator
 * compiles (the library's constructor is protected and it ships as an AAR). It opens a keyed
 * cursor over the parcel it is rebuilt from.
 */
package androidx.versionedparcelable;

import android.os.Parcel;

import unnamed.ParcelMapCursor;

public class ParcelImpl {
    public final ParcelMapCursor parcel;

    public ParcelImpl(Parcel source) {
        this.parcel = new ParcelMapCursor(source);
    }
}
