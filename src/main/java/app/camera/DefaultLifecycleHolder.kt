package app.camera

import androidx.lifecycle.ViewModel

/**
 * Declares no members of its own; everything comes from ViewModel.
 */
class DefaultLifecycleHolder() : ViewModel()
