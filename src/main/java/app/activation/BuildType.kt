package app.activation

/**
 * Server set the app talks to. The pref "debug" stores the ordinal and defaults to 0, so RELEASE
 * must stay first; ConfigStore and ResultStateHandler read ordinal 1 as DEBUG and 2 as
 * DEBUG_REMOTE ("debug_r" paths). QrActivator switches over exactly these three values.
 */
enum class BuildType {
    RELEASE,
    DEBUG,
    DEBUG_REMOTE,
}
