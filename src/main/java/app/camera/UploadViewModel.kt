package app.camera

import android.net.Uri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.model.IndexModel
import app.activation.AppConstants
import app.activation.BuildType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import push.PushTokenHolder
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.unsubscribeSignal
import java.util.Locale

class UploadViewModel(private val key: String) : ViewModel() {
    private val states = listOf(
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
        val model = mContext.model ?: return
        val imageUri = imageUri ?: return

        val url = getLocalizedString( when( QrActivator.buildType ) {
            BuildType.DEBUG ->  "crud_dev_url"
            BuildType.DEBUG_R -> "crud_dev_url"
            else ->  "crud_url"
        })

        val useMinimalLoadServer =
            getLocalizedString("use_minimal_load_server").toIntOrNull().let { it != null && it != 0 }

        val statusUrl = getLocalizedString( when( QrActivator.buildType ) {
            BuildType.DEBUG -> "processing_dev_url"
            BuildType.DEBUG_R -> "processing_dev_url"
            else -> "processing_url"
        })

        mContext.viewModelScope.launch(
            Dispatchers.IO
        ) {
            runCatching {
                UploadTaskFactory.create("" + key).apply {
                    defaultUrl = url
                    checkLoadInstance = useMinimalLoadServer
                    this.statusUrl = statusUrl
                    autoSize = mContext.compressed
                    rotation = mContext.pageCount
                    markerIndex = mContext.pageIndex
                    indexModel = model
                    mediaUri = imageUri
                    completeImmediately = true
                }
                    .apply {
                    tokenType = PushTokenHolder.PUSH_TOKEN_KEY
                    tokenValue = PushTokenHolder.pushToken
                    language = Locale.getDefault().toLanguageTag()
                    upload()
                }
            }.apply {
                this.exceptionOrNull()?.also {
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
            return synchronized(instances) {
                instances[key]
            }
        }
    }

    companion object {
        private val instances = mutableMapOf<String, UploadViewModel>()
        init {
            AppConstants.ACTION_LOCALE_CHANGE.unsubscribeSignal(ClearObserver())
        }
    }

    private class ClearObserver: Observer<Any> {

        override fun onChanged( value: Any ) {
            val key = value as? String ?: return
            synchronized(instances) {
                instances.remove(key)
            }
        }
    }
}
