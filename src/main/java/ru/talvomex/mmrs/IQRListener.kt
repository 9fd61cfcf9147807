/*
 * Callback contract that receives detected QR text as a String.
 */
package ru.talvomex.mmrs

interface IQRListener {
	fun onQRDetected(qr: String)
}
