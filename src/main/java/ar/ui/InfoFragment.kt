/*
 * Shows the info layout with two clickable views, reads optional arguments at creation and can
 * fade the pass_alerter view out; stop and destroy are logged under its own tag.
 */
package ar.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.listeners.ActionClickListener
import app.listeners.ProfileClickListener
import ru.talvomex.mmrs.R

class InfoFragment : Fragment() {

    var param1: String? = null

    override fun onStop() {
        super.onStop()
        Log.w(TAG_ID, "onStop this")
    }

    /**
     * Listeners are looked up through getView(); if info_info is missing, the method returns
     * before instr_close gets its listener.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        (getView()
            ?.findViewById<View>(R.id.info_info))
            ?.setOnClickListener(ProfileClickListener(8, this)) ?: return
        getView()
            ?.findViewById<View>(R.id.instr_close)
            ?.setOnClickListener(ActionClickListener(5, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, param1 stays null.
        arguments?.let { bundle ->
            param1 = bundle.getString("param1")
            bundle.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the inflated view to the fragment manager.
        return inflater.inflate(R.layout.info, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG_ID, "onDestroy $this")
    }

    companion object {
        private const val TAG_ID = "CameraAR-dp2f"

        @JvmField
        var wasShown = false
    }

    /**
     * Stops any running animation before fading to transparent over 200 ms; does nothing when the
     * view or button is absent.
     */
    fun hideButton() {
        val button = getView()?.findViewById<View>(R.id.pass_alerter) ?: return

        button.clearAnimation()
        button.animate().apply {
            alpha(0f)
            duration = 200L
        }
    }
}
