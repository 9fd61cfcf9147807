/*
 * Turns the result of one horoscope request into a ZodiacState for the sign at signIndex and posts
 * it to resultData. A response with a body is saved to the database on a separate thread while
 * READY with that sign's today text is posted at once; a failed call or error response posts ERROR
 * with an explanatory text.
 */
package app.zodiac

import android.app.Activity
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.camera3.LoadState
import app.thread.CallbackThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * signIndex selects both the ZodiacSigns.SIGNS entry and the entity field, so it must be 0 to 11
 * or the array lookups throw.
 */
class ZodiacResponseCallback(
    signs: Array<SignInfo>,
    private val signIndex: Int,
    private val activity: Activity,
    private val resultData: MutableLiveData<ZodiacState>
) : Callback<HoroscopeEntity> {

    override fun onFailure(call: Call<HoroscopeEntity>, t: Throwable) {
        // A Throwable can carry a null message, so an empty string is logged and shown instead.
        Log.w("sended", t.localizedMessage ?: "")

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

    override fun onResponse(call: Call<HoroscopeEntity>, response: Response<HoroscopeEntity>) {
        Log.w("ZODIAK", "WEB SUCCESS ${response.raw().code} ${response.raw().message}")

        // Resolved once and shared by both outcomes below.
        val signTitle = activity.resources.getString(ZodiacSigns.SIGNS[signIndex].title)
        val signImage = ZodiacSigns.SIGNS[signIndex].imageRes
        val signInterval = activity.resources.getString(ZodiacSigns.SIGNS[signIndex].interval)

        val apiResponse = response.body()
        // A 2xx code with a null body still takes the error branch.
        if (response.raw().isSuccessful && apiResponse != null) {

            // Store the response in the database, closing it afterwards
            CallbackThread {
                // The inner catch logs a failed insert, and the finally block closes the database
                // whether or not the insert succeeded.
                try {
                    try {
                        DatabaseUtils.getDatabase()?.runInTransaction(Runnable {
                            DatabaseUtils.getDatabase()?.getResponseDao()?.insertAll(apiResponse)
                        })
                    } catch (e: Exception) {
                        Log.w("db", "db?.getDao()?.insertAll(apiResponse) ${e.localizedMessage}")
                    }
                } finally {
                    Log.w("ZODIAK", "DB CLOSE (insertAll)")
                    DatabaseUtils.getDatabase()?.close()
                }
            }.start()

            // Posting does not wait for the insert thread, so observers may see READY before the
            // row is stored.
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
            // The text is the code and message, then on a new line the error body as a string. When
            // the error body is absent, that line reads "null".
            resultData.postValue(
                ZodiacState(
                    LoadState.ERROR,
                    HoroscopeContent(
                        signTitle,
                        signImage,
                        signInterval,
                        "${response.raw().code} ${response.raw().message}\n${response.errorBody()?.use { it.string() }}"
                    )
                )
            )
        }
    }
}
