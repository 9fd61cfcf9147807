package ru.talvomex.mmrs

internal class NavigateAfterCheckAction(private val activity: EntryPointActivity) : Function0<Unit> {
    override fun invoke() {
        // A stored server URL selects defaultEnter2; otherwise firstEnter2 runs.
        if (activity.hasServerUrl) activity.defaultEnter2() else activity.firstEnter2()
    }
}
