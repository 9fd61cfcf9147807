package app.zodiac

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.camera3.LoadState
import app.thread.CallbackThread
import O4.A_2
import O4.b_2
import O4.d_2

/**
 * Posts one ZodiacState for a single sign to resultData. signIndex must be 0..11, because
 * ZodiacSigns.SIGNS is indexed directly and any other value throws.
 */
class ZodiacResponseCallback(
    signs: Array<SignInfo>,
    private val signIndex: Int,
    private val activity: Activity,
    private val resultData: MutableLiveData<ZodiacState>
) : d_2<HoroscopeEntity> {

    /**
     * Reports ERROR with the sign's title, image and interval. The text is the throwable's
     * message, or an empty string when it has none.
     */
    override fun onFailure(call: b_2<HoroscopeEntity>, t: Throwable) {
        Log.w("sended", t.localizedMessage)

        resultData.postValue(
            ZodiacState(
                LoadState.ERROR,
                HoroscopeContent(
                    activity.resources.getString(ZodiacSigns.SIGNS[signIndex].title),
                    ZodiacSigns.SIGNS[signIndex].imageRes,
                    activity.resources.getString(ZodiacSigns.SIGNS[signIndex].interval),
                    t.localizedMessage ?: ""
                )
            )
        )
    }

    override fun onResponse(call: b_2<HoroscopeEntity>, response: A_2<HoroscopeEntity>) {
        Log.w("ZODIAK", "WEB SUCCESS ${response.a.code} ${response.a.message}")

        // Resolved before the branch because both the READY and the ERROR state carry them.
        val signTitle = activity.resources.getString(ZodiacSigns.SIGNS[signIndex].title)
        val signImage = ZodiacSigns.SIGNS[signIndex].imageRes
        val signInterval = activity.resources.getString(ZodiacSigns.SIGNS[signIndex].interval)

        val apiResponse = response.b
        if (response.a.isSuccessful && apiResponse != null) {

            // Store the response in the database, closing it afterwards
            CallbackThread {
                try {
                    try {
                        DatabaseUtils.getDatabase()?.runInTransaction(Runnable {
                            DatabaseUtils.getDatabase()?.getDao()?.insertAll(apiResponse)
                        })
                    } catch (e: Exception) {
                        Log.w("db", "db?.getDao()?.insertAll(apiResponse) ${e.localizedMessage}")
                    }
                } finally {
                    Log.w("ZODIAK", "DB CLOSE (insertAll)")
                    // Runs whether or not the insert threw.
                    DatabaseUtils.getDatabase()?.close()
                }
            }.start()

            // Posted without waiting for the insert thread. An insert failure is only logged and
            // never changes this state.
            resultData.postValue(
                ZodiacState(
                    LoadState.READY,
                    HoroscopeContent(
                        signTitle,
                        signImage,
                        signInterval,
                        apiResponse.getTodayForSign(signIndex)
                    )
                )
            )
        } else {
            // The text is the code and message, then on a new line response.c as a string. When
            // response.c is absent, that line reads "null".
            resultData.postValue(
                ZodiacState(
                    LoadState.ERROR,
                    HoroscopeContent(
                        signTitle,
                        signImage,
                        signInterval,
                        "${response.a.code} ${response.a.message}\n${response.c?.toString()}"
                    )
                )
            )
        }
    }
}
