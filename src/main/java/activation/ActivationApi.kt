package activation

import app.activation.BuildType
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.postRequestExpectedEncryptedObject
import java.io.File

/**
 * Activation server calls: the request for a list of order ids and the local copy of the answers
 * in orders/activations.json.
 */
object ActivationApi {

    /** Reads the saved and received answers; extra server keys are ignored. */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * POSTs {metaIds, deviceId} to the build's activation_url setting; the encrypted reply is
     * decrypted and decoded by postRequestExpectedEncryptedObject. Blocks on network.
     */
    fun requestActivations(metaIds: IntArray, deviceId: String, buildType: BuildType): ActivationAPIResult? {
        val url = getLocalizedString(
            when (buildType) {
                BuildType.DEBUG -> "activation_debug_url"
                BuildType.DEBUG_REMOTE -> "activation_debugr_url"
                BuildType.RELEASE -> "activation_url"
            }
        )
        val body = json.encodeToString(ActivationAPIUploadBodyData.serializer(), ActivationAPIUploadBodyData(metaIds, deviceId))
        return url.postRequestExpectedEncryptedObject(ActivationAPIResult.serializer(), body)
    }

    /** Writes the answers as JSON; null data leaves the file as it is. */
    fun saveActivations(file: File, data: ActivationAPIResultData?) {
        data ?: return
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(ActivationAPIResultData.serializer(), data))
    }
}
