/*
 * Rebuilds a TokenData from a Parcel. Field 2 is an int code, field 3 a string, and field 4 an
 * array of Account read with Account.CREATOR. Fields are read in any order until the end position
 * from readHeader; unknown numbers are skipped, and absent ones leave 0 or null.
 */
package app.parcel2;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class TokenDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        int code = 0;
        Account[] accounts = null;
        String text = null;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // Only the low 16 bits of the header word pick the field.
            switch ((char) readInt) {
                case 2:
                    code = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    text = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    accounts = ParcelReader.readTypedArray(parcel, readInt, Account.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        return new TokenData(code, text, accounts);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TokenData[i];
    }
}
