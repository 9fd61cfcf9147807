/*
 * Holds one entry with a key, an int type and six more strings in final fields, and writes them to
 * a Parcel as fields 2 to 9 for DeviceRecordCreator to read back. Field 9 repeats the value of
 * extra.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.Preconditions;
import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

import javax.annotation.Nullable;

public final class DeviceRecord extends AbstractSafeParcelable {

    public static final Parcelable.Creator<DeviceRecord> CREATOR = new DeviceRecordCreator();
    public final String key;
    public final int type;
    @Nullable
    public final String label;
    @Nullable
    public final String address;
    @Nullable
    public final String extra;

    public final String title;
    public final String summary;

    /**
     * key goes through Preconditions.checkNotNull before it is assigned. DeviceRecordCreator
     * passes null when field 2 is absent, so such a parcel reaches this check.
     */
    public DeviceRecord(String key, int type, @Nullable String label, @Nullable String address, @Nullable String extra, String title, String summary) {
        Preconditions.checkNotNull(key);
        this.key = key;
        this.type = type;
        this.label = label;
        this.address = address;
        this.extra = extra;
        this.title = title;
        this.summary = summary;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeString(parcel, 2, this.key);
        // The int type is framed by hand: a header for field 3 with size 4, then the raw int, so
        // the two lines must stay adjacent.
        CollectionsUtil.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.type);
        CollectionsUtil.writeString(parcel, 4, this.label);
        CollectionsUtil.writeString(parcel, 5, this.address);
        CollectionsUtil.writeString(parcel, 6, this.extra);
        CollectionsUtil.writeString(parcel, 7, this.title);
        CollectionsUtil.writeString(parcel, 8, this.summary);
        // field 9 carries the same value as field 6
        CollectionsUtil.writeString(parcel, 9, this.extra);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
