package app.profile.ui

import android.util.Log
import activation.buildUrl
import ru.talvomex.mmrs.postText

/**
 * POST на `profile-viewed` каталога для регистрации просмотра профиля
 * по `companyId`.
 *
 * Поведение:
 * • URL строится через [ActivationUrlBuilder] с базой каталога.
 * • Исключения не пробрасываются, а только пишутся в лог.
 */
internal class ProfileViewedCoroutine(
    private val companyId: Int?,
) {

    fun send() {
        // companyId goes into the query as is, so a null id is sent as id=null.
        val url = buildUrl(
            "profile-viewed?id=$companyId",
            DEFAULT_BASE_URL,
        )
        // Only Exception is caught; the body and any failure go to the log under one tag.
        try {
            val body = postText(url)
            Log.w("CameraAR-pa", "POST \"$url\"\n$body")
        } catch (error: Exception) {
            Log.e("CameraAR-pa", "POST \"$url\"\n$error")
        }
    }

    private companion object {
        /** Базовый путь API каталога. */
        const val DEFAULT_BASE_URL = "/web/api/v2/catalog"
    }
}
