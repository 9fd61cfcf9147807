package app.camera

import androidx.lifecycle.G_2

/**
 * Declares no members of its own; everything comes from G_2.
 */
class DefaultLifecycleHolder() : G_2()
