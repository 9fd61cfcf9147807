package app.zodiac

import O4.b_2
import R4.f_2

interface ZodiacApi {

    /**
     * One request returns the daily feed for all twelve signs as a single HoroscopeEntity.
     */
    @f_2("/r/export/utf/xml/daily/com.xml")
    fun fetchHoroscope(): b_2<HoroscopeEntity>
}
