/*
 * Rebuilds a ConfigRecord from a Parcel by reading fields until the position reaches the value
 * returned by readHeader. Each field is chosen by its number, so fields may arrive in any order,
 * and a repeated number overwrites the earlier value. Numbers without a case are passed to
 * skipUnknownField. Fields that never appear keep their defaults: null for objects and 0 for
 * version.
 */
package app.parcel2;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.safeparcel.ParcelReader;

public final class ConfigRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        int version = 0;
        String title = null;
        String subtitle = null;
        byte[] signature = null;
        PackageInfo packageInfo = null;
        ArrayList entries = null;
        ArrayList bundles = null;
        ArrayList records = null;
        byte[] checksum = null;

        // The loop runs while dataPosition is below the position from readHeader, and that same
        // value is handed to ensureEnd afterwards.
        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The cast to char keeps only the low 16 bits of the header word as the field number,
            // while the full int goes to each reader; a header of 0x00040007 selects case 7.
            switch ((char) readInt) {
                case 2:
                    title = ParcelReader.readString(parcel, readInt);
                    break;
                case 3:
                    subtitle = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    entries = ParcelReader.readTypedList(parcel, readInt, DeviceRecord.CREATOR);
                    break;
                case 6:
                    bundles = ParcelReader.readTypedList(parcel, readInt, TokenRecord.CREATOR);
                    break;
                case 7:
                    version = ParcelReader.readInt(parcel, readInt);
                    break;
                case 8:
                    signature = ParcelReader.readByteArray(parcel, readInt);
                    break;
                case 9:
                    packageInfo = ParcelReader.readParcelable(parcel, readInt, PackageInfo.CREATOR);
                    break;
                case 11:
                    records = ParcelReader.readTypedList(parcel, readInt, PayloadRecord.CREATOR);
                    break;
                case 12:
                    checksum = ParcelReader.readByteArray(parcel, readInt);
                    break;
                default:
                    // Numbers such as 1, 4 or 10 land here, leave every local unchanged, and the
                    // loop moves on to the next header.
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        // The argument order follows the constructor, not the field numbers: records (field 11)
        // comes before version (field 7).
        return new ConfigRecord(title, subtitle, entries, bundles, records, version, signature, packageInfo, checksum);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of the requested length with every slot null, as
        // Parcelable.Creator.newArray expects.
        return new ConfigRecord[i];
    }

}
