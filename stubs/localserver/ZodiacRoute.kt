// Stand-in for the daily horoscope XML service that the zodiac marker content (ZodiacApi,
// GET /r/export/utf/xml/daily/com.xml) reads: builds the feed for the current date, with the
// dates of yesterday..the day after tomorrow and each sign's texts taken from data/zodiac/texts.txt.
package localserver

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

object ZodiacRoute : Route {
    private val days = listOf("yesterday", "today", "tomorrow", "tomorrow02")

    override fun answer(server: LocalServer, request: Request): Reply? {
        if (request.method != "GET" || request.path != "r/export/utf/xml/daily/com.xml") return null
        val file = File(server.dataDir, "zodiac/texts.txt")
        if (!file.isFile) return Reply(404, "")
        val format = SimpleDateFormat("dd.MM.yyyy")
        val dates = (-1..2).map { offset -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) } }
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<horo>\n<date")
        days.forEachIndexed { i, day -> xml.append(" $day=\"${format.format(dates[i].time)}\"") }
        xml.append("/>\n")
        file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEachIndexed { sign, line ->
            val parts = line.split("|")
            val texts = parts.drop(1)
            xml.append("<${parts[0]}>\n")
            days.forEachIndexed { i, day ->
                val epochDay = dates[i].timeInMillis / 86_400_000L
                val text = texts[((epochDay + sign) % texts.size).toInt()]
                xml.append("<$day>").append(text.replace("&", "&amp;").replace("<", "&lt;")).append("</$day>\n")
            }
            xml.append("</${parts[0]}>\n")
        }
        xml.append("</horo>\n")
        return Reply(200, xml.toString())
    }
}
