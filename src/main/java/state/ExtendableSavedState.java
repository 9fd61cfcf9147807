/*
 * Saved view state that carries, after the superclass state, a g_2 map from string keys to
 * Bundles. After the superclass part, the parcel holds an entry count, then a key array, then a
 * typed Bundle array, with keys and bundles paired by index. The constructor reads exactly what
 * writeToParcel writes, so the two must change together.
 */
package state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import customview.AbsSavedState;
import q.g_2;

public final class ExtendableSavedState extends AbsSavedState {
    /**
     * The ClassLoaderCreator overload passes the caller's loader on to the superclass; the plain
     * overload passes null instead.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public final ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public final ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public final ExtendableSavedState[] newArray(int i) {
            return new ExtendableSavedState[i];
        }
    };
    public final g_2<String, Bundle> states;

    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int size = source.readInt();
        // readStringArray fills a caller-supplied array, so that array must have the length that
        // was written.
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);
        this.states = new g_2<>(size);
        // Rebuilds the map by pairing keys[i] with states[i], undoing the split done in
        // writeToParcel.
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public final String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Must come before the count, because the constructor reads it through super(source,
        // loader) before it reads the count.
        dest.writeParcelable(a, flags);
        int size = this.states.c;
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // Splits the map into parallel key and Bundle arrays at the same indices, which is the
        // pairing the constructor relies on.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.i(i);
            states[i] = this.states.k(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }
}
