package ar.ui

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Click action by kind: 1 closes the dialog fragment that holds the clicked view (the sheet's back
 * button).
 */
class ClickActionListener(val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> (FragmentManager.findFragment<Fragment>(v) as? DialogFragment)?.dismiss()
        }
    }
}
