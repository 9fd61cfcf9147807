/*
 * Maps one daily horoscope XML feed onto a single Room row: the date attributes come from a date
 * element, and each of twelve sign elements supplies its yesterday, today, tomorrow and tomorrow02
 * texts. The same fields serve both the Simple XML parser and Room, so a parsed response can be
 * stored without conversion. Four lookup methods turn a sign index into the matching field, using
 * one fixed order that ZodiacSigns.SIGNS follows too.
 */
package app.zodiac

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

/**
 * The today date is both the primary key and a unique index, so the table holds at most one row
 * per feed date; what a second insert with the same date does depends on the DAO's conflict
 * strategy.
 */
@Entity(tableName = "zodiak", indices = [Index(value = ["dateToday"], unique = true)])
@Root(name = "horo", strict = false)
class HoroscopeEntity {

    /**
     * The field use-site target places each annotation on the backing field, where both Room and
     * Simple XML read it; Path plus Attribute reads the today attribute of the date element into
     * this key.
     */
    @field:PrimaryKey
    @field:Path(value = "date")
    @field:Attribute(name = "today")
    lateinit var dateToday: String

    /**
     * JvmField makes this a public Java field with no accessors; being nullable, it holds null
     * until the parser or Room assigns it.
     */
    @field:Path(value = "date")
    @field:Attribute(name = "yesterday")
    @JvmField
    var dateYesterday: String? = null

    @field:Path(value = "date")
    @field:Attribute(name = "tomorrow")
    @JvmField
    var dateTomorrow: String? = null

    @field:Path(value = "date")
    @field:Attribute(name = "tomorrow02")
    @JvmField
    var dateTomorrow02: String? = null


    /**
     * Each sign's texts are non-null lateinit fields read from a child element of the sign
     * element; Simple XML elements are required by default, so a feed missing one fails to parse,
     * and reading a field never assigned throws UninitializedPropertyAccessException.
     */
    @field:Path(value = "aries")
    @field:Element(name = "yesterday")
    lateinit var ariesYesterday: String

    @field:Path(value = "aries")
    @field:Element(name = "today")
    lateinit var ariesToday: String

    @field:Path(value = "aries")
    @field:Element(name = "tomorrow")
    lateinit var ariesTomorrow: String

    @field:Path(value = "aries")
    @field:Element(name = "tomorrow02")
    lateinit var ariesTomorrow02: String

    /**
     * The remaining signs repeat the same four-element pattern, each under an element named after
     * the sign.
     */
    @field:Path(value = "taurus")
    @field:Element(name = "yesterday")
    lateinit var taurusYesterday: String

    @field:Path(value = "taurus")
    @field:Element(name = "today")
    lateinit var taurusToday: String

    @field:Path(value = "taurus")
    @field:Element(name = "tomorrow")
    lateinit var taurusTomorrow: String

    @field:Path(value = "taurus")
    @field:Element(name = "tomorrow02")
    lateinit var taurusTomorrow02: String

    @field:Path(value = "gemini")
    @field:Element(name = "yesterday")
    lateinit var geminiYesterday: String

    @field:Path(value = "gemini")
    @field:Element(name = "today")
    lateinit var geminiToday: String

    @field:Path(value = "gemini")
    @field:Element(name = "tomorrow")
    lateinit var geminiTomorrow: String

    @field:Path(value = "gemini")
    @field:Element(name = "tomorrow02")
    lateinit var geminiTomorrow02: String

    @field:Path(value = "cancer")
    @field:Element(name = "yesterday")
    lateinit var cancerYesterday: String

    @field:Path(value = "cancer")
    @field:Element(name = "today")
    lateinit var cancerToday: String

    @field:Path(value = "cancer")
    @field:Element(name = "tomorrow")
    lateinit var cancerTomorrow: String

    @field:Path(value = "cancer")
    @field:Element(name = "tomorrow02")
    lateinit var cancerTomorrow02: String

    @field:Path(value = "leo")
    @field:Element(name = "yesterday")
    lateinit var leoYesterday: String

    @field:Path(value = "leo")
    @field:Element(name = "today")
    lateinit var leoToday: String

    @field:Path(value = "leo")
    @field:Element(name = "tomorrow")
    lateinit var leoTomorrow: String

    @field:Path(value = "leo")
    @field:Element(name = "tomorrow02")
    lateinit var leoTomorrow02: String

    @field:Path(value = "virgo")
    @field:Element(name = "yesterday")
    lateinit var virgoYesterday: String

    @field:Path(value = "virgo")
    @field:Element(name = "today")
    lateinit var virgoToday: String

    @field:Path(value = "virgo")
    @field:Element(name = "tomorrow")
    lateinit var virgoTomorrow: String

    @field:Path(value = "virgo")
    @field:Element(name = "tomorrow02")
    lateinit var virgoTomorrow02: String

    @field:Path(value = "libra")
    @field:Element(name = "yesterday")
    lateinit var libraYesterday: String

    @field:Path(value = "libra")
    @field:Element(name = "today")
    lateinit var libraToday: String

    @field:Path(value = "libra")
    @field:Element(name = "tomorrow")
    lateinit var libraTomorrow: String

    @field:Path(value = "libra")
    @field:Element(name = "tomorrow02")
    lateinit var libraTomorrow02: String

    @field:Path(value = "scorpio")
    @field:Element(name = "yesterday")
    lateinit var scorpioYesterday: String

    @field:Path(value = "scorpio")
    @field:Element(name = "today")
    lateinit var scorpioToday: String

    @field:Path(value = "scorpio")
    @field:Element(name = "tomorrow")
    lateinit var scorpioTomorrow: String

    @field:Path(value = "scorpio")
    @field:Element(name = "tomorrow02")
    lateinit var scorpioTomorrow02: String

    @field:Path(value = "sagittarius")
    @field:Element(name = "yesterday")
    lateinit var sagittariusYesterday: String

    @field:Path(value = "sagittarius")
    @field:Element(name = "today")
    lateinit var sagittariusToday: String

    @field:Path(value = "sagittarius")
    @field:Element(name = "tomorrow")
    lateinit var sagittariusTomorrow: String

    @field:Path(value = "sagittarius")
    @field:Element(name = "tomorrow02")
    lateinit var sagittariusTomorrow02: String

    @field:Path(value = "capricorn")
    @field:Element(name = "yesterday")
    lateinit var capricornYesterday: String

    @field:Path(value = "capricorn")
    @field:Element(name = "today")
    lateinit var capricornToday: String

    @field:Path(value = "capricorn")
    @field:Element(name = "tomorrow")
    lateinit var capricornTomorrow: String

    @field:Path(value = "capricorn")
    @field:Element(name = "tomorrow02")
    lateinit var capricornTomorrow02: String

    @field:Path(value = "aquarius")
    @field:Element(name = "yesterday")
    lateinit var aquariusYesterday: String

    @field:Path(value = "aquarius")
    @field:Element(name = "today")
    lateinit var aquariusToday: String

    @field:Path(value = "aquarius")
    @field:Element(name = "tomorrow")
    lateinit var aquariusTomorrow: String

    @field:Path(value = "aquarius")
    @field:Element(name = "tomorrow02")
    lateinit var aquariusTomorrow02: String

    @field:Path(value = "pisces")
    @field:Element(name = "yesterday")
    lateinit var piscesYesterday: String

    @field:Path(value = "pisces")
    @field:Element(name = "today")
    lateinit var piscesToday: String

    @field:Path(value = "pisces")
    @field:Element(name = "tomorrow")
    lateinit var piscesTomorrow: String

    @field:Path(value = "pisces")
    @field:Element(name = "tomorrow02")
    lateinit var piscesTomorrow02: String


    /**
     * Index 0 is capricorn and the order runs on to sagittarius at 11, e.g. index 3 returns
     * ariesToday; any other value, such as -1 or 12, falls back to capricorn rather than throwing.
     */
    fun getTodayForSign(index: Int): String{
        return when(index){
            0->capricornToday
            1->aquariusToday
            2->piscesToday
            3->ariesToday
            4->taurusToday
            5->geminiToday
            6->cancerToday
            7->leoToday
            8->virgoToday
            9->libraToday
            10->scorpioToday
            11->sagittariusToday
            else->capricornToday
        }
    }

    /**
     * Uses the same index order as getTodayForSign, reading each sign's tomorrow element; e.g. 10
     * returns scorpioTomorrow.
     */
    fun getTomorrowForSign(index: Int): String{
        return when(index){
            0->capricornTomorrow
            1->aquariusTomorrow
            2->piscesTomorrow
            3->ariesTomorrow
            4->taurusTomorrow
            5->geminiTomorrow
            6->cancerTomorrow
            7->leoTomorrow
            8->virgoTomorrow
            9->libraTomorrow
            10->scorpioTomorrow
            11->sagittariusTomorrow
            else->capricornTomorrow
        }
    }

    /**
     * Same order for the yesterday element, so 1 gives aquariusYesterday and out-of-range values
     * give capricornYesterday.
     */
    fun getYesterdayForSign(index: Int): String{
        return when(index){
            0->capricornYesterday
            1->aquariusYesterday
            2->piscesYesterday
            3->ariesYesterday
            4->taurusYesterday
            5->geminiYesterday
            6->cancerYesterday
            7->leoYesterday
            8->virgoYesterday
            9->libraYesterday
            10->scorpioYesterday
            11->sagittariusYesterday
            else->capricornYesterday
        }
    }

    /**
     * Same index order for the tomorrow02 element, e.g. 7 returns leoTomorrow02.
     */
    fun getTomorrow02ForSign(index: Int): String{
        return when(index){
            0-> capricornTomorrow02
            1-> aquariusTomorrow02
            2-> piscesTomorrow02
            3-> ariesTomorrow02
            4-> taurusTomorrow02
            5-> geminiTomorrow02
            6-> cancerTomorrow02
            7-> leoTomorrow02
            8-> virgoTomorrow02
            9-> libraTomorrow02
            10-> scorpioTomorrow02
            11-> sagittariusTomorrow02
            else->capricornTomorrow
        }
    }
}
