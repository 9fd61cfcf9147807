package ru.talvomex.mmrs

/**
 * Runs [block] on the main thread, waits for it and returns its result
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> runOnMainThreadBlocking(noinline block: () -> T): T? {
    // Also null when block returns null, as AlertDialogCreator does without an activity.
    var result: T? = null
    0.runOnMainThreadBlocking {
        result = block()
    }
    return result
}
