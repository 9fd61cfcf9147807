/*
 * Collects clipboard texts that contain DOMAIN_1 or DOMAIN_2 and carry a QR number.
 * receiveFirebaseLinks returns an empty list unless MyApp.metrica is set and a ClipboardManager is
 * available; otherwise it delegates to parceClipboard. parceClipboard walks every item of the
 * primary clip and keeps only texts that match a domain and give a non-negative getIntPartOfQR
 * result, logging each decision.
 */
package ru.talvomex.mmrs

import android.content.ClipboardManager
import android.content.Context
import android.util.Log

class Clipboard {
    companion object {
        val TAG = "CameraAR-clbr"

        /**
         * https://developer.android.com/guide/topics/text/copy-paste.html
         * Returns the clipboard texts that contain one of the app domains and a QR number.
         */
        fun parceClipboard(cm: ClipboardManager): List<String> {
            val als = ArrayList<String>()
            val hasPrimaryClip = cm.hasPrimaryClip()
            if (hasPrimaryClip) {
                // A clip that is reported but reads back as null ends the scan with an empty list.
                val clipboard = cm.primaryClip ?: return als
                val itemCount = clipboard.itemCount
                val description = clipboard.description.toString()
                Log.w(TAG, "clipboard.itemCount: " + itemCount + ",\n" + "clipboard.description: " + description)
                for (i in 0 until itemCount) {
                    val item = clipboard.getItemAt(i) ?: continue
                    // A null item text becomes the literal "null", which is then tested like any
                    // other text.
                    val text = "${item.text}"// null to "null"
                    val ck1 = text.contains(DOMAIN_1)
                    val ck2 = text.contains(DOMAIN_2)
                    val idx = text.getIntPartOfQR()
                    // A negative result from getIntPartOfQR rejects the item even when a domain
                    // matches.
                    val cki = idx >= 0
                    if ((ck1 || ck2) && cki) {
                        als.add(text)
                        Log.w(TAG, "clipboard[$i]: accepted")
                    } else {
                        Log.w(TAG, "clipboard[$i]: skipped (($ck1 || $ck2) && $cki)")
                    }
                }
            } else {
                Log.w(TAG, "clipboard is empty (hasPrimaryClip(): false)")
            }
            return als
        }

        /**
         * # MAIN for check firebase link
         */
        fun receiveFirebaseLinks(c: Context): List<String> {
            val als = ArrayList<String>()
            if (MyApp.metrica != null) {
                // as? leaves cm null if the service is missing or of another type, which gives an
                // empty result.
                val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (cm != null) {
                    als.addAll(parceClipboard(cm))
                }
            }
            return als
        }

    }
}
