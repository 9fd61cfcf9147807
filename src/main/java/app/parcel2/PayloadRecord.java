/*
 * Holds a payload entry made of a key, an int version, two strings, a long timestamp and raw bytes
 * in final fields, writes it to a Parcel as fields 1 to 6, and is rebuilt by PayloadRecordCreator.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

public final class PayloadRecord extends AbstractSafeParcelable {

    public static final Parcelable.Creator<PayloadRecord> CREATOR = new PayloadRecordCreator();
    public final String key;
    public final int version;
    public final String mimeType;
    public final String etag;
    public final long timestamp;
    public final byte[] data;

    public PayloadRecord(String key, int version, String mimeType, String etag, long timestamp, byte[] data) {
        this.key = key;
        this.version = version;
        this.mimeType = mimeType;
        this.etag = etag;
        this.timestamp = timestamp;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeString(parcel, 1, this.key);
        // The int version is framed by hand: a header for field 2 with size 4, then the raw int.
        CollectionsUtil.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.version);
        CollectionsUtil.writeString(parcel, 3, this.mimeType);
        CollectionsUtil.writeString(parcel, 4, this.etag);
        // The long gets the same hand framing, with size 8 to match the eight bytes of writeLong.
        CollectionsUtil.writeHeader(parcel, 5, 8);
        parcel.writeLong(this.timestamp);
        CollectionsUtil.writeByteArray(parcel, 6, this.data);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
