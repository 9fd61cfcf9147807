package app.parcel;

import safeparcel.ParcelReader;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;

/**
 * Creator for BitmapTeleporters.
 */
public final class BitmapTeleporterCreator implements Parcelable.Creator {
    /**
     * Reads fields by ID until the end given by the header. Unknown IDs are skipped. Absent fields
     * keep their defaults, so fields 1 and 3 become 0 and the descriptor null.
     */
    @Override
    public final Object createFromParcel(Parcel source) {
        int thirdValue = 0;
        int validate = ParcelReader.validateHeader(source);
        int firstValue = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        while (source.dataPosition() < validate) {
            int readInt = source.readInt();
            // The cast keeps the low 16 bits of the field header as the field ID.
            switch ((char) readInt) {
                case 1:
                    firstValue = ParcelReader.readInt(source, readInt);
                    break;
                case 2:
                    parcelFileDescriptor = ParcelReader.readParcelable(source, readInt, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    thirdValue = ParcelReader.readInt(source, readInt);
                    break;
                default:
                    ParcelReader.skipField(source, readInt);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(source, validate);
        return new BitmapTeleporter(firstValue, parcelFileDescriptor, thirdValue);
    }

    /**
     * The element type must be BitmapTeleporter to match createFromParcel.
     */
    @Override
    public final Object[] newArray(int size) {
        return new BitmapTeleporter[size];
    }
}
