/*
 * Holds the inputs for one image upload, runs the upload in the background and records the result
 * in error and uploadSucceeded. upload copies the fields into an UploadTask created for key and
 * picks dev or production URLs from the build type. uploadSucceeded stays null until the task
 * ends. The companion keeps a key-to-view-model registry under its own lock, and a locale-change
 * observer removes the entry whose key is posted.
 */
package app.camera

import android.net.Uri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import api.model.IndexModel
import app.activation.AppConstants
import app.activation.BuildType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import activation.ActivationAPIUploadBodyData
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.observeForever
import java.util.Locale

class UploadViewModel(val key: String) : ViewModel() {
    /**
     * Six headers for levels 0 to 5; only levels 1 and 5 show the close control.
     */
    val states = listOf(
        ScreenHeader(0, false, title = ""),
        ScreenHeader(1, true, title = ""),
        ScreenHeader(2, false, title = ""),
        ScreenHeader(3, false, title = ""),
        ScreenHeader(4, false, title = ""),
        ScreenHeader(5, true, title = ""),
    )

    var pageSize: Int = 0
    var pageCount: Int = 0
    var compressed: Boolean = false
    var model: IndexModel? = null
    var pageIndex: Int = 0
    var imageUri: Uri? = null
    var scale: Double = .0
    var startTime: Long = 0
    var endTime: Long = 0
    var finished = false
    var error: Exception? = null
    var uploadSucceeded: Boolean? = null

    fun upload() {
        val mContext = this@UploadViewModel
        // Returns without launching anything if model or imageUri is null, which leaves
        // uploadSucceeded null.
        val model = mContext.model ?: return
        val imageUri = imageUri ?: return

        // DEBUG and DEBUG_REMOTE both use the dev resource keys, and every other build type uses
        // production.
        val url = getLocalizedString( when( QrActivator.buildType ) {
            BuildType.DEBUG ->  "crud_dev_url"
            BuildType.DEBUG_REMOTE -> "crud_dev_url"
            else ->  "crud_url"
        })

        // Only a nonzero integer enables it: "1" gives true, while "0" or non-numeric text gives
        // false.
        val useMinimalLoadServer =
            getLocalizedString("use_minimal_load_server").toIntOrNull().let { it != null && it != 0 }

        val statusUrl = getLocalizedString( when( QrActivator.buildType ) {
            BuildType.DEBUG -> "processing_dev_url"
            BuildType.DEBUG_REMOTE -> "processing_dev_url"
            else -> "processing_url"
        })

        // The coroutine runs on a new scope rather than viewModelScope, so clearing the view model
        // does not cancel it.
        CoroutineScope(Dispatchers.IO).launch(
            Dispatchers.IO
        ) {
            runCatching {
                UploadTask.UploadTaskFactory.create("" + key).apply {
                    defaultUrl = url
                    checkLoadInstance = useMinimalLoadServer
                    this.statusUrl = statusUrl
                    autoSize = mContext.compressed
                    // pageSize is passed as rotation and pageIndex as markerIndex.
                    rotation = mContext.pageSize
                    markerIndex = mContext.pageIndex
                    indexModel = model
                    mediaUri = imageUri
                    completeImmediately = true
                }
                    .apply {
                    tokenType = ActivationAPIUploadBodyData.PUSH_TOKEN_KEY
                    tokenValue = ActivationAPIUploadBodyData.pushToken
                    language = Locale.getDefault().toLanguageTag()
                    upload()
                }
            }.apply {
                this.exceptionOrNull()?.also {
                    // Non-Exception throwables are wrapped, so error always holds an Exception.
                    error = it as? Exception ?: Exception(it.localizedMessage, it)
                    uploadSucceeded = false
                }

                if (isSuccess) {
                    uploadSucceeded = true
                }
            }
        }
    }
    object Registry {
        fun findByKey(key: String): UploadViewModel? {
            return synchronized(registry) {
                registry[key]
            }
        }
    }

    companion object {
        val registry = mutableMapOf<String, UploadViewModel>()
        /**
         * Runs once, on first use of the companion, e.g. through Registry.findByKey.
         */
        init {
            AppConstants.ACTION_LOCALE_CHANGE.observeForever(ClearObserver())
        }
    }

    private class ClearObserver: Observer<Any> {

        override fun onChanged( value: Any ) {
            val key = value as? String ?: return
            synchronized(registry) {
                registry.remove(key)
            }
        }
    }
}
