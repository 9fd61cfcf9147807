/*
 * Mutable session state for activating content from a QR string. It holds the string's parsed
 * parts, download and unzip progress, mode flags and completion flags, and it can produce a
 * multi-line text dump.
 */
package app.activation

import activation.Session

class QRActivatorSession : Session {

    var qr: String = ""
    /**
     * -1 marks an id that has not been set, and companyId uses the same default.
     */
    var idInt: Int = -1
    var usefulQrPart: String = ""
    
    var isDownloading: Boolean = false
    var isUnziping: Boolean = false
    var localHash: String = ""
    var cloudIndex: Int = 0
    var companyId: Int = -1
    var forceOfflineActivation: Boolean = false
    /**
     * Declared val, so it keeps its initial value for the life of the session.
     */
    val appLink: String = ""
    var isOffline: Boolean = false
    
    var isRealtimeQr: Boolean = false
    var isIntentQr: Boolean = false
    var isInstantAppQr: Boolean = false
    var isAppClip: Boolean = false
    var isDemo: Boolean = false
    var isTempVideoMode: Boolean = false
    var isTempMarkerMode: Boolean = false
    var isOfflineAvailable: Boolean = false
    
    var idDirectory: String = ""
    var activationMode: String = "normal"
    
    var isCompleted: Boolean = false
    var isVerified: Boolean = false
    var isActive: Boolean = false
    /**
     * Nullable override, so null can be told apart from true and false until a check sets it.
     */
    override var isChecked: Boolean? = null
    override var isReady: Boolean = false

    /**
     * Prints one field per line. isNeedCompleteNotification is always printed as false, and
     * activationMode and the completion flags are left out. The text goes through trimIndent before
     * it is returned.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("QRActivatorSession")
        sb.append("\nqr: \"")
        sb.append(qr)
        sb.append("\",\nidInt: ")
        sb.append(idInt)
        // Some output labels differ from the property names, such as usefullPartOfQR and
        // isRealtimeQR, so text searches must use these labels.
        sb.append(",\nusefullPartOfQR: \"")
        sb.append(usefulQrPart)
        sb.append("\",\nisDownloading: ")
        sb.append(isDownloading)
        sb.append(",\nisUnziping: ")
        sb.append(isUnziping)
        sb.append(",\nlocalHash: \"")
        sb.append(localHash)
        sb.append("\",\ncloudIndex: ")
        sb.append(cloudIndex)
        sb.append(",\ncompanyId: ")
        sb.append(companyId)
        sb.append(",\nisNeedCompleteNotification: false")
        sb.append(",\nforceOfflineActivation: ")
        sb.append(forceOfflineActivation)
        sb.append(",\nappLink: ")
        sb.append(appLink)
        sb.append(",\nisOffline: ")
        sb.append(isOffline)
        sb.append(",\nisRealtimeQR: ")
        sb.append(isRealtimeQr)
        sb.append(",\nisIntentQR: ")
        sb.append(isIntentQr)
        // isInstantAppQr, the two temp mode flags and isOfflineAvailable are also not printed.
        sb.append(",\nisAppClip: ")
        sb.append(isAppClip)
        sb.append(",\nisDemo: ")
        sb.append(isDemo)
        sb.append(",\nidDirectory: \"")
        sb.append(idDirectory)
        sb.append("\"\n")
        return sb.toString().trimIndent()
    }
}
