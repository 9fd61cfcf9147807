/*
 * Rebuilds a ResultBundle from a parcel by reading field headers until it reaches the end position
 * given by the object header.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class ResultBundleCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in) {
        int parsePendingIntent = ParcelReader.validateObjectHeader(in);
        // Absent fields keep these defaults. A missing field 1 gives code 0, and a missing field 2
        // leaves the list null.
        ArrayList nearbyPhotographers = null;
        int nearPointAsync = 0;
        while (in.dataPosition() < parsePendingIntent) {
            int read = in.readInt();
            // Only the low 16 bits of the header int select the case, because the int is cast to
            // char. Unknown ids are skipped, so a parcel with extra fields still parses.
            switch ((char) read) {
                case 1:
                    nearPointAsync = ParcelReader.readInt(in, read);
                    break;
                case 2:
                    nearbyPhotographers = ParcelReader.createTypedList(in, read, BundleParcelable.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, read);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, parsePendingIntent);
        return new ResultBundle(nearPointAsync, nearbyPhotographers);
    }

    @Override
    public Object[] newArray(int i) {
        return new ResultBundle[i];
    }
}
