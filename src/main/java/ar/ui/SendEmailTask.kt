/*
 * Logs the address, then opens a mailto: URI for it with ACTION_VIEW from the fragment;
 * ErrorResultHandler runs it on the UI thread.
 */
package ar.ui

import android.content.Intent
import android.net.Uri
import android.util.Log

class SendEmailTask(
    private val email: String,
    private val fragment: ScannerFragment
) : Runnable {

    override fun run() {
        val i = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("mailto:$email")
        }

        Log.w(ScannerFragment.TAG_ID, email)
        fragment.startActivity(i)
    }
}
