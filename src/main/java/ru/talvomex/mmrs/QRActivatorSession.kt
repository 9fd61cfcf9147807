/*
 * Mutable per-scan state for one QR activation, read by the load and progress runnables for its
 * id, its QR text and its realtime, downloading and forced-offline flags. Unset values use
 * markers: -1 for the two ids, empty strings, a zero cloud index and false flags. toString lists
 * every field on its own line for logging.
 */
package ru.talvomex.mmrs

class QRActivatorSession {
    var qr = ""
    var idInt = -1
    var usefullPartOfQR = ""
    var isDownloading = false
    var isUnziping = false
    var localHash = ""
    var cloudIndex = 0
    var companyId = -1
    var isNeedCompleteNotification = false
    var forceOfflineActivation = false
    var appLink = ""
    var isOffline = false
    var isRealtimeQR = false
    var isIntentQR = false
    var isAppClip = false
    var isDemo = false
    var idDirectory = ""

    override fun toString(): String {
        val sb: MutableList<String> = mutableListOf()
        sb.add("qr: \"${qr}\"")
        sb.add("idInt: ${idInt}")
        sb.add("usefullPartOfQR: \"${usefullPartOfQR}\"")
        sb.add("isDownloading: ${isDownloading}")
        sb.add("isUnziping: ${isUnziping}")
        sb.add("localHash: \"${localHash}\"")
        sb.add("cloudIndex: ${cloudIndex}")
        sb.add("companyId: ${companyId}")
        sb.add("isNeedCompleteNotification: ${isNeedCompleteNotification}")
        sb.add("forceOfflineActivation: ${forceOfflineActivation}")
        sb.add("appLink: ${appLink}")
        sb.add("isOffline: ${isOffline}")
        sb.add("isRealtimeQR: ${isRealtimeQR}")
        sb.add("isIntentQR: ${isIntentQR}")
        sb.add("isAppClip: ${isAppClip}")
        sb.add("isDemo: ${isDemo}")
        sb.add("idDirectory: \"${idDirectory}\"")
        // The trailing newline leaves a blank last line that trimMargin removes; any field line
        // starting with optional blanks and '|' would also lose that prefix.
        return "QRActivatorSession\n${sb.joinToString(",\n")}\n".trimMargin()
    }
}
