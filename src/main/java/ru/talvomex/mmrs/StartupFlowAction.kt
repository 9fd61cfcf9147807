/*
 * Chooses the first navigation after the version check. Instant apps navigate directly. Otherwise,
 * saved instant-app data is imported into preferences and cookies, and then
 * NavigateAfterCheckAction picks defaultEnter or firstEnter.
 */
package ru.talvomex.mmrs

import app.activation.SerialPair
import android.os.Build
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.ListSerializer
import app.bellevex.InstantAppBelleVex
import app.bellevex.InstantQrImport
import com.google.android.gms.instantapps.InstantApps

internal class StartupFlowAction(private val activity: EntryPointActivity) : Function0<Unit> {
    override fun invoke() {
        with(activity) {
            // Any non-empty firstEnter preference skips the import and goes straight to
            // defaultEnter.
            if ("firstEnter".loadStringVar() != "") {
                defaultEnter()
                return
            }

            val navigate = NavigateAfterCheckAction(this)
            if (activity.isInstantApp) {
                navigate()
                return
            }

            // Starts as an empty list and is handed only to the completion listener on the pre-O
            // path.
            val pendingInstantData = Ref.ObjectRef<Any>().apply {
                element = emptyList<Any>()
            }

            // From API 26, the cookie string is decoded as a JSON list of SerialPair, and each
            // pair is saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val sharedInstant = loadCookieVar("")
                            try {
                                json.decodeFromString(ListSerializer(SerialPair.serializer()), sharedInstant).forEach {
                                    with (it) {
                                        // Each backslash-quote pair becomes a plain quote, e.g.
                                        // x\"y is saved as x"y.
                                        val cVal = value.replace("\\\"", "\"")
                                        saveStringPrefAndCookie(name, cVal, false)
                                        Log.w(
                                            "CameraAR",
                                            "FROM INSTANT COOKIE: $name = ${if (cVal.isNotEmpty()) "\n" else ""}$cVal"
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                // Any decode or save error is logged, and navigation still
                                // follows.
                                Log.e("CameraAR", "FROM INSTANT COOKIE: $e")
                            }
                    navigate()
            } else {
                // Below API 26 the data arrives asynchronously; the listeners continue navigation.
                try {
                    val task = InstantApps.getInstantAppsClient(activity).getInstantAppData()
                    task.addOnCompleteListener(InstantQrImport(2, "CameraAR", pendingInstantData, navigate))
                    task.addOnFailureListener(InstantAppBelleVex("CameraAR", 9, navigate))
                } catch (e: Exception) {
                    // If the client call throws, navigation runs at once instead of waiting for
                    // the listeners.
                    navigate.invoke()
                    Log.e("CameraAR", "transferInstantAppQrs: error $e")
                }
            }
        }
    }
}
