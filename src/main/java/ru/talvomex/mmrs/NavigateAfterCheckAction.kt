package ru.talvomex.mmrs

internal class NavigateAfterCheckAction(private val activity: EntryPointActivity) : Function0<Unit> {
    override fun invoke() {
        // A stored server URL selects defaultEnter; otherwise firstEnter runs.
        if (activity.hasServerUrl) activity.defaultEnter() else activity.firstEnter()
    }
}
