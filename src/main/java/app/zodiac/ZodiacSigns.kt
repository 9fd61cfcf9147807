/*
 * Holds the twelve signs as SignInfo entries whose array position matches the sign index used by
 * HoroscopeEntity's getters, from capricorn at 0 to sagittarius at 11.
 */
package app.zodiac

class ZodiacSigns {
    companion object{
        /**
         * Callers index this directly with signIndex, so its order and its length of twelve must
         * stay in step with those getters.
         */
        val SIGNS: Array<SignInfo> = arrayOf(
            SignInfo(2131231195, 2131821260, 2131821261),//0 капрокорн
            SignInfo(2131231207, 2131821254, 2131821255),//1 водолей
            SignInfo(2131231201, 2131821269, 2131821270),//2 рыбы
            SignInfo(2131231199, 2131821256, 2131821257),//3 овен
            SignInfo(2131231205, 2131821275, 2131821276),//4 телец
            SignInfo(2131231191, 2131821262, 2131821263),//5 близнецы
            SignInfo(2131231200, 2131821258, 2131821259),//6 рак
            SignInfo(2131231196, 2131821265, 2131821266),//7 лев
            SignInfo(2131231193, 2131821277, 2131821278),//8 дева
            SignInfo(2131231206, 2131821267, 2131821268),//9 весы
            SignInfo(2131231202, 2131821273, 2131821274),//10 скорпион
            SignInfo(2131231204, 2131821271, 2131821272),//11 стрелец
        )
    }

}
