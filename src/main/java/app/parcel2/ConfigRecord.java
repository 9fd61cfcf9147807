/*
 * Holds two strings, three typed lists, an int version, two byte arrays and a PackageInfo in final
 * fields, and writes them to a Parcel as numbered fields that ConfigRecordCreator reads back.
 * writeToParcel opens a header, writes each value under its own number, and closes the header. The
 * creator picks fields by the same numbers, so a number must never change on one side only.
 */
package app.parcel2;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

public final class ConfigRecord extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConfigRecord> CREATOR = new ConfigRecordCreator();
    public final String title;
    public final String subtitle;
    public final List<DeviceRecord> entries;
    public final List<TokenRecord> bundles;

    public final int version;
    public final byte[] signature;

    public final PackageInfo packageInfo;
    public final List<PayloadRecord> records;
    public final byte[] checksum;

    /**
     * The lists are stored as passed and may be null when the creator saw no matching field. The
     * parameter order differs from the field numbers, so callers must match it by position.
     */
    public ConfigRecord(String title, String subtitle, ArrayList entries, ArrayList bundles, ArrayList records, int version, byte[] signature, PackageInfo packageInfo, byte[] checksum) {
        this.title = title;
        this.subtitle = subtitle;
        this.entries = entries;
        this.bundles = bundles;
        this.version = version;
        this.signature = signature;
        this.packageInfo = packageInfo;
        this.records = records;
        this.checksum = checksum;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeString(parcel, 2, this.title);
        CollectionsUtil.writeString(parcel, 3, this.subtitle);
        CollectionsUtil.writeTypedList(parcel, 5, this.entries);
        CollectionsUtil.writeTypedList(parcel, 6, this.bundles);
        // The int field is framed by hand: a header for field 7 with size 4, matching the four
        // bytes of the writeInt that follows, so these two lines must stay together.
        CollectionsUtil.writeHeader(parcel, 7, 4);
        parcel.writeInt(this.version);
        CollectionsUtil.writeByteArray(parcel, 8, this.signature);
        CollectionsUtil.writeParcelable(parcel, 9, this.packageInfo, flags);
        CollectionsUtil.writeTypedList(parcel, 11, this.records);
        CollectionsUtil.writeByteArray(parcel, 12, this.checksum);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
