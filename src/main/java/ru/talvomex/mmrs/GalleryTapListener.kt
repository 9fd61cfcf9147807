/*
 * Click handler that reports the gallery-tap statistic and then posts the gallery-tap signal,
 * ignoring the clicked view.
 */
package ru.talvomex.mmrs

import android.view.View

internal object GalleryTapListener : View.OnClickListener {
    override fun onClick(v: View?) {
        STAT_GALLERY_TAP.reportEvent()
        SIGNAL_ON_GALLERY_TAP.postValue()
    }
}
