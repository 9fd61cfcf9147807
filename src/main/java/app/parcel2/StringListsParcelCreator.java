/*
 * Rebuilds a StringListsParcel by reading string-array fields 1 to 4 in any order until the end
 * position from readHeader. Other numbers are skipped, and absent arrays stay null.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class StringListsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        String[] names = null;
        String[] aliases = null;
        String[] domains = null;
        String[] tokens = null;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header word select the field.
            switch ((char) readInt) {
                case 1:
                    names = ParcelReader.readStringArray(parcel, readInt);
                    break;
                case 2:
                    aliases = ParcelReader.readStringArray(parcel, readInt);
                    break;
                case 3:
                    domains = ParcelReader.readStringArray(parcel, readInt);
                    break;
                case 4:
                    tokens = ParcelReader.readStringArray(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        // tokens comes before domains here to match the constructor, even though field 3 is read
        // into domains and field 4 into tokens.
        return new StringListsParcel(names, aliases, tokens, domains);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StringListsParcel[i];
    }
}
