/*
 * Click listener that acts on kind: 0 runs the back callback of an OrderInputsHolder, and any
 * other value opens product 0 on a ProfileProductViewHolder.
 */
package app.profile.ui

import android.view.View
import ru.talvomex.mmrs.profiles.ProfileProductViewHolder

class ActionClickListener(private val holder: BaseProfileHolder, private val kind: Int) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The holder is cast by kind, so a kind that doesn't match the holder's type
                // throws ClassCastException.
                with(holder as OrderInputsHolder) {
                    backCallback.handleOnBackPressed()
                }
            }

            else -> {
                with(holder as ProfileProductViewHolder) {
                    openProduct(0)
                }
            }
        }
    }
}
