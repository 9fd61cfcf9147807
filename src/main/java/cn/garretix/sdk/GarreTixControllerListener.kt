package cn.garretix.sdk

/**
 * Told by the AR controller when its GL state and its camera pipeline are ready.
 */
interface GarreTixControllerListener {
    fun OnInitGL()
    fun OnInitialize()
}
