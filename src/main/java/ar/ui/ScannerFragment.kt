/*
 * Shows the scanner instructions layout and wires three buttons. It removes itself from its
 * activity as soon as it pauses, and posts SIGNAL_ON_SKIP_QR when it stops. setLoadingState
 * switches any button-like view between a spinner and its label.
 */
package ar.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.activation.AppConstants
import app.camera.LogDeleteClickListener
import app.listeners.MultiActionClickListener
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.postValue

class ScannerFragment : Fragment() {

    var param1: String? = null

    // Removes this fragment from the host activity.
    override fun onPause() {
        super.onPause()
        // When detached there is no activity, so nothing is removed.
        val host = activity ?: return
        val fm = host.supportFragmentManager
        val tx = fm.beginTransaction()

        tx.remove(this)
        tx.commit()
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG_ID, "onStop  $this")
        AppConstants.SIGNAL_ON_SKIP_QR.postValue()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        val root = getView() ?: return

        // Each ?: return stops the wiring early, so a missing instr_switch leaves instr_info and
        // instr_close without listeners.
        root.findViewById<View>(R.id.instr_switch)?.setOnClickListener(LogDeleteClickListener(1)) ?: return
        (getView()
            ?.findViewById<View>(R.id.instr_info))
            ?.setOnClickListener(MultiActionClickListener(3, this)) ?: return
        (getView()
            ?.findViewById<View>(R.id.instr_close))
            ?.setOnClickListener(AlertController2(0))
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
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.instructions, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG_ID, "onDestroy SIGNAL_ON_SKIP_QR $this")
    }

    companion object {

        const val TAG_ID = "CameraAR-dp1f"

        @JvmStatic
        fun setLoadingState(item: View?, loading: Boolean) {
            // A null item is ignored, and each missing child view is skipped on its own.
            if (item == null) return

            // INVISIBLE rather than GONE keeps the spinner's and label's space, so the button does
            // not resize when toggled.
            item.findViewById<ProgressBar>(R.id.btn_loading)?.visibility =
                if (loading) View.VISIBLE else View.INVISIBLE
            item.findViewById<TextView>(R.id.btn_label)?.visibility =
                if (loading) View.INVISIBLE else View.VISIBLE

            // A loading item is disabled, so it cannot be tapped again until loading ends.
            item.isEnabled = !loading
        }
    }
}
