/*
 * Serves subtitle cues from a parsed LabelConfig tree. The constructor gathers the tree's distinct
 * timestamps into a sorted array, which backs getCount, getTimeUs and findIndex. getCues asks the
 * tree for the images and text builders active at a time. It turns each image into a bitmap cue
 * from Base64 data in albums, tidies the whitespace in each text builder, and copies layout fields
 * from the matching styles entry before building each cue. Image cues come first in the result,
 * followed by text cues in the TreeMap's key order.
 */
package subtitle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import common.MediaUtil;
import cues.Cue;
import text.SubtitleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SubtitleCues implements SubtitleSource {
    public final LabelConfig tree;
    public final Map<String, String> albums;
    public final Map<String, TokenData> lanes;
    public final Map<String, RubricClickListener> styles;
    public final long[] timestamps;

    /**
     * hashMap is exposed only as a read-only lanes view; hashMap2 and hashMap3 are stored as given
     * and looked up by keys that the tree returns.
     */
    public SubtitleCues(LabelConfig labelConfig, HashMap hashMap, HashMap hashMap2, HashMap hashMap3) {
        this.tree = labelConfig;
        this.styles = hashMap2;
        this.albums = hashMap3;
        this.lanes = Collections.unmodifiableMap(hashMap);
        // The TreeSet sorts and deduplicates the timestamps, so {0, 500, 500, 1000} becomes [0,
        // 500, 1000].
        TreeSet treeSet = new TreeSet();
        labelConfig.collectTimestamps(treeSet, false);
        long[] jArr = new long[treeSet.size()];
        Iterator it = treeSet.iterator();
        int i = 0;
        while (it.hasNext()) {
            jArr[i] = ((Long) it.next()).longValue();
            i++;
        }
        this.timestamps = jArr;
    }

    @Override
    public final long getTimeUs(int i) {
        return this.timestamps[i];
    }

    @Override
    public final int getCount() {
        return this.timestamps.length;
    }

    @Override
    public final int findIndex(long j) {
        long[] jArr = this.timestamps;
        int binarySearchCeil = MediaUtil.binarySearchCeil(jArr, j, false);
        // A search result past the end means j lies beyond every stored timestamp, and that case
        // is reported as -1.
        if (binarySearchCeil >= jArr.length) {
            return -1;
        }
        return binarySearchCeil;
    }

    @Override
    public final List<Cue> getCues(long j) {
        Map<String, TokenData> map2 = this.lanes;
        Map<String, RubricClickListener> map3 = this.styles;
        LabelConfig labelConfig = this.tree;
        // Here and below, getClass() serves only as a null check, so a missing style entry makes
        // the whole call throw NullPointerException.
        labelConfig.getClass();
        ArrayList arrayList = new ArrayList();
        labelConfig.collectImages(j, labelConfig.root, arrayList);
        TreeMap treeMap = new TreeMap();
        // Both text passes fill the same TreeMap, whose keys are later looked up in styles, with
        // one Cue.Builder per key.
        labelConfig.collectStyledText(j, false, labelConfig.root, treeMap);
        labelConfig.collectRegionText(j, map2, map3, labelConfig.root, treeMap);
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Pair pair = (Pair) it.next();
            String str = this.albums.get(pair.second);
            // An image with no entry in albums is skipped without producing a cue.
            if (str != null) {
                byte[] decode = Base64.decode(str, 0);
                // BitmapFactory returns null for bytes it cannot decode, and the cue is still
                // built with that bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                RubricClickListener rubricClickListener = map3.get(pair.first);
                rubricClickListener.getClass();
                Cue.Builder builder = new Cue.Builder();
                builder.b = bitmap;
                builder.h = rubricClickListener.b;
                builder.i = 0;
                builder.e = rubricClickListener.c;
                builder.f = 0;
                builder.g = rubricClickListener.e;
                builder.l = rubricClickListener.f;
                builder.m = rubricClickListener.g;
                builder.p = rubricClickListener.j;
                arrayList2.add(builder.a());
            }
        }
        Iterator it2 = treeMap.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            RubricClickListener rubricClickListener2 = map3.get(entry.getKey());
            rubricClickListener2.getClass();
            Cue.Builder builder2 = (Cue.Builder) entry.getValue();
            CharSequence charSequence = builder2.a;
            charSequence.getClass();
            SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) charSequence;
            int length = spannableStringBuilder.length();
            // Remove the text covered by annotation spans.
            AnnotationSpan[] annotationSpanArr = (AnnotationSpan[]) spannableStringBuilder.getSpans(0, length, AnnotationSpan.class);
            int length2 = annotationSpanArr.length;
            int i = 0;
            // Every span is fetched before any edit; because each replace shifts the later text,
            // each span's start and end are read fresh at the moment it is removed.
            while (i < length2) {
                AnnotationSpan annotationSpan = annotationSpanArr[i];
                spannableStringBuilder.replace(spannableStringBuilder.getSpanStart(annotationSpan), spannableStringBuilder.getSpanEnd(annotationSpan), (CharSequence) "");
                i++;
            }
            // Collapse runs of spaces, then trim spaces at the ends and around line breaks.
            int i2 = 0;
            // The length is re-read on each pass because deletions shrink the text; for "a   b",
            // i2 = 1 and i4 = 4, so two spaces are deleted, leaving "a b".
            while (i2 < spannableStringBuilder.length()) {
                if (spannableStringBuilder.charAt(i2) == ' ') {
                    int i3 = i2 + 1;
                    int i4 = i3;
                    while (i4 < spannableStringBuilder.length() && spannableStringBuilder.charAt(i4) == ' ') {
                        i4++;
                    }
                    int i5 = i4 - i3;
                    if (i5 > 0) {
                        spannableStringBuilder.delete(i2, i5 + i2);
                    }
                }
                i2++;
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(0) == ' ') {
                spannableStringBuilder.delete(0, 1);
            }
            // After collapsing, at most one space can follow a newline, so deleting a single
            // character is enough; the bound of length - 1 keeps i7 in range.
            for (int i6 = 0; i6 < spannableStringBuilder.length() - 1; i6++) {
                if (spannableStringBuilder.charAt(i6) == '\n') {
                    int i7 = i6 + 1;
                    if (spannableStringBuilder.charAt(i7) == ' ') {
                        spannableStringBuilder.delete(i7, i6 + 2);
                    }
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            // Removes a space that sits just before a line break.
            for (int i8 = 0; i8 < spannableStringBuilder.length() - 1; i8++) {
                if (spannableStringBuilder.charAt(i8) == ' ' && spannableStringBuilder.charAt(i8 + 1) == '\n') {
                    spannableStringBuilder.delete(i8, i8 + 1);
                }
            }
            // Drops one trailing newline: " hi \n" loses its leading space, then the space before
            // the newline, then the newline, ending as "hi".
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == '\n') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            // Unlike image cues, text cues take f from the style rather than setting it to zero,
            // and also set k and j.
            builder2.e = rubricClickListener2.c;
            builder2.f = rubricClickListener2.d;
            builder2.g = rubricClickListener2.e;
            builder2.h = rubricClickListener2.b;
            builder2.l = rubricClickListener2.f;
            builder2.k = rubricClickListener2.i;
            builder2.j = rubricClickListener2.h;
            builder2.p = rubricClickListener2.j;
            arrayList2.add(builder2.a());
        }
        // The list is empty when no image or text is active at j.
        return arrayList2;
    }
}
