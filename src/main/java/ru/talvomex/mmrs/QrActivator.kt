/*
 * Takes a scanned QR code through activation. It validates the code, checks the saved order files
 * against their local index, uses a cached activation answer or requests one, fetches index.json,
 * downloads and extracts the media, then posts a load task to the main thread. qrDetected is the
 * entry point. Its paths lead to prepareSession, to activate2 and then downloadFilesAndExtract, or
 * to completeWithError on any failure. The qrProcessing flag, currentSession, the single progress
 * dialog and the pendingQRs set keep one activation running at a time. popPendingQR starts the
 * next queued QR when one ends. Companion fields are shared by all instances.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import api.model.IndexModel
import api.model.JsonFileReader
import api.model.MediaTableItem
import api.model.ResponseMessage
import app.activation.AppConstants
import app.activation.BuildType
import app.activation.DismissCallback
import app.activation.EmptyStringFilter
import app.activation.FullscreenVideoObserver
import app.activation.MultiActivationSuccessCoroutine
import app.activation.OfflineActivationObserver
import app.activation.PendingQrSync
import app.activation.ProgressUpdater
import app.activation.QRActivatorSession
import app.activation.QRFileDownload
import app.activation.QrLoadTask
import app.activation.RefreshAction
import app.activation.ShowOnChangeObserver
import app.activation.StringCallback
import app.activation.ValueHolder
import activation.ActivationAPIResultData
import activation.ActivationContactsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import base.BaseActivity
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * Holds the activity only weakly and implements StringCallback, whose onResult receives each
 * scanned text.
 */
class QrActivator(private val activityRef: WeakReference<Activity>): StringCallback {

    /**
     * Set on every scan that passes the guard in onResult, from getOrderIds of the current
     * activity.
     */
    internal var cachedFileNames: List<String>? = null
    /**
     * True from the moment onResult accepts a scan until its queued qrDetected call has run on the
     * UI thread; while it is set, further scans are dropped.
     */
    private var incompleteQRDetected = false
    internal var customProgressBar: DialogManager.ProgressDialog? = null
    /**
     * Stays null until setQrProcessing is first called; onResult and isQrProcessing treat only
     * true as busy, so null behaves like false.
     */
    internal var qrProcessing: Boolean? = null
    /**
     * The session that owns the progress dialog: showLoadingDialog sets it, and receiveProgress
     * lets the first reporting session claim it while it is still null.
     */
    internal var currentSession: QRActivatorSession? = null
    /**
     * Counts receiveProgress calls since downloadFilesAndExtract last reset it; it drives the
     * throttled logging and the first-progress debug event.
     */
    private var progressTicks = 0L
    /**
     * Order ids that qrDetected refuses as already activated; this class only reads the list.
     */
    internal val activatedIds = ArrayList<Int>()
    /**
     * The QR most recently passed to qrDetected; completeQR pops it, and handleActivationError
     * compares it with the last scanned QR.
     */
    private var currentQR = ""
    /**
     * QRs waiting for activation: popPendingQR drains remote QRs into it, removes the finished one
     * and starts the first one left.
     */
    internal var pendingQRs: MutableSet<String> = mutableSetOf()

    /**
     * Returns null when the reference is cleared or the activity is finishing; callers treat null
     * as a reason to stop, so their work silently ends once the screen goes away.
     */
    val activity: Activity?
        get() {
            val a: Activity = activityRef.get() ?: return null
            if (a.isFinishing) {
                return null
            }
            return a
        }

    /** Активити, на которой работает QrActivator. */
    interface ActivityHost {
        fun getActivator(): QrActivator?
        /** Можно ли сейчас показать диалог загрузки. */
        fun isReadyForUi(): Boolean
    }

    /**
     * Центральная точка обработки прогресса загрузки.
     */
    fun receiveProgress(bytesReceived: Long, total: Long, percent: Double, msPerByte: Double, session: QRActivatorSession) {
        // Counted before any early return, so the count includes ticks from other sessions and
        // ticks that arrive before a dialog exists.
        progressTicks++
        if (progressTicks % 100 == 1L) {
            Log.w("CameraAR-qr", "QRActivator." +
                    "receiveProgress: ${bytesReceived.humanReadableByteCount()}/${total.humanReadableByteCount()}, " +
                    "customProgressBar: ${customProgressBar?.let { "Yes" } ?: "No"}, " +
                    "activity: ${activity?.let { "Yes" } ?: "No"}"
            )
        }
        // Only one session drives the dialog: progress from any other session is dropped once one
        // is current, and the first session to report claims the slot when it is empty.
        if (currentSession != null && currentSession != session) return
        if (currentSession == null) currentSession = session

        // The first-progress debug event fires only on tick 1, so once per downloadFilesAndExtract
        // run, and only for realtime QRs in debug builds.
        if (AppConstants.isDebug && session.isRealtimeQr && progressTicks == 1L) {
            AppConstants.DEBUG_EVENT.postValue(mapOf("idi" to session.idInt, "time" to System.currentTimeMillis(), "type" to 2, "descr" to "First download progress"))
        }

        // Without a live activity the tick is dropped.
        val ac = activity ?: return

        // With no dialog yet, the tick only asks the UI thread to create one, and only when the
        // activity is an ActivityHost that reports it is ready; this tick's numbers are not shown.
        val pb: DialogManager.ProgressDialog = customProgressBar
            ?: run {
                // Без UI — ничего не делаем, ждём готовности
                val host = activity as? ActivityHost ?: return
                if (!host.isReadyForUi()) return
                ac.runOnUiThread { showLoadingDialog(session) }
                return
            }

        // Each tick stamps startTime with the current nanoTime, and that stamp becomes the time of
        // the event recorded below.
        if (pb.startTime == 0L) pb.startTime = System.nanoTime()
        pb.startTime = System.nanoTime()
        pb.bytesReceived = bytesReceived

        // Under a lock on the event list, the speed is the bytes gained between the oldest and
        // newest kept events divided by their time span. For example, 1,000,000 bytes at the
        // oldest event and 3,000,000 bytes two seconds later gives 1,000,000 B/s.
        val bytesPerSecond = synchronized(pb.events) {
            pb.events.add(DialogManager.ProgressDialog.Event(pb.startTime, pb.bytesReceived))
            if (pb.events.size > pb.maxEvents) {
                // Drops the oldest events so that exactly maxEvents remain; with maxEvents 10 and
                // 11 stored, one is removed from the front.
                val overflow = (pb.events.size - pb.maxEvents).coerceAtLeast(0)
                repeat(overflow) { pb.events.removeAt(0) }
            }

            val windowSec = (pb.events.last().time - pb.events.first().time) / 1e9
            val byteDiff = pb.events.last().receivedBytes - pb.events.first().receivedBytes
            val bytesPerSecond = byteDiff / windowSec
            // The speed, not a percentage, is stored in the dialog's percent field; the real
            // percent is passed to ProgressUpdater below.
            pb.percent = bytesPerSecond
            bytesPerSecond
        }

        // Above 100,000 B/s the speed shows in MB with one decimal, above 1,000 B/s in KB,
        // otherwise in bytes. For example, 2,500,000 gives "  2.5MB" and 50,000 gives " 50KB".
        pb.title = when {
            bytesPerSecond > 100_000 -> "%5.1fMB".format(bytesPerSecond / 1_000_000).padStart(7)
            bytesPerSecond > 1_000   -> "%3.0fKB".format(bytesPerSecond / 1_000).padStart(5)
            else -> "%3.0fB".format(bytesPerSecond).padStart(4)
        }

        // The dialog widgets are updated on the UI thread by ProgressUpdater, which receives this
        // tick's raw values.
        ac.runOnUiThread(
            ProgressUpdater(percent, msPerByte, bytesReceived, total, pb, session)
        )
    }


    /**
     * Called by the scanner when a new QR code is detected.
     * Records the detection attempt and launches activation if not already processing.
     */
    override fun onResult(text: String) {
        Log.w("CameraAR-qr", "onQRDetected (qrProcessing: $qrProcessing, " +
                "incompleteQRDetected: $incompleteQRDetected) $text $this, ac: $activity")
        // The checks run in order: a missing activity, an activation in progress, or a scan still
        // queued each drop the text. The flag is then set before the UI hop, so scans that arrive
        // in the meantime are dropped too.
        val ac = activity?: return
        if(qrProcessing == true || incompleteQRDetected) return
        incompleteQRDetected = true

        val ao = activity
        ao?.apply {
            cachedFileNames = getOrderIds(this)
        }

        ac.runOnUiThread {
            qrDetected(text)
            // qrDetected has either set qrProcessing or rejected the QR, so later scans are let in.
            incompleteQRDetected = false
        }

    }


    /**
     * Runs blocking network and file work. It fetches the order's index.json and stops on a fetch
     * or parse failure or an unpurchased order. It reuses the local files when the fetched hash
     * equals session.localHash; otherwise it saves the index and builds the download list for
     * downloadFilesAndExtract.
     */
    fun activate2(session: QRActivatorSession) {

        val text = session.qr
        val hash = session.localHash
        val cloudIndex = session.cloudIndex

        Log.w("CameraAR-qr", "activate(text: \"$text\", hash: \"$hash\", cloudIndex: $cloudIndex)")
        val ac: Activity?= activity
        // Returns silently, without finishing the session, when the activity is gone.
        if(ac == null) return


        // cloudIndex selects one of the two server bases; any other value takes the first one.
        val serversIps = listOf(getLocalizedString("storage_yandex"), getLocalizedString("storage_amazon"))

        var indexContent = ""

        // Debug builds read from their own subfolder on the server and release builds from its
        // root; the prefix sits between the server base and the order part of the QR.
        val dirPrefix = when(buildType) {
            BuildType.DEBUG -> "debug/"
            BuildType.DEBUG_REMOTE -> "debug_r/"
            BuildType.RELEASE -> ""
        }

        // A random seven-digit number from 1,000,000 to 9,999,999 is sent as the c query
        // parameter, so each request has a different URL.
        val c = Random.nextInt(1_000_000, 10_000_000)
        // For example, cloudIndex 1 picks the second base, while 2 or -1 fall back to the first.
        val ip = serversIps.getOrElse(cloudIndex) { serversIps[0] }
        val norm = text.getUsefullPartOfQR()
        // For example, base B, a release build and order part P give BP/index.json?c=4821937.
        val indexJsonUrl = "${ip}${dirPrefix}${norm}/index.json?c=$c"


        val indexModel: IndexModel
        try {
            // The request and the decoding share one catch, so a network failure and malformed
            // JSON end the same way.
            indexContent = indexJsonUrl.getRequestExpectedText(2000)
            indexModel = json.decodeFromString(IndexModel.serializer(), indexContent)
        }catch (e: Exception){
            finishSession()
            // The error detail carries the exception text and at most the first 500 characters of
            // the response, which is empty when the request itself failed.
            val preview = indexContent.substring(0, minOf(500, indexContent.length))
            completeWithError(getLocalizedString("loading_error"),
                "${e.localizedMessage}\n\n$preview",
                session.isRealtimeQr)
            return
        }

        // activationMode takes the order status derived from the fetched index; keepsTempFiles
        // later compares the same status with "normal".
        session.activationMode = getOrderStatus(indexModel)
        val meta = indexModel.meta

        if(meta.notPurchased){
            finishSession()
            completeWithError(
                getLocalizedString("the_photo_doesnt_bought"),
                getLocalizedString("please_contact_your_photographer"),
                session.isRealtimeQr)
            return
        }

        // A missing checked flag counts as false; when it is true, media of SKIPPABLE_MEDIA_TYPES
        // are left out of every download list below.
        val isChecked = meta.checked ?: false
        session.isChecked = isChecked

        val dirPath: String = session.idDirectory
        val webHash = indexModel.hash

        // session.localHash is non-empty only when qrDetected found every listed file with an
        // accepted size, so equal hashes mean the saved copy is used and nothing is downloaded.
        if(webHash == hash){
            val qrHash = text.getIntPartOfQR()
            Log.w("CameraAR-qr", "activate() (use local cache) $qrHash")
            prepareSession(session)
        }else{

            val qrHash = text.getIntPartOfQR()

            Log.w("CameraAR-qr", "use web data $qrHash" +
                    " web hash: ${webHash}" +
                    " local hash: ${hash}"
            )

            val indexAbsPath = File(dirPath, "index.json").canonicalPath
            val qrFile = File(dirPath)

            // The activation-info stats event is posted only when the order directory does not
            // exist yet, that is, on the first download of this order.
            if (!qrFile.exists()) {
                AppConstants.EVENT_ACTIVATION_INFO.postValue(
                    indexModel.getStatParamsQR(session.qr, session)
                )
            }


            // The new index.json is written before any media arrive, so prepareSession can read it
            // afterwards. A later scan still checks every file before trusting this index's hash.
            try {
                val actualParentDir = File(indexAbsPath).parentFile
                if (actualParentDir != null) {
                    actualParentDir.mkdirs()
                }
                File(indexAbsPath).writeText(indexContent)
            }catch (e: Exception){
                finishSession()
                val err = getLocalizedString("write_file_error")
                val msg = (e.localizedMessage ?: "$e\n$indexAbsPath")
                completeWithError(err, msg, session.isRealtimeQr)
                return
            }

            val mediaTable = indexModel.mediaTable
            val activationType = meta.activationType

            // For these activation types each media file is fetched by its own URL; every other
            // type gets one data.zip plus its http links.
            if(activationType == 3 || activationType == 6 || activationType == 7 ||
                activationType == 8 || activationType == 9 || activationType == 5) {

                // Each media file is downloaded on its own
                val count = mediaTable?.size ?: 0
                val urls = ArrayList<String>(count)
                val files = ArrayList<File>(count)
                val sizes = ArrayList<Int>(count)
                val baseUrl = ip + dirPrefix + session.usefulQrPart

                if (mediaTable != null) {
                    // Entries of skippable types are dropped only when the order is checked;
                    // duplicates by relativePath keep their first entry.
                    val mediaFiles = mediaTable.filter {
                        !isChecked || !AppConstants.SKIPPABLE_MEDIA_TYPES.contains(it.type)
                    }.distinctBy { it.relativePath }
                    for (item in mediaFiles) {
                        val relativePath = item.relativePath
                        // A path that would resolve outside the order directory is skipped before
                        // any list grows. This keeps urls, files and sizes the same length and
                        // index-aligned, which the mapIndexed below relies on.
                        val target = fileInside(dirPath, relativePath.safe()) ?: continue
                        // An absolute http or https path is fetched as written; any other path is
                        // joined to the order's base URL.
                        if (relativePath.isHttpOrHttps()) {
                            urls.add(relativePath)
                            files.add(target)
                        } else {
                            urls.add("$baseUrl/$relativePath")
                            files.add(target)
                        }
                        sizes.add(item.size)
                    }
                }

                // Favicons of the linked sites
                fun addFavicons(links: Array<out String?>) {
                    for (link in links) {
                        if (!link.isNullOrEmpty() && isValidLink(link)) {
                            val normalized = normalizeLink(link)
                            val host = getHost(normalized)
                            try {
                                val fileName = getFaviconFileName(normalized)
                                val target = fileInside(dirPath, fileName) ?: continue
                                urls.add("https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=http://"
                                        + host + "&size=256")
                                files.add(target)
                                sizes.add(250000)
                            } catch (e: Exception) {
                                // A link without a usable file name is skipped
                            }
                        }
                    }
                }

                // The flyer's main file is added only when it is named and lies inside the
                // directory, with its listed size or 250,000 bytes by default; the flyer's links
                // then add favicons.
                if (activationType == 6) {
                    val flaer = meta.flaer
                    val mainFile = flaer?.mainFile ?: ""
                    val mainTarget = if (mainFile.isNotEmpty()) fileInside(dirPath, mainFile) else null
                    if (mainTarget != null) {
                        urls.add("$baseUrl/$mainFile")
                        files.add(mainTarget)
                        sizes.add(flaer?.mainFileSize ?: 250000)
                    }
                    flaer?.links?.let { addFavicons(it) }
                } else if (activationType == 5) {
                    // Each button's file is added the same way, with 40,000 expected bytes when no
                    // size is given.
                    val flaer = meta.flaer
                    flaer?.buttons?.let { buttons ->
                        for (button in buttons) {
                            val fileName = button?.file ?: ""
                            val target = if (fileName.isNotEmpty()) fileInside(dirPath, fileName) else null
                            if (target != null) {
                                urls.add("$baseUrl/$fileName")
                                files.add(target)
                                sizes.add(button?.fileSize ?: 40000)
                            }
                        }
                    }
                    flaer?.links?.let { addFavicons(it) }
                }

                // The three parallel lists become QRFileDownload entries; the last flag is set for
                // any URL containing "favicon".
                val targetFiles = files.toList()
                val expectedSizes = sizes.map { it.toLong() }
                val filesToDownload = urls.mapIndexed { index, url ->
                    QRFileDownload(url, targetFiles[index], expectedSizes[index], url.contains("favicon"))
                }

                // Entries with the same source URL collapse to the first one.
                val uniqueByFromFilesToDownload = filesToDownload.distinctBy { it.from }
                Log.w("CameraAR-qr", "fromTo beefor optimisation, ${uniqueByFromFilesToDownload}")
                // optimizeFromToQueue copies matching files already on the device and drops those
                // entries; the search covers every file under the app's root directory.
                val optimizedFromTo = optimizeFromToQueue(uniqueByFromFilesToDownload,
                    mediaTable?.toList()?: emptyList(),
                    File(ac.getRootDir()).allSubFiles()
                )

                // Downloads, then extracts any .zip targets, then calls prepareSession or reports
                // the errors.
                downloadFilesAndExtract(optimizedFromTo, session)

            }else{

                // Only http or https media get their own downloads here, stored under
                // effectRelativePath; paths that would leave the directory are skipped.
                var filesToDownload = mediaTable?.filter{ it.relativePath.isHttpOrHttps() }?.mapNotNull {
                    val target = fileInside(dirPath, it.relativePath.effectRelativePath()) ?: return@mapNotNull null
                    QRFileDownload(it.relativePath, target, it.size.toLong(), it.relativePath.contains("favicon"))
                }?.toMutableList() ?: mutableListOf()

                val url = ip
                // All other media arrive packed in data.zip from the order's folder and are saved
                // as data.zip in the order directory.
                val zipUrl = "$url$dirPrefix${text.getUsefullPartOfQR()}/data.zip"
                val zipFile = File(dirPath, "data.zip")
                // zipSize is the sum of the sizes of non-http, non-skipped media, and it becomes
                // the archive's expected byte count in the progress total. For example, files of
                // 3,000 and 7,000 bytes give 10,000.
                var zipSize = 0L
                if(mediaTable != null) {
                    val files = mediaTable.filter{
                        !it.relativePath.isHttpOrHttps() && !(isChecked && AppConstants.SKIPPABLE_MEDIA_TYPES.contains(it.type))
                    }.distinctBy { it.relativePath }
                    zipSize = files.map { it.size.toLong() }.sum()
                }
                filesToDownload.add(
                    QRFileDownload(zipUrl, zipFile, zipSize, false)
                )


                // Same deduplication and local-copy step as in the per-file branch.
                val uniqueByFromFilesToDownload = filesToDownload.distinctBy { it.from }.toMutableList()
                Log.w("CameraAR-qr", "fromTo beefor optimisation, ${uniqueByFromFilesToDownload}")
                val optimizedFromTo = optimizeFromToQueue(uniqueByFromFilesToDownload,
                    mediaTable?.toList()?: emptyList(),
                    File(ac.getRootDir()).allSubFiles()
                )

                downloadFilesAndExtract(optimizedFromTo, session)


            }

        }
    }

    /**
     * Returns the file only when its canonical path lies strictly inside dirPath. With dirPath /d,
     * "a/b.png" gives /d/a/b.png, while "../x" (resolving to /x) and "." (resolving to /d itself)
     * give null. Any error while resolving paths also gives null.
     */
    private fun fileInside(dirPath: String, name: String): File? {
        val file = File(dirPath, name)
        return try {
            val base = File(dirPath).canonicalPath
            if (file.canonicalPath.startsWith(base + File.separator)) file else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Blocks the calling thread until every download and extraction is done. Downloads run in
     * rounds of up to five inside runBlocking, then every .zip target is extracted in rounds of up
     * to five. The outcome goes to completeWithError or prepareSession.
     */
    fun downloadFilesAndExtract(filesToDownload: List<QRFileDownload>, session: QRActivatorSession){

        Log.w("CameraAR-qr", "${Thread.currentThread().name} downloadFilesAndExtract enter fromTo:$filesToDownload")

        // The flag is set and the dialog requested before anything starts; showLoadingDialog does
        // nothing if a dialog already exists.
        session.isDownloading = true
        showLoadingDialog(session)

        // Shared with the download coroutines, which update them
        val downloadQueue = Ref.ObjectRef<MutableList<QRFileDownload>>()
        downloadQueue.element = filesToDownload.toMutableList()

        // The download and extract coroutines fill this list; any entry left at the end turns the
        // whole run into an error.
        val errors = ArrayList<Error>()
        val totalIncomplete = Ref.IntRef()
        totalIncomplete.element = filesToDownload.size
        val bytesTotal = Ref.LongRef()
        // The sum of expected sizes is passed to each download round as the progress total.
        bytesTotal.element = filesToDownload.map{ it.bytesExpectedDownload }.sum()
        val bytesReceivedRef = Ref.ObjectRef<AtomicLong>()
        bytesReceivedRef.element = AtomicLong(0)

        progressTicks = 0L

        if(AppConstants.isDebug && session.isRealtimeQr) {
            AppConstants.DEBUG_EVENT.postValue(mapOf(
                "idi" to session.idInt, "time" to System.currentTimeMillis(), "type" to 1,
                "descr" to "Start downloading"))
        }
        // Each round starts min(remaining, 5) downloads from the front of the queue. Afterwards
        // the counter drops by 5 and the queue is cut from the front to that count. With 12 files,
        // rounds start 5, 5 and 2, and the queue is cut to 7 and then 2 items.
        while(totalIncomplete.element > 0){
            val countToStart = minOf(totalIncomplete.element, 5)

            runBlocking {
                downloadFiles(totalIncomplete.element, countToStart,
                downloadQueue.element, bytesReceivedRef.element, bytesTotal.element, this@QrActivator,
                session, errors)
            }


            Log.w("CameraAR-qr", "${Thread.currentThread().name}" +
                    " runBlocking exit (totalIncomplete: ${totalIncomplete.element})")
            totalIncomplete.element = maxOf(0, totalIncomplete.element - 5)
            while (downloadQueue.element.size > totalIncomplete.element) downloadQueue.element.removeAt(0)

        }


        // Extraction targets are picked from the full list by the target file's extension compared
        // in lower case, so DATA.ZIP counts too.
        val zipFiles = filesToDownload
            .filter {  it.to.extension.lowercase(Locale.getDefault()) == "zip"}.map { it.to }

        var extractIncomplete = zipFiles.size

        while (extractIncomplete > 0) {

            session.isUnziping = true

            val countToStart = minOf(extractIncomplete, 5)

            // Each batch takes the archives not yet extracted, from the front of the remaining ones.
            runBlocking {
                with(DownloadExtractCoroutine(countToStart, zipFiles.takeLast(extractIncomplete), this@QrActivator,
                errors, session)) { run() }
                }


            // With 7 archives, the first round gets takeLast(7), all of them, and starts 5; the
            // second round gets takeLast(2).
            extractIncomplete = maxOf(0, extractIncomplete - 5)

        }

        // Error messages are joined one per line. The error dialog is always shown as actual and
        // carries RefreshAction. If the activity is gone by then, only finishSession runs.
        if(errors.size > 0){

            val stringify =errors.joinToString("\n") { it.message ?: "$it" }
            finishSession()
            activity?: return
            completeWithError(getLocalizedString("load_errors_exist"),
                stringify, true, RefreshAction
            )
        }else {
            // On success the saved index.json is read back and the order is handed on.
            prepareSession(session)
        }

        Log.w("CameraAR-qr", "${Thread.currentThread().name} downloadFilesAndExtract exit")

    }


    val isQrProcessing: Boolean
        get() = qrProcessing == true


    fun prepareSession(session: QRActivatorSession) {
        // Needs a live activity; without one nothing is read or marked.
        val ac = activity ?: return

        val dirPath = session.idDirectory
        val indexRef = Ref.ObjectRef<IndexModel>()
        val indexFilePath = File(dirPath, "index.json").canonicalPath
        try {
            // A parse failure ends the session with a dialog that carries ClearPendingAction,
            // which fires the dismiss-progress signal.
            indexRef.element = JsonFileReader.readJson(indexFilePath)
        } catch (e: Exception) {
            finishSession()
            completeWithError(getLocalizedString("json_parce_error"),
                "${e.localizedMessage}\n",
                session.isRealtimeQr, ClearPendingAction)
            return
        }

        val qr = session.qr
        // A QR counts as instant-app when a saved order id contains it and the QR is more than 30%
        // of that id's length. A 10-character QR inside a 20-character id (50%) matches; inside a
        // 40-character id (25%) it does not.
        session.isInstantAppQr = run {
            if (qr.isEmpty()) {
                Log.w("CameraAR", "isInstantAppQR($qr): false")
                return@run false
            }
            val instantAppQRs = getSavedOrderIds(ac) ?: mutableListOf()
            // Entries matched by EmptyStringFilter are removed before the search.
            instantAppQRs.removeAll(EmptyStringFilter)
            val index = instantAppQRs.indexOfFirst {
                it.contains(qr) && qr.length.toFloat() / it.length * 100 > 30f
            }
            if (index >= 0) {
                Log.w("CameraAR", "isInstantAppQR($qr): true")
                return@run true
            }
            Log.w("CameraAR", "isInstantAppQR($qr): false")
            false
        }

        session.isTempVideoMode = isTempVideoMode(indexRef.element)
        val tempMarkerMode = isTempMarkerMode(indexRef.element)
        session.isTempMarkerMode = tempMarkerMode
        // isReady is set before the temp-file cleanup and before QrLoadTask is posted.
        session.isReady = true

        val tempVideoMode = session.isTempVideoMode
        // Both temp modes are required here, and keepsTempFiles is then true exactly when the
        // order status is not "normal", so the files are deleted only for a "normal" order.
        if (tempVideoMode && tempMarkerMode && !keepsTempFiles(indexRef.element, tempVideoMode, tempMarkerMode)) {
            val owner = activityRef.get()
            if (owner != null) {
                // Remove temporary video and marker files
                val orderDir = owner.getIDDirectoryURL(session.idInt)
                // Matches names such as video_a1b2c3.mp4 or marker_a1b2c3.json: the prefix, six
                // hex digits and .mp4 or .json. Only files directly in the order directory are
                // listed.
                val regex = Regex("(video|marker)_[a-fA-F0-9]{6}\\.(mp4|json)")
                val tempFiles = File(orderDir).listFiles { file -> regex.matches(file.name) }
                if (tempFiles != null) {
                    for (file in tempFiles) {
                        try {
                            file.delete()
                        } catch (e: Exception) {
                            Log.w("CameraAR-qr", "removeTemporaryFiles error: $e")
                        }
                    }
                }
            }
        }

        // The full QR text is saved as qr.txt only when it contains a scheme separator; a write
        // failure is only printed.
        if (session.qr.contains("://")) {
            val qrFilePath = File(dirPath, "qr.txt").canonicalPath
            try {
                File(qrFilePath).writeText(session.qr)
            } catch (e: Exception) {
                print(e.message)
            }
        }

        // An unpurchased order skips the load task and pops the QR on the main thread.
        if (indexRef.element.meta.notPurchased) {
            completeQR(true)
            return
        }

        // QrLoadTask is posted to the main looper rather than run inline, and is not posted at all
        // once the activity reference is cleared.
        val task = QrLoadTask(this, session, indexRef.element, dirPath, ac)
        val context = activityRef.get()
        if (context != null) {
            val mainLooper = context.mainLooper
            if (mainLooper != null) {
                Handler(mainLooper).post(task)
            }
        }
    }


    /**
     * Marks a QR code as completed in the pending queue.
     * Automatically resumes the next pending QR code if any remain.
     */
    fun popPendingQR(lastQR: String?) {

        // Move remote QRs into the pending queue
        val ancor = pendingQRs
        // Remote QRs are moved into the set in list order; a QR already in the set is not added
        // twice.
        while (pendingRemoteQRs.isNotEmpty()) {
            ancor.add(pendingRemoteQRs[0])
            pendingRemoteQRs.removeAt(0)
        }

        // Determine if current activation session is complete

        val endProcessing = ancor.contains(lastQR) && ancor.size == 1
        || ancor.size == 0
        Log.w("CameraAR-qr", "onPopPendingQR lastQR: \"$lastQR\" endProcessing: $endProcessing, pendingQRs: $ancor $this")

        // The removal comes after endProcessing is computed. With pending {A} and lastQR A,
        // processing ends. With {A, B} it does not: A is removed and B is started below. An empty
        // set also ends processing.
        ancor.remove(lastQR)

        // Finish processing when the last pending QR is done
        if (endProcessing) {
            // Ending clears qrProcessing and isActivationRunning through setQrProcessing, fires
            // the dismiss-progress signal and posts PendingQrSync on the main thread.
            setQrProcessing(false)
            AppConstants.SIGNAL_DISMISS_PROGRESS.setValue()


            0.runOnMainThread(PendingQrSync(this))
        }

        // Process next QR in queue if any exist
        if( ancor.isNotEmpty()){
            // The next QR is the first in the set's iteration order, which for the initial
            // mutableSetOf is insertion order; it stays in the set until it is popped.
            qrDetected(ancor.first())
        }
    }

    /**
     * Entry point for a scanned text. It refuses invalid, already activated or listed-brand codes,
     * builds a session and verifies the local copy. It then uses the saved files offline, forces
     * an offline activation, follows a cached activation answer, or launches
     * SingleActivationCoroutine.
     */
    fun qrDetected(text: String) {

        Log.w("CameraAR-qr", "qrDetected $text $this $activity")

        // currentQR is set before the activity check, so even a dropped scan becomes the QR that
        // completeQR pops.
        currentQR = text

        val ac = activity?: return

        val cloudIndex: Int = text.getCloudPartOfQR()
        val qrHash: Int = text.getIntPartOfQR()
        val companyId = text.readCompanyIdFromQR()

        // None of these three refusals is marked actual, so completeWithError pops the QR instead
        // of showing a dialog.
        if(qrHash < 0){
            // Wrong QR
            completeWithError(getLocalizedString("wrong_qr"),
                getLocalizedString("please_point_camera_to_another_qr"),
                false)
            return
        }else if(activatedIds.contains(qrHash)){
            // Already activated
            completeWithError(qrHash.toString(),
                " " + getLocalizedString("allready_activated") + " " + activatedIds,
                false)
            AppConstants.EVENT_ALREADY_ACTIVATED.postValue(mapOf("qr" to text, "id" to qrHash))
            return
        }else{
            // brand_ids is a comma-separated string resource; blanks and non-numbers are skipped,
            // and a QR whose company id is in the list is refused as wrong.
            val companyIds = getLocalizedString("brand_ids").split(",").mapNotNull {
                it.trim().toIntOrNull()  // Безопасное преобразование в Int, возвращает null если не число
            }
            if(companyIds.contains(companyId)){
                completeWithError(getLocalizedString("wrong_qr"),
                    getLocalizedString("please_point_camera_to_another_qr"),
                    false)
                return
            }
        }
        // From here on, processing is marked as running, which posts the start event once.
        setQrProcessing(true)


        val session = QRActivatorSession()
        session.qr = text
        session.cloudIndex = cloudIndex
        session.idInt = qrHash
        session.companyId = companyId

        val isInstantApp = ac.isInstantApp

        session.isAppClip = isInstantApp

        // The last scanned QR is read by sending a holder through SIGNAL_LAST_QR; whatever its
        // observers leave in it is used, and anything that is not a String counts as empty. The QR
        // is realtime when it equals this text.
        val lastQR: String = run { val holder = ValueHolder(""); AppConstants.SIGNAL_LAST_QR.setValue(holder); holder.value as? String ?: ""}
        session.isRealtimeQr = lastQR == text

        val es = text.getUsefullPartOfQR()
        session.usefulQrPart = es


        // A QR found in skippedQRs marks the session as intent-started and is removed from the
        // list.
        if(skippedQRs.contains(text)){
            session.isIntentQr = true
        }
        val id = qrHash
        session.idDirectory = ac.getIDDirectoryURL(id)
        skippedQRs.remove(text)


        val isConnected = ac.isConnectedToNetwork()
        // localHash is the hash from the saved index.json, but only while every listed media file
        // checks out. The first missing or wrongly sized file clears it and stops the loop, and an
        // absent or unreadable index leaves it empty.
        val downloadedLocalHash: String = run {
            var localHash: String = ""
            activity?.apply {
                val dirFullName = getIDDirectoryURL(id)
                val indexJson: String = File(dirFullName, "index.json").canonicalPath
                val indexModel: IndexModel? = try {
                    JsonFileReader.readJson(indexJson)
                } catch (e: Exception) {
                    null
                }
                val mediaTable = indexModel?.mediaTable

                if(indexModel != null && mediaTable != null) {
                    val checked = indexModel.meta.checked?: false
                    val localAbsPath = File(dirFullName).canonicalPath
                    localHash = indexModel.hash

                    for (file in mediaTable) {
                        val mediaName = file.relativePath.safe()
                        val mediaAbsPath = File(dirFullName, mediaName).canonicalPath
                        // An entry that resolves to the order directory itself is skipped.
                        if(mediaAbsPath == localAbsPath)continue
                        val mediaSize = file.size
                        val relative = file.relativePath
                        val type = file.type
                        // A type 13 entry passes when its zip or a small rebuild text file is
                        // present with an accepted size. The text file's path comes back through
                        // SIGNAL_FILE_PATH; when no observer changes it, the entry is skipped
                        // unchecked.
                        if(type == 13){
                            val zipFile = File(mediaAbsPath)
                            val zipFileExists = zipFile.exists()
                            val absPath = run { val holder = ValueHolder(mediaAbsPath); AppConstants.SIGNAL_FILE_PATH.setValue(holder); holder.value as? String ?: mediaAbsPath}
                            if(mediaAbsPath == absPath)continue
                            val txtRebuildFile = File(absPath)
                            val txtRebuildExists = txtRebuildFile.exists()
                            val txtRebuildSize = txtRebuildFile.length()
                            val txtRebuildIsDirectory = txtRebuildFile.isDirectory

                            // The text file is read as an integer only when it holds 1 to 99
                            // bytes; otherwise the value is 0.
                            val txtRebuildValue = if(txtRebuildExists && txtRebuildSize > 0 && txtRebuildSize < 100) {
                                txtRebuildFile.readText(Charsets.UTF_8).toInt()
                            }else 0


                            // The entry fails when neither file exists, when the zip exists with a
                            // wrong size, or when the text file's number does not pass checkSize.
                            if(!txtRebuildExists && !zipFileExists){
                                Log.e("CameraAR-qr", "CHECK_FILE_BARRIER($id) ${File(mediaAbsPath).parentAndName()} (checkSize fail (3D zip, txt files not exists)" )
                                localHash = ""
                                break
                            }else if(zipFileExists && !file.checkSize(File(mediaAbsPath).length().toInt())){
                                Log.e("CameraAR-qr", "CHECK_FILE_BARRIER($id) ${File(mediaAbsPath).parentAndName()} (checkSize fail (3D zip size: ${File(mediaAbsPath).length().toInt()}, mti: ${mediaSize}, config: ${0.configFileSize(relative)?: -1} )" )
                                localHash = ""
                                break
                            }else if(txtRebuildExists && !file.checkSize(txtRebuildValue)){
                                Log.e("CameraAR-qr", "CHECK_FILE_BARRIER($id) ${File(mediaAbsPath).parentAndName()} (checkSize fail (3D txt content: $txtRebuildValue, mti: ${mediaSize}, config: ${0.configFileSize(relative)?: -1} )" )
                                localHash = ""
                                break

                            }

                        }else if(checked && AppConstants.SKIPPABLE_MEDIA_TYPES.contains(type)){
                            // For a checked order, files of skippable types are deleted instead of
                            // checked, and delete failures are ignored.
                            val ningFile = File(mediaAbsPath)
                            try{
                                if (ningFile.exists()) ningFile.delete()
                            }catch(_: Throwable){
                            }
                        }else {
                            // Every other entry must exist and pass checkSize against its length
                            // in bytes.
                            val recrodedValueFile = File(mediaAbsPath)
                            if(!recrodedValueFile.exists()){
                                Log.e("CameraAR-qr", "CHECK_FILE_BARRIER($id) ${File(mediaAbsPath).parentAndName()} (not exist)" )
                                localHash = ""
                                break
                            }else if(!file.checkSize(File(mediaAbsPath).length().toInt())){
                                Log.e("CameraAR-qr", "CHECK_FILE_BARRIER($id) ${File(mediaAbsPath).parentAndName()} (checkSize fail (actual: ${File(mediaAbsPath).length().toInt()}, mti: ${mediaSize}, config: ${0.configFileSize(relative)?: -1} (relativePath: \"${relative}\"))" )
                                localHash = ""
                                break
                            }

                        }
                    }

                }
            }
            localHash
        }
        // The hash stored in the local index.json, empty when the index is missing or unreadable;
        // unlike localHash, it is kept even when the file checks fail.
        var webHash: String = run {
            var webHash: String = ""
            activity?.apply {
                val dirFullName = getIDDirectoryURL(id)
                val indexJson: String = File(dirFullName, "index.json").canonicalPath
                val indexModel: IndexModel? = try {
                    JsonFileReader.readJson(indexJson)
                } catch (e: Exception) {
                    null
                }
                webHash = indexModel?.hash?: ""

            }
            webHash
        }
        session.localHash = downloadedLocalHash


        // Offline with no verified copy: an error dialog, shown as actual.
        if(!isConnected && downloadedLocalHash.isEmpty()){

            session.isOffline = true
            completeWithError(getLocalizedString("no_connection"),
                getLocalizedString("please_turn_on_internet_and_try_again"),
                true)
            return

        }else if(!isConnected && downloadedLocalHash.isNotEmpty()){

            // Offline with a verified copy: the saved files are used as they are.
            session.isOffline = true
            prepareSession(session)
            return

        }else if(isActivationRunning && (!session.isRealtimeQr || downloadedLocalHash.isNotEmpty()) && webHash.length > 0){

            // Offline Activation Mode
            session.forceOfflineActivation = true
            // Reached while another activation runs, when the QR is not the realtime one or the
            // copy is verified, and a local index exists; the saved files are used without a
            // request.
            prepareSession(session)
            return

        }else{

            // The dialog is shown up front only when no verified copy exists, since a download
            // will follow.
            if(downloadedLocalHash.isEmpty()) {
                showLoadingDialog(session)
            }

            activity?.apply {

                val keyId = session.idInt
                val keyText = session.qr
                val keyHash = session.localHash

                // A cached activation config answers without a request when it holds an item for
                // this id; both a null items list and a missing match end as null.
                val metaById = activationConfig

                if (metaById != null) {
                    val item = try {
                        metaById.items!!.first { it.id == keyId }
                    }catch(e: Exception){
                        null
                    }

                    if (item != null) {
                        val metaInfos = item.answer!!
                        // messId 455 marks the session as demo.
                        session.isDemo = metaInfos.messId == 455

                        if (metaInfos.success) {
                            // A successful answer whose hash equals the verified local hash means
                            // the copy is current. Otherwise activate2 runs, moved to an IO
                            // coroutine of the activity when called on the main thread. Either way
                            // the method returns after this.
                            val matchedHash = item.hash == keyHash
                            if (matchedHash) {
                                prepareSession(session)
                            } else {

                                Log.w("CameraAR-qr", "qrDetected 5.2.2.2 isMainThread: ${Looper.myLooper() == Looper.getMainLooper()}" +
                                            ", activate multiActivationSuccess(text: \"${keyText}\", -//-)" )

                                if(Looper.myLooper() == Looper.getMainLooper()){

                                    (this as BaseActivity).lifecycleScope.launch(
                                        Dispatchers.IO, block = MultiActivationSuccessCoroutine(this@QrActivator, session)
                                        )

                                }else activate2(session)

                            }
                            return
                        }

                        Log.w("CameraAR-qr", "qrDetected 5.2.3 isMainThread: ${Looper.myLooper() == Looper.getMainLooper()}" +
                                        ", singleActivationFailBehaviour multiActivationSuccess(text: \"${keyText}\", -//-)" )

                        // A failed cached answer is reported through handleActivationError, and
                        // the code then goes on to the request below.
                        handleActivationError(metaInfos)
                    }
                }
            }

            if(AppConstants.isDebug && session.isRealtimeQr) {
                AppConstants.DEBUG_EVENT.postValue(mapOf(
                    "idi" to session.idInt, "time" to System.currentTimeMillis(), "type" to 0,
                    "descr" to "QR-code detected"))
            }

            // With no usable cached answer, activation is requested by SingleActivationCoroutine
            // on an IO coroutine with this id and the device id; it is launched only when the
            // activity is a BaseActivity.
            val intArray = intArrayOf(session.idInt)
            val actId = intArray[0]
            activity?.apply {
                val w_id = getAppDeviceId()

                if (this is BaseActivity) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        SingleActivationCoroutine(intArray, w_id, actId, this@apply, this@QrActivator, session).run()
                        }

                }
            }


        }

    }

    fun setQrProcessing(value: Boolean?) {

        // Events fire only on an actual change: true posts the start event, false posts the
        // complete event and clears isActivationRunning, and null posts nothing.
        val previousValue = qrProcessing
        qrProcessing = value
        if(value != previousValue){
            if(value == true){
                ACTIVATION_START_EVENT.postValue(true)
            }else if(value == false) {
                ACTIVATION_COMPLETE_EVENT.postValue(true)
                isActivationRunning = false
            }
        }
    }

    fun showLoadingDialog(session: QRActivatorSession){

        val idi = session.idInt

        activity?.apply {
            // At most one dialog exists: when customProgressBar is set the call returns and leaves
            // currentSession as it was. Otherwise the session becomes current and listens to the
            // dialog, and debug builds append the order id to the label.
            if(customProgressBar != null) return

            currentSession = session

            val dm = DialogManager(this)
            dm.listener = session
            val label = getLocalizedString("loading_photo")
            val debugq = when(buildType) {
                BuildType.DEBUG, BuildType.DEBUG_REMOTE -> " $idi"
                BuildType.RELEASE -> ""
            }
            customProgressBar = dm.createProgressDialog(
                idi, label + debugq, null, -1.0,
                null
            )

        }

    }

    fun handleActivationError(activationInfos: ResponseMessage?) {

        val ac = activity ?: return
        if (ac.isFinishing) return

        val qr: String = run { val holder = ValueHolder(""); AppConstants.SIGNAL_LAST_QR.setValue(holder); holder.value as? String ?: ""}
        // isActual is true when the last scanned QR, read through SIGNAL_LAST_QR as in qrDetected,
        // is still the current one; only then is a dialog shown instead of the QR being popped.
        val isActual = qr == currentQR

        // A null response means it could not be parsed. A failed one is mapped by messId, and
        // unknown ids show the server message followed by the id, such as "X ( 500 )".
        if(activationInfos == null) {
            completeWithError(getLocalizedString("activation_request"),
                getLocalizedString("json_parce_error"),
                isActual)
            return
        } else    if(!activationInfos.success) {
            val messId = activationInfos.messId
            val message = activationInfos.message
            when (messId) {
                404 ->
                    completeWithError(getLocalizedString("activation_request"),
                        getLocalizedString("photo_not_found"),
                        isActual)
                406 -> {
                    val label = getLocalizedString("activation_exceeded")
                    val value2 = getLocalizedString("please_contact_your_seller")
                    if(!message.isNullOrEmpty() && message.contains('.')){
                        val dates = message.split('.')
                        val second = dates[1]
                    }
                    completeWithError(label, value2, isActual)
                }
                421 ->
                    completeWithError(getLocalizedString("activation_request"),
                        getLocalizedString("parsing_failed"),
                        isActual)
                // Code 455 is never shown as actual, so it always pops the QR instead of showing a
                // dialog.
                455 ->
                    completeWithError(getLocalizedString("activation_request"), getLocalizedString("demo_period_1_label_1"),
                        false)
                else -> {
                    val label = getLocalizedString("activation_request")
                    val shortMessage = message
                    val andMic = "$shortMessage ( $messId )"
                    completeWithError(label,
                        andMic,
                        isActual)
                }
            }
        }

    }

    /** Pops the current QR from the pending queue, on the main thread if [withSync]. */
    fun completeQR(withSync: Boolean) {
        // With sync, the pop is posted to the main thread and reads currentQR when it runs, not
        // when it is posted.
        if (withSync) {
            val owner = this

            0.runOnMainThread {
                owner.popPendingQR(owner.currentQR)
            }
        } else {
            popPendingQR(currentQR)
        }

    }

    /**
     * Shows an error dialog with the specified title and message when [isActual],
     * otherwise completes the current QR processing cycle.
     */
    fun completeWithError(title: String, detail: String, isActual: Boolean, onSuccess: (()-> Any)? = null
    ) {
        // Without a live activity nothing happens, neither finishSession nor the pop. The dialog
        // id is the title's hashCode, and DismissCallback receives onSuccess and this activator.
        activity?.apply {

            Log.e("CameraAR-qr", "completeWithError:\n\nlabel:\n$title\n\nmessage:\n$detail")

            // The session is finished before either outcome.
            finishSession()

            if(isActual){
                val dm = DialogManager(this)
                DialogManager.showDialog(dm, title.hashCode(), title, detail, DismissCallback(onSuccess, this@QrActivator))
            }else{
                completeQR(true)
            }
        }
    }

    fun finishSession() {

        // The current session is marked ready but not cleared. dismissProgress is launched on the
        // main dispatcher, so it runs later even when this is called from another thread, and only
        // when the activity is a BaseActivity.
        currentSession?.apply {
            isReady = true
        }

        // Безопасный кастинг для доступа к lifecycleScope
        val ac = activityRef.get() as? BaseActivity ?: return
        ac.lifecycleScope.launch(Dispatchers.Main) { dismissProgress(this@QrActivator) }
    }

    /**
     * Observers are registered only when the activity is a LifecycleOwner, tied to its lifecycle
     * through weakObserve; only ShowOnChangeObserver receives this activator.
     */
    init{

        (activityRef.get() as? LifecycleOwner)?.let { owner ->
            AppConstants.SIGNAL_OFFLINE_ACTIVATION.weakObserve(owner, OfflineActivationObserver())
            AppConstants.SIGNAL_FULLSCREEN_VIDEO.weakObserve(owner, FullscreenVideoObserver())
            AppConstants.SIGNAL_ON_CHANGE.weakObserve(owner, ShowOnChangeObserver(this))
        }

    }

    object ContactsParser {

        /**
         * Returns null at the first missing link: no config, no item for metaId, no answer or no
         * contacts. The contacts are decrypted with decryptAES256; a failed decryption becomes
         * empty and returns null, and invalid JSON is logged and returns null.
         */
        fun parseContacts(metaId: Int): ActivationContactsData? {
            val data = activationConfig ?: return null
            val item = data.items?.firstOrNull { it.id == metaId } ?: return null
            val answer = item.answer ?: return null
            val encoded = answer.contacts ?: return null
            val jsonRaw = try { encoded.decryptAES256() } catch (e: Exception) { "" }
            if (jsonRaw.isEmpty()) return null
            return try {
                Log.w("CameraAR-qr", "jsonDecoding: ${jsonRaw.length} chars")
                json.decodeFromString(ActivationContactsData.serializer(), jsonRaw)
            } catch (e: Exception) {
                Log.e("CameraAR-qr", "Activation (metaId: $metaId) contacts json invalid" + "\n\n$e")
                null
            }
        }

    }

    companion object {

        const val TAG = "CameraAR-qr"
        /**
         * setQrProcessing posts these event names when processing starts and ends.
         */
        const val ACTIVATION_START_EVENT = "ACTIVATION_START_EVENT"
        const val ACTIVATION_COMPLETE_EVENT = "ACTIVATION_COMPLETE_EVENT"
        const val ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT = "ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT"
        const val ACTIVATION_COMPLETE_OJIVAYKA_EVENT = "ACTIVATION_COMPLETE_OJIVAYKA_EVENT"
        // ============================================================
        // Companion Object - Static state
        // ============================================================

        @JvmStatic
        var isActivationRunning = false

        /**
         * Shared by all instances: qrDetected looks up cached answers in it and ContactsParser
         * reads contacts from it; no code in this class assigns it.
         */
        @JvmStatic
        var activationConfig: ActivationAPIResultData? = null

        /** Set by the offline-activation and fullscreen-video signals. */
        @JvmStatic
        var incompleteMode = false

        /**
         * Chooses the server subfolder in activate2 and whether the dialog label shows the order
         * id.
         */
        @JvmStatic
        var buildType : BuildType = BuildType.RELEASE

        /**
         * Every popPendingQR call drains this list, in order, into pendingQRs; the list is shared
         * across instances.
         */
        @JvmStatic
        val pendingRemoteQRs: ArrayList<String> = arrayListOf()

        /**
         * A QR in this list marks its next session as intent-started, and qrDetected then removes
         * it.
         */
        @JvmStatic
        val skippedQRs: ArrayList<String>  = arrayListOf()

        /**
         * For each download whose source equals the relativePath of a type 4 or 5 media item,
         * searches flat for a file with the target's name and a size that passes checkSize. A
         * match is copied over the target and the download is dropped; a failed copy keeps the
         * download. Because the match is on the source, it applies where the relativePath is
         * itself the URL, as for http links.
         */
        fun optimizeFromToQueue(qr: List<QRFileDownload>,
                                media: List<MediaTableItem>,
                                flat: List<File>
        ): MutableList<QRFileDownload> {

            val restList  = mutableListOf<QRFileDownload>()
            for(item in qr){

                val mediaItem = media.firstOrNull { it.relativePath == item.from && (it.type == 4 || it.type == 5 )}
                if(mediaItem != null){

                    val sameContentFile = flat.firstOrNull {
                        it.name == item.to.name && mediaItem.checkSize(it.length().toInt()) }

                    if(sameContentFile != null){

                        try {
                            Log.w("CameraAR-qr", "optimization fromTo copyfile ${sameContentFile.parentAndName()} to ${item.to.parentAndName()}")

                            // The copy overwrites an existing target; when the found file is the
                            // target itself nothing is copied, but the entry is still dropped.
                            if (sameContentFile.canonicalPath != item.to.canonicalPath) sameContentFile.copyTo(item.to, overwrite= true)
                            continue

                        } catch (e: Exception) {
                            Log.e("CameraAR-qr", "QRActivator.optimizeFromToQueue copyFile error $e")
                        }
                    }
                }
                restList.add(item)
            }

            // The remaining downloads keep their original order.
            return restList.toMutableList()
        }
    }

}

/** A flyer link without a scheme gets "http://". */
private fun normalizeLink(link: String): String = link.trim().httpFix()

/** A link counts when, with a scheme added, it names a host. */
private fun isValidLink(link: String): Boolean = getHost(normalizeLink(link)).isNotEmpty()

/** The host of the link, or "" when it does not parse. */
private fun getHost(link: String): String = try { URI(link).host ?: "" } catch (e: Exception) { "" }

/** The favicon of a linked site is stored in the order directory under a short hash of its host. */
private fun getFaviconFileName(link: String): String = "favicon_" + getHost(link).toHashed() + ".png"

/** The order lists no video of its own (types 2, 9, 10, 11), so a video the user picked stands in. */
private fun isTempVideoMode(index: IndexModel): Boolean =
    index.mediaTable?.none { it.type == 2 || it.type == 9 || it.type == 10 || it.type == 11 } ?: true

/** The order lists no marker (type 1) of its own, so a marker the user made stands in. */
private fun isTempMarkerMode(index: IndexModel): Boolean =
    index.mediaTable?.none { it.type == 1 } ?: true

/** An order still waiting for its content keeps the user's own video and marker files. */
private fun keepsTempFiles(index: IndexModel, tempVideoMode: Boolean, tempMarkerMode: Boolean): Boolean =
    tempVideoMode && tempMarkerMode && getOrderStatus(index) != "normal"
