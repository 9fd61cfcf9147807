/*
 * Rebuilds a DeviceRecord from a Parcel by looping over numbered fields until the end position
 * from readHeader, keeping each recognised one and skipping the rest. Fields absent from the
 * parcel stay null, or 0 for type, and the order of fields in the parcel does not matter. Because
 * field 9 is consumed but not stored, extra in the result always comes from field 6.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class DeviceRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        String key = null;
        String label = null;
        String address = null;
        String extra = null;
        String title = null;
        String summary = null;
        int type = 0;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // Only the low 16 bits of the header word select the case; the whole word is passed to
            // the reader.
            switch ((char) readInt) {
                case 2:
                    key = ParcelReader.readString(parcel, readInt);
                    break;
                case 3:
                    type = ParcelReader.readInt(parcel, readInt);
                    break;
                case 4:
                    label = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    address = ParcelReader.readString(parcel, readInt);
                    break;
                case 6:
                    extra = ParcelReader.readString(parcel, readInt);
                    break;
                case 7:
                    title = ParcelReader.readString(parcel, readInt);
                    break;
                case 8:
                    summary = ParcelReader.readString(parcel, readInt);
                    break;
                case 9:
                    // duplicate of field 6, read and ignored
                    ParcelReader.readString(parcel, readInt);
                    break;
                default:
                    // Any number outside 2 to 9 lands here and leaves the result unchanged.
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        // A null key, from a parcel without field 2, is passed on to the constructor's not-null
        // check.
        return new DeviceRecord(key, type, label, address, extra, title, summary);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceRecord[i];
    }
}
