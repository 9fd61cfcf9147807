/*
 * Plain holder; the pages need no view references kept.
 */
package app.onboarding

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OnboardingViewHolder(view: View) : RecyclerView.ViewHolder(view)
