package app.activation

/**
 * Mutable state for one QR activation. Unset ids default to -1, text to empty and flags to false.
 */
class QRActivatorSession {

    var QR: String = ""
    var idInt: Int = -1
    var usefulQRPart: String = ""
    
    var isDownloading: Boolean = false
    var isUnziping: Boolean = false
    var localHashString: String = ""
    var cloudIndex: Int = 0
    var IDCompany: Int = -1
    var forceOfflineActivation: Boolean = false
    val appLink: String = ""
    var isOffline: Boolean = false
    
    var isRealtimeQR: Boolean = false
    var isIntentQR: Boolean = false
    var isAppClip: Boolean = false
    var isDemo: Boolean = false
    
    var IDDirectory: String = ""
    var activationMode: String = "normal"
    
    var isCompleted: Boolean = false
    var isVerified: Boolean = false
    var isActive: Boolean = false
    /**
     * Nullable so that null (not checked yet) stays distinct from a false result.
     */
    var isChecked: Boolean? = null
    var isReady: Boolean = false

    /**
     * Prints one field per line. isNeedCompleteNotification is always printed as false, and
     * activationMode and the completion flags are left out. The text goes through x4.i_2.Z before
     * it is returned.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("QRActivatorSession")
        sb.append("\nqr: \"")
        sb.append(QR)
        sb.append("\",\nidInt: ")
        sb.append(idInt)
        sb.append(",\nusefullPartOfQR: \"")
        sb.append(usefulQRPart)
        sb.append("\",\nisDownloading: ")
        sb.append(isDownloading)
        sb.append(",\nisUnziping: ")
        sb.append(isUnziping)
        sb.append(",\nlocalHash: \"")
        sb.append(localHashString)
        sb.append("\",\ncloudIndex: ")
        sb.append(cloudIndex)
        sb.append(",\ncompanyId: ")
        sb.append(IDCompany)
        sb.append(",\nisNeedCompleteNotification: false")
        sb.append(",\nforceOfflineActivation: ")
        sb.append(forceOfflineActivation)
        sb.append(",\nappLink: ")
        sb.append(appLink)
        sb.append(",\nisOffline: ")
        sb.append(isOffline)
        sb.append(",\nisRealtimeQR: ")
        sb.append(isRealtimeQR)
        sb.append(",\nisIntentQR: ")
        sb.append(isIntentQR)
        sb.append(",\nisAppClip: ")
        sb.append(isAppClip)
        sb.append(",\nisDemo: ")
        sb.append(isDemo)
        sb.append(",\nidDirectory: \"")
        sb.append(IDDirectory)
        sb.append("\"\n")
        return x4.i_2.Z(sb.toString())
    }
}
