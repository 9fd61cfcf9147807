/*
 * Holds a token entry with an account name, an owner, scopes, int codes, flags, secret bytes and
 * an enabled flag in final fields. It compares by value and writes itself to a Parcel as fields 2
 * and 4 to 9, which TokenRecordCreator reads back.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

public final class TokenRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TokenRecord> CREATOR = new TokenRecordCreator();
    public final String accountName;
    public final String owner;
    public final String[] scopes;
    public final int[] codes;
    public final int flags;
    public final byte[] secret;
    public final boolean enabled;

    public TokenRecord(String accountName, String owner, String[] scopes, int[] codes, int flags, byte[] secret, boolean enabled) {
        this.accountName = accountName;
        this.owner = owner;
        this.scopes = scopes;
        this.codes = codes;
        this.flags = flags;
        this.secret = secret;
        this.enabled = enabled;
    }

    /**
     * Two records are equal when names and owners match (with null equal to null), enabled and
     * flags match, and the three arrays match element by element through Arrays.equals.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TokenRecord)) {
            return false;
        }
        TokenRecord bundle = (TokenRecord) obj;
        return (this.accountName == null ? bundle.accountName == null : this.accountName.equals(bundle.accountName)) && this.enabled == bundle.enabled && (this.owner == null ? bundle.owner == null : this.owner.equals(bundle.owner)) && this.flags == bundle.flags && Arrays.equals(this.secret, bundle.secret) && Arrays.equals(this.scopes, bundle.scopes) && Arrays.equals(this.codes, bundle.codes);
    }

    /**
     * The hash mixes every field that equals compares except secret, so equal records still hash
     * alike. With all references null, enabled false and flags 0 it is 1237 * 31 * 31 * 31 * 31 =
     * 1142395477, since Boolean.hashCode(false) is 1237 and null arrays hash to 0.
     */
    @Override
    public final int hashCode() {
        String str = this.accountName;
        int hashCode = (str == null ? 0 : str.hashCode()) * 961;
        Boolean enabled = this.enabled;
        hashCode = ((enabled == null ? 0 : enabled.hashCode()) + hashCode) * 31;
        String owner = this.owner;
        hashCode = ((owner == null ? 0 : owner.hashCode()) + hashCode) * 31;
        Integer flags = this.flags;
        hashCode = (((flags == null ? 0 : flags.hashCode()) + hashCode) * 31 + Arrays.hashCode(this.scopes)) * 31;
        return Arrays.hashCode(this.codes) + hashCode;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeString(parcel, 2, this.accountName);
        CollectionsUtil.writeString(parcel, 4, this.owner);
        CollectionsUtil.writeStringArray(parcel, 5, this.scopes);
        CollectionsUtil.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.flags);
        CollectionsUtil.writeByteArray(parcel, 7, this.secret);
        CollectionsUtil.writeIntArray(parcel, 8, this.codes);
        CollectionsUtil.writeHeader(parcel, 9, 4);
        // enabled goes out as the int 1 or 0 under a size-4 header for field 9, and the creator
        // reads it back as a boolean.
        parcel.writeInt(this.enabled ? 1 : 0);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
