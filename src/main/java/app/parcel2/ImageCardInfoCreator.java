/*
 * Rebuilds an ImageCardInfo from a Parcel by reading numbered fields until the end position from
 * readHeader. Fields 2 and 8 are nested parcelables read with their own creators, field 7 is a
 * string list and the rest are strings; unknown numbers are skipped. Anything absent stays null,
 * and the constructor then turns a null tag list into an empty one.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;

import java.util.ArrayList;

import app.safeparcel.ParcelReader;

public final class ImageCardInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = ParcelReader.readHeader(parcel);
        BitmapTeleporter bitmap = null;
        String title = null;
        String subtitle = null;
        String description = null;
        String link = null;
        ArrayList<String> tags = null;
        ImageExtras extras = null;

        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits of the header as the field number; the whole int
            // still goes to the reader.
            switch ((char) readInt) {
                case 2:
                    bitmap = ParcelReader.readParcelable(parcel, readInt, BitmapTeleporter.CREATOR);
                    break;
                case 3:
                    title = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    subtitle = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    description = ParcelReader.readString(parcel, readInt);
                    break;
                case 6:
                    link = ParcelReader.readString(parcel, readInt);
                    break;
                case 7:
                    tags = ParcelReader.readStringList(parcel, readInt);
                    break;
                case 8:
                    extras = ParcelReader.readParcelable(parcel, readInt, ImageExtras.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureEnd(parcel, readHeader);
        // The arguments follow field order 2 to 8, which is also the constructor's order.
        return new ImageCardInfo(bitmap, title, subtitle, description, link, tags, extras);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ImageCardInfo[i];
    }
}
