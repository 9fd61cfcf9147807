/*
 * Rebuilds a TokenRecord from a Parcel by reading numbered fields until the end position from
 * readHeader. The numbers match TokenRecord.writeToParcel and have no case for 1 or 3, so those
 * and any other unknown numbers are skipped. Absent fields leave null, 0 or false.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class TokenRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        String[] scopes = null;
        byte[] secret = null;
        String owner = null;
        String accountName = null;
        int[] codes = null;
        int flags = 0;
        boolean enabled = false;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header pick the case; the whole int is passed to each reader.
            switch ((char) readInt) {
                case 2:
                    accountName = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    owner = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    scopes = ParcelReader.readStringArray(parcel, readInt);
                    break;
                case 6:
                    flags = ParcelReader.readInt(parcel, readInt);
                    break;
                case 7:
                    secret = ParcelReader.readByteArray(parcel, readInt);
                    break;
                case 8:
                    codes = ParcelReader.readIntArray(parcel, readInt);
                    break;
                case 9:
                    enabled = ParcelReader.readBoolean(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        // The arguments follow the constructor's order, not the field numbers: codes (field 8)
        // comes before flags (field 6).
        return new TokenRecord(accountName, owner, scopes, codes, flags, secret, enabled);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TokenRecord[i];
    }
}
