/*
 * Gathers the QR codes to activate, loads config and activation data, then hands the codes to the
 * QR activator. The QR set comes from models on disk plus one QR saved in shared preferences. An
 * IO coroutine then runs the config fetch and the activation request side by side and blocks until
 * both finish. Only then are the codes made pending on the activator, with the first one popped on
 * the main thread.
 */
package app.camera

import android.content.Context
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.activation.Callback
import app.config.ConfigStore
import activation.ActivationApi
import activation.ActivationAPIResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.sign
import ru.talvomex.mmrs.getRootDir
import ru.talvomex.mmrs.getActivationsFile
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.runOnMainThread
import app.camera2.MaterialState
import java.io.File

class MarkerLoader(val activity: CameraActivity) : Callback {
    override fun call() {
        Log.w(CameraActivity.TAG, "loadTrackedMarkers qrActivator: ${activity.qrDelegate} ${this}")
        0.runOnMainThread {  activity.stateHint.hide() }
        // Without a QR delegate nothing is loaded, though the hint has already been hidden.
        val qrActivator = activity.qrDelegate ?: return
        val qrs = qrActivator.activity?.run {
            getSharedPreferences("label", Context.MODE_PRIVATE).getString("last_qr", "")
        }?:""
        // The saved QR is removed right after reading, so it joins the set on this call only;
        // commit writes synchronously.
        if (qrs.length > 0) {
            activity.qrDelegate?.activity?.run {
                val editor1 = getSharedPreferences("label", Context.MODE_PRIVATE).edit()
                editor1.remove("last_qr").commit()
            }
        }
        // Each model on disk becomes a query-style string of its cloud, company, directory, id and
        // the id's sign.
        val qrs2 = activity.readAllModelsOnDisc().map {
            with(it.meta){
                "cloud=$cloud&qr=$companyId/$dir/${id}_${id.sign}"
            }
        }.toMutableSet()
        // The set drops duplicates, so a saved QR equal to one built from a disk model appears
        // once.
        if (qrs.length > 0) qrs2.add(qrs)
        ConfigStore.configFile = File(activity.getRootDir(), "config.json")
        activity.lifecycleScope.launch(Dispatchers.IO) {
            Log.w(CameraActivity.TAG+"-th", "thread enter (Thread: ${Thread.currentThread().name})")
            // waits until both the config and the activations are loaded
            runBlocking {
                launch(Dispatchers.Default) {
                    ConfigStore.ConfigLoader.fetchRemote()
                }
                launch(Dispatchers.Default) {
                    Log.w(CameraActivity.TAG, "CameraActivity.requestActivations() thread: ${Thread.currentThread().name}, qrs: $qrs2 ")
                    // One order id per QR string, in the set's insertion order.
                    val orderIds = qrs2.map { it.getIntPartOfQR() }.toIntArray()
                    val deviceId = activity.getAppDeviceId()
                    val activationsFile = activity.getActivationsFile()
                    var savedData: ActivationAPIResultData? = null
                    if (activationsFile.exists()) {
                        var text = ""
                        try {
                            if (activationsFile.exists() && activationsFile.isFile) {
                                text = activationsFile.readText()
                                savedData = ActivationApi.json.decodeFromString(ActivationAPIResultData.serializer(), text)
                            }
                        } catch (e: SerializationException) {
                            // The log keeps at most 500 characters of the file text, e.g. the
                            // first 500 of a 2000-character file.
                            Log.e("CameraAR-aapi", "Can't deserialize file text to json (ActivationAPIResultData). $e,\n${text.substring(0 until text.length.coerceAtMost(500))}")
                        } catch (e: Exception) {
                            Log.e("CameraAR-aapi", "Can't load activationFile at path: \"${activationsFile.path}\" (file exist: ${activationsFile.exists()}, file size: ${activationsFile.length()})\n $e")
                        }
                    }
                    // The cached data is set first so it stays in effect when the request fails or
                    // returns null, both of which also skip saving.
                    QrActivator.activationConfig = savedData
                    try {
                        val response = ActivationApi.requestActivations(orderIds, deviceId, QrActivator.buildType) ?: return@launch
                        QrActivator.activationConfig = response.data
                    } catch (e: Exception) {
                        Log.e(CameraActivity.TAG, "requestActivations($orderIds) fail. $e")
                        return@launch
                    }
                    // Only a successful response reaches here and is written back to the cache
                    // file.
                    ActivationApi.saveActivations(activity.getActivationsFile(), QrActivator.activationConfig)
                }
            }
            runBlocking {
                // Assigned under a lock on the activator, and only after both loads above have
                // finished.
                synchronized(qrActivator) {
                    qrActivator.pendingQRs = qrs2
                }
                launch(Dispatchers.Main) {
                    // With no QR codes the hint asks for material to be sent; otherwise it is
                    // hidden.
                    if (qrs2.isEmpty()) {
                        MaterialState.SEND_MATERIAL.let {
                            activity.stateHint.show(it)
                        }
                    } else {
                        activity.stateHint.hide()
                    }
                    qrActivator.popPendingQR(null)
                    activity.hidden = false
                }
            }
        }
    }
}
