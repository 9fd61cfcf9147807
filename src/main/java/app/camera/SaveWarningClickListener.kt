/*
 * Decides what leaving the video preview does. If the app is an instant app or the video was
 * already saved or shared, the fragment cleans up straight away. Otherwise a ButtonFragment
 * warning is stacked over R.id.container, and its answer comes back through the fragment result
 * API to VideoPickResultHandler.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.content.Context
import android.os.Bundle
import android.view.View
import app.activation.ButtonFragment
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.isInstantApp

class SaveWarningClickListener(val context: Context, val fragment: PreviewVideoCaptureFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (this.context.isInstantApp || fragment.videoSaved || fragment.videoShared) {
            with(PreviewVideoCaptureFragment) { fragment.cleanup() }
        } else {
            // Tag, back stack name and result key are all "save warning", so back pops the warning
            // and the listener hears only results posted under that key.
            val fragmentManager = fragment.parentFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val warningFragment = ButtonFragment()
            val bundle = Bundle()
            bundle.putString("param1", "")
            bundle.putString("param2", "")
            warningFragment.setArguments(bundle)
            transaction.add(R.id.container, warningFragment, "save warning")
            transaction.addToBackStack("save warning")
            transaction.commit()
            val resultFragmentManager = fragment.parentFragmentManager
            val frag = fragment
            val lifecycleOwner = frag.viewLifecycleOwner
            // Scoping the listener to the view lifecycle owner drops it when the preview's view is
            // destroyed; registering again for the same key replaces the previous listener.
            resultFragmentManager.setFragmentResultListener("save warning", lifecycleOwner, VideoPickResultHandler(frag))
        }
    }
}
