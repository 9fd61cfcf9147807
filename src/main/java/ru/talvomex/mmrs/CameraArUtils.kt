package ru.talvomex.mmrs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import api.model.IndexModel
import app.activation.AppConstants
import app.activation.SerialPair
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import locale.LocaleApi

/**
 * Text for [key]: the locale server's value, else the string resource of that name, else the key
 * itself.
 */
fun getLocalizedString(key: String): String {
    LocaleApi.getString(key)?.let { return it }
    val context = MyApp.instance?.applicationContext ?: return key
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    return if (id != 0) context.getString(id) else key
}

/**
 * Saves the string preference and, with [withCookie], also puts it as `{n: key, v: str}` into the
 * instant-app cookie, from which the installed app copies it back (StartupFlowAction).
 */
fun saveStringPrefAndCookie(key: String, str: String, withCookie: Boolean) {
    key.saveStringVar(str)
    if (!withCookie || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return
    try {
        val serializer = ListSerializer(SerialPair.serializer())
        val cookie = loadCookieVar("[]")
        val pairs = try {
            json.decodeFromString(serializer, cookie).toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
        // The reader turns backslash-quote sequences back into plain quotes.
        pairs.removeAll { it.name == key }
        pairs.add(SerialPair(key, str.replace("\"", "\\\"")))
        context.packageManager.updateInstantAppCookie(json.encodeToString(serializer, pairs).toByteArray())
    } catch (e: Exception) {
        Log.e("CameraAR", "saveStringPrefAndCookie($key): $e")
    }
}

/**
 * The instant-app cookie as text, or [defaultValue] when there is none (always below API 26).
 */
fun loadCookieVar(defaultValue: String): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return defaultValue
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return defaultValue
    val cookie = context.packageManager.instantAppCookie
    return if (cookie.isEmpty()) defaultValue else String(cookie)
}

/**
 * QR texts kept by the instant app (pref INSTANT_QRS, a JSON list); null when none are stored.
 */
fun getSavedOrderIds(context: Context): MutableList<String>? {
    val text = AppConstants.INSTANT_QRS.loadStringVar("")
    if (text.isEmpty()) return null
    return try {
        json.decodeFromString(ListSerializer(String.serializer()), text).toMutableList()
    } catch (e: Exception) {
        Log.e("CameraAR", "getSavedOrderIds: $e")
        null
    }
}

/**
 * Stores the QR texts under INSTANT_QRS, in the cookie too, so the installed app gets them.
 */
fun saveOrderIds(context: Context, orderIds: List<String>) {
    saveStringPrefAndCookie(
        AppConstants.INSTANT_QRS,
        json.encodeToString(ListSerializer(String.serializer()), orderIds),
        context.isInstantApp
    )
}

/**
 * Names of the order directories under files/orders (id0000001234 ...).
 */
fun getOrderIds(context: Context): List<String> =
    File(context.filesDir, "orders").list(SubDirectoryFilter)?.toList() ?: emptyList()

/**
 * True when [qr] is part of [entry] and makes more than 30% of its length.
 */
fun matches(entry: String, qr: String): Boolean =
    entry.contains(qr) && qr.length.toFloat() / entry.length * 100f > 30f

/**
 * Whether the share target app of [appCode] (AppConstants.getAppPackage) is installed.
 */
fun isPackageInstalled(context: Context?, appCode: Int): Boolean {
    val packageName = AppConstants.getAppPackage(appCode) ?: return false
    return try {
        context?.packageManager?.getPackageInfo(packageName, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Order status from the index's activation type: 7 partial, 8 empty, 9 mixed, else normal.
 */
fun getOrderStatus(indexModel: IndexModel): String = when (indexModel.meta.activationType) {
    7 -> "partial"
    8 -> "empty"
    9 -> "mixed"
    else -> "normal"
}
