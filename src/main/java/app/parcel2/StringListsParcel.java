/*
 * Holds four string arrays in final fields, writes them to a Parcel as fields 1 to 4, and is read
 * back by StringListsParcelCreator.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

public final class StringListsParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<StringListsParcel> CREATOR = new StringListsParcelCreator();
    public final String[] names;
    public final String[] aliases;
    public final String[] tokens;
    public final String[] domains;

    public StringListsParcel(String[] names, String[] aliases, String[] tokens, String[] domains) {
        this.names = names;
        this.aliases = aliases;
        this.tokens = tokens;
        this.domains = domains;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeStringArray(parcel, 1, this.names);
        CollectionsUtil.writeStringArray(parcel, 2, this.aliases);
        // domains is field 3 and tokens is field 4, the reverse of their order in the constructor.
        // The creator uses the same mapping, so both sides must change together.
        CollectionsUtil.writeStringArray(parcel, 3, this.domains);
        CollectionsUtil.writeStringArray(parcel, 4, this.tokens);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
