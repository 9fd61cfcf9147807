/*
 * Parcelable that holds a result code and an optional list, written as field 1 and field 2 inside
 * an object header. ResultBundleCreator reads the same field ids back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import javax.annotation.Nullable;

import util.CollectionsUtil;
import parcel.AbstractSafeParcelable;

public final class ResultBundle extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultBundle> CREATOR = new ResultBundleCreator();
    public final int code;

    @Nullable
    public List nearbyPhotographers;

    public ResultBundle(int code, @Nullable List list) {
        this.code = code;
        this.nearbyPhotographers = list;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The start value returned here must be passed to finishObjectHeader after all fields are
        // written. Any new field belongs between these two calls and needs a matching case in the
        // creator.
        int start = CollectionsUtil.beginObjectHeader(parcel, 20293);
        CollectionsUtil.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.code);
        CollectionsUtil.writeTypedList(parcel, 2, this.nearbyPhotographers);
        CollectionsUtil.finishObjectHeader(parcel, start);
    }
}
