package ru.talvomex.mmrs.profiles

import activation.buildUrl
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.postTextNoBody

/**
 * Sends a POST to the catalog's product-transition endpoint for the given product id without
 * waiting for it; the response or any exception is only logged.
 */
fun sendProductTransition(productId: Int) {
  // Each call creates a fresh scope tied to no lifecycle, so the request keeps running after the
  // caller is gone.
  CoroutineScope(Dispatchers.IO).launch {
    val endpoint = "product-transition?id=$productId"
    val url = buildUrl(endpoint, "/web/api/v2/catalog")
    try {
      val json = url.postTextNoBody()
      Log.w("CameraAR-pipvh", "POST \"$url\"\n$json")
    } catch(e: Exception) {
      Log.e("CameraAR-pipvh", "POST \"$url\"\n$e")
    }
  }
}
