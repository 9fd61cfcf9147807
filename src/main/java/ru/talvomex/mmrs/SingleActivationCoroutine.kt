/*
 * Requests the activation for a set of meta ids, merges the first returned item into the shared
 * QrActivator.activationConfig, saves that config to the activations file, and then activates or
 * reports the error. Every failure from the request, missing data, indexing or saving is caught
 * and passed to completeWithError, after which run returns without touching the session.
 */
package ru.talvomex.mmrs

import activation.ActivationAPIResult
import activation.ActivationAPIResultData
import activation.ActivationApi
import android.app.Activity
import android.util.Log
import app.activation.QRActivatorSession

  class SingleActivationCoroutine(
    private val metaIds: IntArray,
    private val token: String,
    private val metaId: Int,
    private val activity: Activity,
    private val activator: QrActivator,
    private val result: QRActivatorSession,
) {
    fun run() {
        val response = ActivationApi.json;
        val result2 = try {
            val responseActivation: ActivationAPIResult =
                ActivationApi.requestActivations(
                    metaIds,
                    token, QrActivator.buildType
                )
                    ?: run {
                        throw Exception("ActivationAPI result is null (metaIds: $metaIds)")
                    }
            val data: ActivationAPIResultData = responseActivation.data ?: run {
                throw Exception(
                    "ActivationAPI result.data is null (metaIds: [$metaId])\n\n" +
                            "${responseActivation.mess_id}, ${responseActivation.message}"
                )
            }
            // metaIds must not be empty and data.items must hold at least one item, or the
            // indexing throws into the catch below. Any entry with the same id is replaced by the
            // new item.
            var activactionPrev = QrActivator.activationConfig
            val activationList = activactionPrev?.items
            val id = metaIds.get(0)
            activationList?.removeAll { it.id == id }
            val item = data.items!![0]
            activationList?.add(item)
            // Если не было активации
            val activationConfig = QrActivator.activationConfig
            if(activationConfig == null) {
                // With no earlier config, the whole response data becomes the config.
                QrActivator.activationConfig = data
            }
            else {
                val items = activationConfig.items
                if (items != null) {
                    Log.w("CameraAR-qr", "synchronized(items) enter")
                    // When a config already exists, this replaces the same-id entry a second time,
                    // so the list ends with one item for that id. The lock is held on the items
                    // list itself.
                    synchronized(items) {
                        items.removeAll { it.id == id }
                        val inputItems = data.items
                        synchronized(inputItems!!) {
                            if (inputItems.size > 0) {
                                items.add(inputItems.get(0))
                            }
                        }
                    }
                    Log.w("CameraAR-qr", "synchronized(items) exit")
                }
            }
            ActivationApi.saveActivations(
                activity.getActivationsFile(),
                QrActivator.activationConfig
            )
            item.answer
        } catch (e: Exception) {
            activator.completeWithError(
                getLocalizedString("error"), e.toString(),
                true
            )
            return
        }

        // isDemo is set from the answer's message id before either branch runs.
        result.isDemo = result2.messId == 455
        if (result2.success) {
            activator.activate2(result)
        } else {
            activator.handleActivationError(result2)
        }
    }
}
