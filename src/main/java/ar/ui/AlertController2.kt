package ar.ui

import android.view.View
import androidx.fragment.app.FragmentManager

/**
 * Click handler of the scanner screen's buttons. Mode 0 (instr_close) closes the screen: the
 * fragment holding the clicked view is removed from its activity.
 */
class AlertController2(private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val fragment = try {
                    FragmentManager.findFragment<ScannerFragment>(v)
                } catch (e: IllegalStateException) {
                    return
                }
                fragment.parentFragmentManager.beginTransaction().remove(fragment).commit()
            }
        }
    }
}
