package app.bellevex

import app.activation.AppConstants
import app.activation.ConfigValueExtractor
import app.activation.IndexJsonEntryPredicate
import app.activation.NextZipEntryProvider
import app.activation.ZipEntryReader
import app.activation.ZipEntryTimeComparator
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref
import app.bellevex.b_2
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.saveStringPrefAndCookie
import v2.OnCompleteListener
import java.util.zip.ZipInputStream

class InstantQrImport(val kind: Int, val tag: Any?, val instantQrs: Any?, val onComplete: Any?) :
    g0.o_2.a_2, OnCompleteListener<ParcelFileDescriptor> {

    /**
     * kind picks the b_2 calls: 0 runs y() and then l0(), and any other value runs M().
     */
    override operator fun invoke(arg: Any) {
        when(kind) {
            0 -> (arg as b_2).run {
                y()
                l0()
            }
            else -> (arg as b_2).M()
        }
    }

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
            val zipInputStream = ZipInputStream(ParcelFileDescriptor.AutoCloseInputStream(qrResultsDataTask.i()))
            // use() closes the ZIP stream, and with it the descriptor stream, even when parsing
            // throws.
            zipInputStream.use { zipStream ->
                instantQrs.element = generateSequence(NextZipEntryProvider(zipStream))
                    .filter(IndexJsonEntryPredicate)
                    .sortedWith(ZipEntryTimeComparator())
                    .map(ZipEntryReader(zipStream))
                    .map(ConfigValueExtractor)
                    .filterNotNull()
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
                json.b(
                    I4.e_2(I4.k0_2.a),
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
