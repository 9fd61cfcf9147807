/*
 * Retrofit endpoint whose XML response is parsed into HoroscopeEntity.
 */
package app.zodiac

import retrofit2.Call
import retrofit2.http.GET

interface ZodiacApi {

    @GET("/r/export/utf/xml/daily/com.xml")
    fun fetchHoroscope(): Call<HoroscopeEntity>
}
