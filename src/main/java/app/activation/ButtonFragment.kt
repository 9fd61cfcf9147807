/*
 * Fragment that inflates the button layout and attaches a click listener to each of its two dialog
 * buttons once the view exists.
 */
package app.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import buttons.ActionClickListener
import clicks.IndexedClickListener
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.view.AlertDialogButton

class ButtonFragment : androidx.fragment.app.Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both argument strings are read when arguments were supplied, and a missing key gives
        // null.
        arguments?.let {
            val param1 = it.getString("param1")
            val param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_button, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val buttonPositive = view.findViewById<AlertDialogButton>(R.id.button_positive)
        // Each button is wired only if the layout contains it, so a layout without that button
        // skips it.
        if (buttonPositive != null) {
            buttonPositive.setOnClickListener(IndexedClickListener(2, this))
        }
        val buttonNegative = view.findViewById<AlertDialogButton>(R.id.button_negative)
        if (buttonNegative != null) {
            buttonNegative.setOnClickListener(ActionClickListener(2, this))
        }
    }

    companion object {
        const val UNUSED_INDEX: Int = 0
    }
}
