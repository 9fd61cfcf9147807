package app.bellevex

import app.activation.AppConstants
import app.activation.ConfigValueExtractor
import app.activation.IndexJsonEntryPredicate
import app.activation.NextZipEntryProvider
import app.activation.ZipEntryReader
import app.activation.ZipEntryTimeComparator
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.saveStringPrefAndCookie
import java.util.zip.ZipInputStream

/**
 * Reads the instant-app data (a ZIP of the orders' index.json files) and stores their
 * meta.configValue list as INSTANT_QRS, then continues the start with onComplete.
 */
class InstantQrImport(val kind: Int, val tag: Any?, val instantQrs: Any?, val onComplete: Any?) :
    OnCompleteListener<ParcelFileDescriptor> {

    override fun onComplete(qrResultsDataTask: Task<ParcelFileDescriptor>) {
        // The fields are typed Any?, so each is cast here, and a wrong type throws before the ZIP
        // is read.
        val tag = this.tag as String
        @Suppress("UNCHECKED_CAST")
        val instantQrs = this.instantQrs as Ref.ObjectRef<List<String>>
        @Suppress("UNCHECKED_CAST")
        val onComplete = this.onComplete as () -> Unit
        var error: Exception? = null
        try { // extract and parse ZIP entries
            val zipInputStream = ZipInputStream(ParcelFileDescriptor.AutoCloseInputStream(qrResultsDataTask.result))
            // use() closes the ZIP stream, and with it the descriptor stream, even when parsing
            // throws.
            zipInputStream.use { zipStream ->
                // Each entry is read while the stream stands on it; sorting comes after, as it
                // walks the whole stream.
                val readEntry = ZipEntryReader(zipStream)
                instantQrs.element = generateSequence(NextZipEntryProvider(zipStream))
                    .filter(IndexJsonEntryPredicate)
                    .map { entry -> entry to readEntry(entry) }
                    .sortedWith(compareBy(ZipEntryTimeComparator()) { it.first })
                    .map { it.second }
                    .map(ConfigValueExtractor)
                    .filterIsInstance<String>()
                    .toList()
            }
        } catch (e: Exception) {
            // A failure leaves instantQrs.element as it was, and the work below still runs.
            error = e
        }
        // check error
        if (null != error) {
            Log.e(tag, "taskResult.result: error $error")
        }
        // mark instant QRs
        instantQrs.element.let {
            // An empty result saves nothing, so any value stored earlier stays in place.
            if (it.isNotEmpty()) {
                json.encodeToString(
                    ListSerializer(String.serializer()),
                    it
                ).let {
                    saveStringPrefAndCookie(
                        /*key = */AppConstants.INSTANT_QRS,
                        /*str = */it,
                        /*withCookie = */false
                    )
                    Log.w(tag, "markInstantQrs: $it")
                }
            }
        }
        // This runs after success and after a caught extraction error alike.
        onComplete.invoke()
    }
}
