/*
 * Holds an optional bitmap, four strings, a tag list and optional extras in final fields, writes
 * them to a Parcel as fields 2 to 8, and is rebuilt by ImageCardInfoCreator.
 */
package app.parcel2;

import android.os.Parcelable;

import com.google.android.gms.common.data.BitmapTeleporter;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nullable;

import app.safeparcel.AbstractSafeParcelable;
import app.util.CollectionsUtil;

public final class ImageCardInfo extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ImageCardInfo> CREATOR = new ImageCardInfoCreator();
    @Nullable
    public final BitmapTeleporter bitmap;
    public final String title;
    public final String subtitle;
    public final String description;
    public final String link;
    public final ArrayList<String> tags;
    @Nullable
    public final ImageExtras extras;

    public ImageCardInfo(@Nullable BitmapTeleporter bitmap, String title, String subtitle, String description, String link, ArrayList tagList, @Nullable ImageExtras extras) {
        this.bitmap = bitmap;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.link = link;
        // The tags are copied into a new list sized to the input, so later changes to the caller's
        // list do not reach this object, and a null tagList gives an empty list rather than null.
        // With three input tags, the copy starts with capacity 3 and holds the same three strings.
        this.tags = new ArrayList(tagList == null ? 0 : tagList.size());
        if (tagList != null) {
            this.tags.addAll(tagList);
        }
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(android.os.Parcel parcel, int i) {
        int beginHeader = CollectionsUtil.beginHeader(parcel, 20293);
        CollectionsUtil.writeParcelable(parcel, 2, this.bitmap, i);
        CollectionsUtil.writeString(parcel, 3, this.title);
        CollectionsUtil.writeString(parcel, 4, this.subtitle);
        CollectionsUtil.writeString(parcel, 5, this.description);
        CollectionsUtil.writeString(parcel, 6, this.link);
        // The tags go out through an unmodifiable view, so the writer cannot change the stored
        // list.
        CollectionsUtil.writeStringList(parcel, 7, Collections.unmodifiableList(this.tags));
        CollectionsUtil.writeParcelable(parcel, 8, this.extras, i);
        CollectionsUtil.finishHeader(parcel, beginHeader);
    }
}
