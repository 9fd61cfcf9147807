/*
 * Rebuilds a PayloadRecord from a Parcel, reading numbered fields in any order until the end
 * position from readHeader. Unknown numbers are skipped, and fields that never appear leave null,
 * 0 or 0L in the result.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class PayloadRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        String key = null;
        long timestamp = 0;
        byte[] data = null;
        String mimeType = null;
        String etag = null;
        int version = 0;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header choose the case; numbering here starts at 1, matching
            // PayloadRecord.writeToParcel.
            switch ((char) readInt) {
                case 1:
                    key = ParcelReader.readString(parcel, readInt);
                    break;
                case 2:
                    version = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    mimeType = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    etag = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    // The timestamp is read as a long, matching the size-8 header the writer puts
                    // before it.
                    timestamp = ParcelReader.readLong(parcel, readInt);
                    break;
                case 6:
                    data = ParcelReader.readByteArray(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        return new PayloadRecord(key, version, mimeType, etag, timestamp, data);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PayloadRecord[i];
    }
}
