package app.activation

/**
 * Single-method interface that receives one String result through onResult.
 */
interface StringCallback {

    fun onResult(result: String)
}
